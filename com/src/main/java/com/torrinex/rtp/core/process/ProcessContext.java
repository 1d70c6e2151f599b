package com.torrinex.rtp.core.process;

import com.torrinex.rtp.core.Constants;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.protocol.TProtocol;

/**
 * One request: its protocols, where the reply goes, and what the statistics need (side,
 * addresses, service, method, start time).
 */
public class ProcessContext {

    /**
     * The transport side of a request: TCP wraps the frame buffer, HTTP the servlet response.
     */
    public interface AsyncHolder {
        Object getWrapped();

        /** Sends what was written to the output protocol; nothing is sent when it is empty. */
        void complete();
    }

    private TProtocol inputProtocol;
    private final TProtocol outputProtocol;
    private final AsyncHolder asyncHolder;
    private final AtomicBoolean completed = new AtomicBoolean();
    private final long startTime = System.currentTimeMillis();
    private Constants.Side side = Constants.Side.SERVER;
    private InetSocketAddress localAddress;
    private InetSocketAddress remoteAddress;
    private int seqId;
    private String serviceName;
    private String methodName;

    public ProcessContext(TProtocol inputProtocol, TProtocol outputProtocol, AsyncHolder asyncHolder) {
        this.inputProtocol = inputProtocol;
        this.outputProtocol = outputProtocol;
        this.asyncHolder = asyncHolder;
    }

    /**
     * Hands the reply back; only the first call counts.
     */
    public void complete() {
        if (completed.compareAndSet(false, true)) {
            asyncHolder.complete();
        }
    }

    public TProtocol getInputProtocol() {
        return inputProtocol;
    }

    public void setInputProtocol(TProtocol inputProtocol) {
        this.inputProtocol = inputProtocol;
    }

    public TProtocol getOutputProtocol() {
        return outputProtocol;
    }

    public AsyncHolder getAsyncHolder() {
        return asyncHolder;
    }

    public long getStartTime() {
        return startTime;
    }

    public Constants.Side getSide() {
        return side;
    }

    public void setSide(Constants.Side side) {
        this.side = side;
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(InetSocketAddress localAddress) {
        this.localAddress = localAddress;
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
