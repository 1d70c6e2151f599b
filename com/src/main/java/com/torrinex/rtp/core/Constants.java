/*
 * Enums that tell filters the call phase, the side (client or server) and the direction of the
 * message.
 */
package com.torrinex.rtp.core;

public final class Constants {

    public enum Phase {
        BEFORE,
        AFTER,
        FAIL
    }

    public enum Side {
        CLIENT,
        SERVER,
    }
    
    public enum Flow {
        IN,
        OUT,
        FAULT,
    }
}
