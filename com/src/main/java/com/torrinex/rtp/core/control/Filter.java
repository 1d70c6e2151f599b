/*
 * A header filter builds its bytes for outgoing messages and processes them on incoming ones,
 * matched by its id.
 */
package com.torrinex.rtp.core.control;

import com.torrinex.rtp.core.Constants;

public interface Filter {
    
    String getName();
    
    short getId();
    
    byte[] build(Constants.Side side, Constants.Flow flow);
    
    FilterResponse process(Constants.Side side, Constants.Flow flow, byte[] content);
}
