package com.valvobex.service;

/** A listener for the screen turning on and off. */
public interface ValvobexScreenListener {
    /** isOn is true when the screen turned on, false when it turned off. */
    void onScreenChanged(boolean isOn);
}
