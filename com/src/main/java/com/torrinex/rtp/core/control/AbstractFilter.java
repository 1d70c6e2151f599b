/*
 * Base for filters whose header payload is one Java-serialized object of type T. build serializes
 * the object returned by doBuild with Spring's SerializationUtils. process deserializes the
 * incoming bytes and hands the result to doProcess as T. Reading accepts only the class named by T
 * and its superclasses, String and classes under java.util; any other class aborts with
 * InvalidClassException, which is rethrown as IllegalArgumentException.
 */
package com.torrinex.rtp.core.control;

import com.torrinex.rtp.core.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.springframework.core.GenericTypeResolver;
import org.springframework.util.SerializationUtils;

public abstract class AbstractFilter<T extends Serializable> implements Filter {

    @Override
    public byte[] build(Constants.Side side, Constants.Flow flow) {
        return serialize(doBuild(side, flow));
    }
    
    protected abstract Serializable doBuild(Constants.Side side, Constants.Flow flow);
    
    protected byte[] serialize(Serializable obj) {
        return SerializationUtils.serialize(obj);
    }

    @Override
    public FilterResponse process(Constants.Side side, Constants.Flow flow, byte[] content) {
        return doProcess(side, flow, deserialize(content));
    }
    
    protected abstract FilterResponse doProcess(Constants.Side side, Constants.Flow flow, T object);
    
    /**
     * Reads only the filter's own type T (and its superclasses), String and java.util classes.
     */
    private T deserialize(byte[] content) {
        // T comes from the concrete subclass's generic declaration, so XFilter extends
        // AbstractFilter<MyHead> admits MyHead; if T cannot be resolved, type is null and only
        // String and java.util classes pass.
        final Class<?> type = GenericTypeResolver.resolveTypeArgument(getClass(), AbstractFilter.class);
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(content)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    boolean own = false;
                    // Walks up from T because the stream carries a class descriptor for each
                    // serializable superclass of T as well.
                    for (Class<?> c = type; c != null && !own; c = c.getSuperclass()) {
                        own = c.getName().equals(name);
                    }
                    if (!own && !String.class.getName().equals(name) && !name.startsWith("java.util.")) {
                        throw new InvalidClassException(name, "unexpected class in filter head");
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                // The cast is unchecked under erasure, so a top-level String or java.util object
                // passes here and fails only where code treats it as T.
                return (T) in.readObject();
            } finally {
                // Closing in finally releases the stream whether readObject returns or throws.
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to deserialize filter head", e);
        }
    }
}
