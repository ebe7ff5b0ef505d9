/*
 * Describes a user profile as public serializable fields. Identity is only the pair of appId and
 * userId: equals and hashCode ignore every other field, so two copies of a profile with different
 * names or counters still compare equal. Helper checks test for an empty profile, for the locally
 * stored user and for system accounts by id prefix.
 */
package com.valvobex.api;

import com.valvobex.general.ValvobexPreferences;

import java.io.Serializable;

public class ValvobexUser implements Serializable {
	private static final long serialVersionUID = 3949401146132768790L;
	
	public String appId;
	public String userId;
	public String firstName;
	public String lastName;
	public int age;
	public String gender;
	public Long twitterId;
	public Long facebookId;
	public String email;
	public String data;
	public int numFeeds;
	public int numFollowers;
	public int numFollowing;
	public String city;
	public String state;
	public String zipcode;
	public String country;
	public String customString1;
	public String customString2;
	public String customString3;
	public Double customFloat1;
	public Double customFloat2;
	public Double customFloat3;
	public ValvobexLocation location;
	public String photoUrl;
	public boolean isReported = false;
	public boolean isBlocked = false;
	public boolean isFavorite = false;
	
    /**
     * Mixes only appId and userId with the multiplier 31, matching equals; with both null the
     * result is 31 * (31 * 1 + 0) + 0 = 961.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((appId == null) ? 0 : appId.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: a subclass instance never equals a plain ValvobexUser.
		if (getClass() != obj.getClass())
			return false;
		ValvobexUser other = (ValvobexUser) obj;
		if (appId == null) {
			if (other.appId != null)
				return false;
		} else if (!appId.equals(other.appId))
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	/**
	 * True when first name, last name and photo URL are each null or empty, even if email, age or
	 * location are set.
	 */
	public boolean isAnonymous() {
    	return ((firstName == null || firstName.equals("")) 
    		&& (lastName == null || lastName.equals("")) 
    		&& (photoUrl == null || photoUrl.equals("")));
    }

	/**
	 * Compares with the userId saved in preferences; a null userId on this object throws
	 * NullPointerException, while a null saved id just gives false.
	 */
	public boolean isMe() {
		return userId.equals(ValvobexPreferences.instance.userInfo.userId);
	}
	
	/**
	 * Any id starting with "test" or "welcome" counts, so "testUser1" is a system user; a null
	 * userId throws.
	 */
	public boolean isSystem() {
		return userId.startsWith("test") || userId.startsWith("welcome");
	}
}
