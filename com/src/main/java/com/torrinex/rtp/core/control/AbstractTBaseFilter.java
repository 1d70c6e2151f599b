/*
 * Base for filters whose header payload is a Thrift struct, encoded with TBinaryProtocol over an
 * in-memory TMemoryBuffer. build writes the struct returned by doBuild. process creates a fresh
 * instance of the class from getTBaseClass, reads the bytes into it and passes it to doProcess.
 * Encoding and decoding failures are logged and give null instead of an exception, so build can
 * return null and doProcess can receive null.
 */
package com.torrinex.rtp.core.control;

import com.torrinex.rtp.core.Constants;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTBaseFilter<T extends TBase<?,?>> implements Filter {
    
    private static Logger LOGGER = LoggerFactory.getLogger(AbstractTBaseFilter.class);
    
    protected abstract Class<T> getTBaseClass();

    @Override
    public byte[] build(Constants.Side side, Constants.Flow flow) {
        return serialize(doBuild(side, flow));
    }
    
    protected abstract TBase<?,?> doBuild(Constants.Side side, Constants.Flow flow);
    
    protected byte[] serialize(TBase<?,?> obj) {
        // The buffer starts at 16 bytes and grows as the write needs more room.
        TMemoryBuffer trans = new TMemoryBuffer(16);
        TProtocol oprot = new TBinaryProtocol(trans);
        try {
            obj.write(oprot);
            return trans.getArray();
        } catch (TException e) {
            LOGGER.error("序列化失败", e);
            return null;
        }
    }

    @Override
    public FilterResponse process(Constants.Side side, Constants.Flow flow, byte[] content) {
        return doProcess(side, flow, deserialize(content, getTBaseClass()));
    }
    
    protected abstract FilterResponse doProcess(Constants.Side side, Constants.Flow flow, T tbaseObj);
    
    private T deserialize(byte[] content, Class<T> clazz) {
        try {
            TMemoryBuffer trans = new TMemoryBuffer(1);
            trans.write(content);
            TProtocol iprot = new TBinaryProtocol(trans);
            // Needs a public no-argument constructor on the Thrift class, which generated structs
            // provide.
            T base = getTBaseClass().newInstance();
            base.read(iprot);
            return base;
        } catch (Exception e) {
            LOGGER.error("反序列化失败", e);
            return null;
        }
    }
}
