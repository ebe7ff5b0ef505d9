package com.valvobex.twitter;

import java.util.List;

/** Receives one page of friend ids, on the agent's thread. */
public interface ValvobexTwitterListener
{
	/** nextCursor is 0 after the last page. */
	void gotFriends(long nextCursor, List<Long> ids);
}
