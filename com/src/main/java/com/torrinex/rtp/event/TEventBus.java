package com.torrinex.rtp.event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-process event bus. fireLocal delivers an event on the calling thread to every listener
 * registered for its type, in registration order; a listener that throws is logged and the
 * others still get the event.
 */
public class TEventBus {

	private static final Logger LOGGER = LoggerFactory.getLogger(TEventBus.class);

	private final String name;

	private final ConcurrentMap<String, List<IGCSEventListener>> listeners = new ConcurrentHashMap<String, List<IGCSEventListener>>();

	TEventBus(String name) {
		this.name = name;
	}

	public void registerLocal(String type, IGCSEventListener listener) {
		List<IGCSEventListener> list = listeners.get(type);
		if (list == null) {
			listeners.putIfAbsent(type, new CopyOnWriteArrayList<IGCSEventListener>());
			list = listeners.get(type);
		}
		list.add(listener);
	}

	public void fireLocal(TGCSEvent event) {
		List<IGCSEventListener> list = listeners.get(event.getType());
		if (list == null) {
			return;
		}
		for (IGCSEventListener listener : list) {
			try {
				listener.onEvent(event);
			} catch (Exception e) {
				LOGGER.warn("listener of bus " + name + " failed on " + event, e);
			}
		}
	}
}
