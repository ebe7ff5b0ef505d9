/*
 * Builds a user's display name, joining first and last name with one space and skipping a null
 * part.
 */
package com.valvobex.utils;

import com.valvobex.api.ValvobexUser;

public class ValvobexDisplayUtils {
	public static String getDisplayName(ValvobexUser user) {
		if (user.lastName == null) {
			if (user.firstName == null) {
				return "";
			} else {
				return user.firstName;
			}
		} else  {
			if (user.firstName == null) {
				return user.lastName;
			} else {
				return user.firstName + " " + user.lastName;
			}
		}
	}
}
