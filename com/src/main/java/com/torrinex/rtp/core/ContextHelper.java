/*
 * Keeps per-thread request state in two ThreadLocals: a Context holding string headers and a
 * client token, and the SelectableChannel of the current call. Setters create the Context on first
 * write, getters return null while none exists, and clear removes both values. Because the state
 * is bound to the thread, callers on pooled threads need clear at the end of a request, or the
 * next request on that thread sees the old headers and channel.
 */
package com.torrinex.rtp.core;

import java.nio.channels.SelectableChannel;
import java.util.Map;

public class ContextHelper {
    private static ThreadLocal<Context> threadLocalContext = new ThreadLocal<Context>();
    
    private static ThreadLocal<SelectableChannel> threadLocalChannel = new ThreadLocal<SelectableChannel>();
        
    /**
     * Binds the channel to the calling thread only; other threads see their own value or null.
     */
    public static void setChannel(SelectableChannel channel) {
        threadLocalChannel.set(channel);
    }
    
    public static SelectableChannel getChannel() {
        return threadLocalChannel.get();
    }
    
    /**
     * 添加上下文属性
     * @param key  属性名 
     * @param value 属性值 
     */
    public static void addHeader(String key, String value) {
        Context context = threadLocalContext.get();
        if(context == null) {
            context = new Context();
            threadLocalContext.set(context);
        }
        context.addProperty(key, value);
    }
    
    /**
     * Hands the whole map to the Context through setProperties instead of adding entries one at a
     * time as addHeader does.
     */
    public static void addHeaders(Map<String,String> properties) {
        Context context = threadLocalContext.get();
        if(context == null) {
            context = new Context();
            threadLocalContext.set(context);
        }
        context.setProperties(properties);
    }
    
    /**
     * 获取上下文属性
     * @param key 属性名
     * @return  属性值
     */
    public static String getHeader(String key) {
        Context context = threadLocalContext.get();
        if(context == null) {
            return null;
        }
        return context.getProperties().get(key);
    }
    
    /**
     * 获取上下文所有属性值
     * @return 上下文属性，无上下文时为null
     */
    public static Map<String,String> getHeaders() {
        Context context = threadLocalContext.get();
        if (context == null) {
            return null;
        }
        return context.getProperties();
    }
    
    /**
     * 设置客户端标识
     * @param clientToken 客户端标识
     */
    public static void setClientToken(String clientToken) {
        Context context = threadLocalContext.get();
        if (context == null) {
            context = new Context();
            threadLocalContext.set(context);
        }
        context.setClientToken(clientToken);
    }
    
    /**
     * 获取客户端标识
     * @return 客户端标识
     */
    public static String getClientToken() {
        Context context = threadLocalContext.get();
        if (context == null) {
            return null;
        }
        return context.getClientToken();
    }

    /**
     * remove, not set(null), so the thread keeps no reference to the old Context or channel.
     */
    public static void clear() {
        threadLocalContext.remove();
        threadLocalChannel.remove();
    }
}
