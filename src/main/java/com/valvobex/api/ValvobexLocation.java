package com.valvobex.api;

import java.io.Serializable;

/**
 * Degrees of longitude and latitude; distance is in metres from the asker, as the server reports
 * it.
 */
public class ValvobexLocation implements Serializable {
	private static final long serialVersionUID = -4650317446282958530L;

	public double longitude;
	public double latitude;
	public double distance;
}
