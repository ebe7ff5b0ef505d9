/*
 * Carries one message's id, sender, time, text, content type and link as public serializable
 * fields.
 */
package com.valvobex.api;

import java.io.Serializable;
import java.util.Date;

public class ValvobexMessage implements Serializable {
	private static final long serialVersionUID = -2196412745798533839L;
	
	public int messageId;
	public ValvobexUser sender;
	public Date time;
	public String message;
	public String contentType;
	public String externalLink;
}
