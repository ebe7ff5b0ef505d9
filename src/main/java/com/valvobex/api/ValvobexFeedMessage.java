/*
 * Adds reply and resend details to a plain message for feed entries, keeping it serializable
 * through a fixed serialVersionUID.
 */
package com.valvobex.api;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ValvobexFeedMessage extends ValvobexMessage implements Serializable {
	private static final long serialVersionUID = -8023663619144828002L;
	
	public int originalId;
	public List<ValvobexUser> resenders;
	public int replyTo;
	public ValvobexUser replyToUser;
	public int resends;
	public int resendId;
	public Date resendTime;
	
	/**
	 * Callers must null-check resenders and replyToUser before use.
	 */
	public ValvobexFeedMessage() {
		resenders = null;
		replyToUser = null;
	 }
}
