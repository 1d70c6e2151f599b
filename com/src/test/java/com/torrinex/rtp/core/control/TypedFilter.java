package com.torrinex.rtp.core.control;

import com.torrinex.rtp.core.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Puts sent in the head of every request as a serialized list; keeps the lists the server reads.
 */
public class TypedFilter extends AbstractFilter<ArrayList<Object>> {
    static volatile ArrayList<Object> sent;
    static final BlockingQueue<Object> READ = new LinkedBlockingQueue<Object>();

    public String getName() {
        return "typed";
    }

    public short getId() {
        return 8;
    }

    protected Serializable doBuild(Constants.Side side, Constants.Flow flow) {
        return side == Constants.Side.CLIENT ? sent : null;
    }

    protected FilterResponse doProcess(Constants.Side side, Constants.Flow flow, ArrayList<Object> object) {
        READ.add(object);
        return FilterResponse.SUCCESS_RESPONSE;
    }
}
