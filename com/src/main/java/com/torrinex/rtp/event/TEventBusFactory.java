package com.torrinex.rtp.event;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds the process's event buses by name: createEventBus returns the same bus for the same name.
 */
public class TEventBusFactory {

	private static final TEventBusFactory INSTANCE = new TEventBusFactory();

	private final ConcurrentMap<String, TEventBus> buses = new ConcurrentHashMap<String, TEventBus>();

	public static TEventBusFactory getInstance() {
		return INSTANCE;
	}

	public TEventBus createEventBus(String name) {
		TEventBus bus = buses.get(name);
		if (bus == null) {
			buses.putIfAbsent(name, new TEventBus(name));
			bus = buses.get(name);
		}
		return bus;
	}
}
