package com.torrinex.rtp.core.control;

/**
 * One sub-head of a message head: length (including its own 4 bytes of length and id), id, body.
 */
public final class SubMessageHead {
    private int length = 4;
    private short id;
    private byte[] bytes;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
