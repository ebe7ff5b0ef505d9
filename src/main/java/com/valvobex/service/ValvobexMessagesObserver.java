package com.valvobex.service;

import com.valvobex.api.ValvobexMessage;

import java.util.List;

/** An observer for all messages. */
public interface ValvobexMessagesObserver {
    /** The observer is called once the service detected new messages; returns true if they were handled. */
    boolean onNewMessages(List<ValvobexMessage> msgs);
}
