package com.torrinex.rtp.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread call context: header properties carried with a call and the client token.
 */
public class Context {

    private final Map<String, String> properties = new HashMap<String, String>();

    private String clientToken;

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Merges the given properties into those already held; null adds nothing.
     */
    public void setProperties(Map<String, String> properties) {
        if (properties != null && properties != this.properties) {
            this.properties.putAll(properties);
        }
    }

    /**
     * The live map, never null.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public String getClientToken() {
        return clientToken;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }
}
