package com.valvobex.general;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of the last-viewed map. It is written to a file, and lookups use freshly built keys, so
 * equality is by value.
 */
public class ValvobexUserIdentifier implements Serializable {
	private static final long serialVersionUID = 5120553937624126170L;

	public String appId;
	public String userId;

	@Override
	public int hashCode() {
		return Objects.hash(appId, userId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ValvobexUserIdentifier))
			return false;
		ValvobexUserIdentifier other = (ValvobexUserIdentifier) obj;
		return Objects.equals(appId, other.appId) && Objects.equals(userId, other.userId);
	}
}
