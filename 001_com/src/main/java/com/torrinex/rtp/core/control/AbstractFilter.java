package com.torrinex.rtp.core.control;

import com.torrinex.rtp.core.Constants;

import java.io.Serializable;

import org.springframework.util.SerializationUtils;

public abstract class AbstractFilter<T extends Serializable> implements Filter {

    @Override
    public byte[] build(Constants.Side side, Constants.Flow flow) {
        Serializable obj = doBuild(side, flow);
        return serialize(obj);
    }
    
    protected abstract Serializable doBuild(Constants.Side side, Constants.Flow flow);
    
    protected byte[] serialize(Serializable obj) {
        return SerializationUtils.serialize(obj);
    }

    @Override
    public FilterResponse process(Constants.Side side, Constants.Flow flow, byte[] content) {
        T object = deserialize(content);
        return doProcess(side, flow, object);
    }
    
    protected abstract FilterResponse doProcess(Constants.Side side, Constants.Flow flow, T object);
    
    private T deserialize(byte[] content) {
        return (T) SerializationUtils.deserialize(content);
    }
}
