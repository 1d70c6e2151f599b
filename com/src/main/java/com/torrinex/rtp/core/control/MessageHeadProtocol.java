/*
 * Thrift binary protocol that writes a head built by FilterManager right after each message begin.
 * On reading, it strips that head and hands the head's bytes to FilterManager.process before
 * returning the message. Both ends must use this protocol, because a plain binary reader would
 * take the head as the start of the payload.
 */
package com.torrinex.rtp.core.control;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * 二进制协议，消息开始之后带消息识别头：int 总长度(含自身4字节)，再逐个子头 short 长度(含4字节)、short id、内容。
 */
public class MessageHeadProtocol extends TBinaryProtocol {

    public static class Factory extends TBinaryProtocol.Factory {
        private static final long serialVersionUID = 1L;

        @Override
        public TProtocol getProtocol(TTransport trans) {
            return new MessageHeadProtocol(trans);
        }
    }

    public MessageHeadProtocol(TTransport trans) {
        super(trans);
    }

    @Override
    public void writeMessageBegin(TMessage message) throws TException {
        super.writeMessageBegin(message);
        MessageHead head = FilterManager.getInstance().build(message);
        if (head == null) {
            // When there is no head, only the total length 4 is written, which counts just itself,
            // so the reader allocates an empty body.
            writeI32(4);
            return;
        }
        writeI32(head.getLength());
        for (SubMessageHead sub : head.getSubMessageHeads().values()) {
            writeI16((short) sub.getLength());
            writeI16(sub.getId());
            trans_.write(sub.getBytes());
        }
    }

    @Override
    public TMessage readMessageBegin() throws TException {
        TMessage message = super.readMessageBegin();
        // The total length includes its own 4 bytes, so a total of 20 leaves a 16-byte body of
        // sub-heads, which is read whole before filtering.
        byte[] body = new byte[readI32() - 4];
        trans_.readAll(body, 0, body.length);
        FilterManager.getInstance().process(message, ByteBuffer.wrap(body));
        return message;
    }
}
