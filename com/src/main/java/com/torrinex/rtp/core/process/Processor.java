package com.torrinex.rtp.core.process;

/**
 * Handles one request held by a ProcessContext; the reply is handed back through
 * ProcessContext.complete().
 */
public interface Processor {

    boolean process(ProcessContext context) throws Exception;
}
