/*
 * Groups one user with that conversation's messages; the list starts empty, never null.
 */
package com.valvobex.api;

import java.util.ArrayList;
import java.util.List;

public class ValvobexChat {
	public List<ValvobexMessage> messages;
	public ValvobexUser user;

	public ValvobexChat() {
		messages = new ArrayList<ValvobexMessage>();
	}
}
