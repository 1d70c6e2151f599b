/*
 * Base for components that keep a list of lifecycle listeners and announce state changes such as
 * STARTED or STOPPED through notifyListeners, which subclasses implement.
 */
package com.torrinex.rtp.server;

import java.util.ArrayList;
import java.util.List;

public abstract class Lifecycle {
	public static final String STARTED = "STARTED";
	public static final String STOPED = "STOPPED";
	public List<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();

	public void addListener(LifecycleListener stateListener) {
        lifecycleListeners.add(stateListener);
	}

	public void removeListener(LifecycleListener stateListener) {
		lifecycleListeners.remove(stateListener);
	}

	public abstract void notifyListeners(String type, Object data);

}
