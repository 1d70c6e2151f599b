package com.torrinex.rtp.utils;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

/**
 * Thrift structs to and from bytes with the binary protocol.
 */
public class RtpSerializeUtils {

    /**
     * A struct that cannot be written (e.g. a required field unset) gives IllegalArgumentException.
     */
    public static byte[] serialize(TBase<?, ?> object) {
        try {
            return new TSerializer(new TBinaryProtocol.Factory()).serialize(object);
        } catch (TException e) {
            throw new IllegalArgumentException("can't serialize " + object, e);
        }
    }

    public static TBase<?, ?> deserialize(byte[] bytes, Class<? extends TBase<?, ?>> clazz) throws TException {
        TBase<?, ?> object;
        try {
            object = clazz.newInstance();
        } catch (Exception e) {
            throw new TException("can't create " + clazz, e);
        }
        new TDeserializer(new TBinaryProtocol.Factory()).deserialize(object, bytes);
        return object;
    }
}
