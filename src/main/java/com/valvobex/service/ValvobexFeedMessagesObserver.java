package com.valvobex.service;

import com.valvobex.api.ValvobexFeedMessage;

import java.util.List;

/** An observer for feed messages. */
public interface ValvobexFeedMessagesObserver {
    /** The observer is called once the service detected new Feed messages */
    void onNewFeedMessages(List<ValvobexFeedMessage> msgs);
}
