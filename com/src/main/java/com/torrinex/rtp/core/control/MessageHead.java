/*
 * Holds a built or decoded message head: its total byte length, which starts at 4 for the length
 * field alone, and its sub-heads keyed by id.
 */
package com.torrinex.rtp.core.control;

import java.util.HashMap;
import java.util.Map;

public final class MessageHead {
    private int length = 4;
    private short id = 0;
    private Map<Short, SubMessageHead> subMessageHeads = new HashMap<Short, SubMessageHead>();
    
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public short getId() {
        return id;
    }

    public Map<Short, SubMessageHead> getSubMessageHeads() {
        return subMessageHeads;
    }

    public void setSubMessageHeads(Map<Short, SubMessageHead> subMessageHeads) {
        this.subMessageHeads = subMessageHeads;
    }

    /**
     * Keyed by the sub-head's id, so a later sub-head with the same id replaces the earlier one;
     * length is not updated here and has to be set separately.
     */
    public void addSubMessageHead(SubMessageHead subMessageHead) {
        this.subMessageHeads.put(subMessageHead.getId(), subMessageHead);
    }
    
    public SubMessageHead getSubMessageHead(Short key) {
        return subMessageHeads.get(key);
    }
}
