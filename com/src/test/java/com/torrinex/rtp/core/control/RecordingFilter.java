package com.torrinex.rtp.core.control;

import com.torrinex.rtp.core.Constants;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Puts token in the head of every request and reply; keeps what each side processes. The server side
 * refuses the token "deny".
 */
public class RecordingFilter implements Filter {
    static volatile String token;
    static final BlockingQueue<String> PROCESSED = new LinkedBlockingQueue<String>();

    public String getName() {
        return "recording";
    }

    public short getId() {
        return 7;
    }

    public byte[] build(Constants.Side side, Constants.Flow flow) {
        return token != null ? token.getBytes(StandardCharsets.UTF_8) : null;
    }

    public FilterResponse process(Constants.Side side, Constants.Flow flow, byte[] content) {
        String text = new String(content, StandardCharsets.UTF_8);
        PROCESSED.add(side + " " + flow + " " + text);
        return side == Constants.Side.SERVER && "deny".equals(text) ? new FilterResponse(true, "denied") : FilterResponse.SUCCESS_RESPONSE;
    }
}
