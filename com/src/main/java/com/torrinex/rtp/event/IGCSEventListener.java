package com.torrinex.rtp.event;

/**
 * Receives the events of the type it was registered for on a TEventBus.
 */
public interface IGCSEventListener {

	void onEvent(TGCSEvent event);
}
