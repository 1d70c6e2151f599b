/*
 * Builds and reads the identification head placed before a Thrift message body. At construction it
 * creates every filter class listed in matching classpath properties files, then arranges the
 * filters named by the enabled default filter config into one default flow. build collects each
 * filter's bytes, plus sub-heads for the proxy URL and the remaining thread context headers.
 * process splits an incoming head into sub-heads, feeds each one to the filter with the same id
 * and restores context headers into ContextHelper. Side and flow are chosen by whether the Thrift
 * message name contains a colon.
 */
package com.torrinex.rtp.core.control;

import RenleVia.ProviderAddress.ProviderAddress;

import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.FilterInfo;
import com.torrinex.rtp.cfg.DefaultAttributesValue;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.utils.PropertyUtils;
import com.torrinex.rtp.utils.RtpSerializeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.SerializationUtils;

public class FilterManager {
    private static Logger LOGGER = LoggerFactory.getLogger(FilterManager.class);
    
    /**
     * Filter instances keyed by property key, which is the name the filter config refers to.
     */
    private Map<String, Filter> filterCache = new HashMap<String, Filter>();
    
    private static final String DEFAULT_FLOW = "default.flow";

    /**
     * Filter lists per flow name; only DEFAULT_FLOW is filled, and it is absent when the config or
     * the default filter info is missing or disabled.
     */
    private Map<String, List<Filter>> filterConfigCache = new HashMap<String, List<Filter>>();
    
    /**
     * Reserved sub-head ids for the context map and the proxy address; a filter whose id is 1 also
     * receives the context bytes in process.
     */
    private static final short CONTEXT_ID = 1;
    private static final short PROXY_CONTEXT_ID = 16;
    
    /**
     * The JVM initializes the holder class, and so the instance, once on the first getInstance
     * call.
     */
    private static class FilterManagerHolder {
        static final FilterManager instance = new FilterManager();
    }
    
    public static FilterManager getInstance() {
        return FilterManagerHolder.instance;
    }
    
    public FilterManager() {
        this.init();
    }
    

    public void init() {
        // 1、创建filter
        Properties filters = PropertyUtils.getPathMatchingProperties("classpath*:META-INF/services/com/torrinex/config/handler/*.properties");
        // With no properties there are no filters and no default flow, so build emits only context
        // sub-heads.
        if(filters == null) return;
        for(String key : filters.stringPropertyNames()) {
            String value = filters.getProperty(key);
            if (StringUtils.isEmpty(value)) continue;
            try {
                Class<?> clazz = ClassUtils.getClass(value);
                // Each class needs a public no-argument constructor; a class that fails to load or
                // instantiate is logged and skipped.
                Filter filter = (Filter)clazz.newInstance();
                filterCache.put(key, filter);
            } catch (Exception e) {
                LOGGER.warn("newInstance clazz {} fail.", value, e);
            }
        }
        
        ConfigInfo configInfo = Environment.getInstance().getConfigInfo();
        if (configInfo == null) return;
        
        FilterInfo filterInfo = configInfo.getFilterInfo("default");
        if (filterInfo == null || !filterInfo.isEnable()) return;
        
        List<Filter> defaultFilters = new ArrayList<Filter>();
        // Keeps config order for the build loop; names with no matching instance are logged and
        // dropped.
        for(String filterName : filterInfo.getFilters()) {
            Filter filter = filterCache.get(filterName);
            if (filter == null) {
                LOGGER.warn("can't find the filter instance named {}.", filterName);
                continue;
            }
            defaultFilters.add(filter);
        }
        filterConfigCache.put(DEFAULT_FLOW, defaultFilters);
    }
    
    /**
     * 打包消息识别头
     * @param tMessage 当前消息
     * @return 消息识别头，无数据时为null
     */
    public MessageHead build(TMessage tMessage) {
        List<Filter> filters = filterConfigCache.get(DEFAULT_FLOW);
        
        MessageHead messageHead = new MessageHead();
        // Each sub-head adds 4 plus its body, so one filter with a 10-byte body gives 4 + 14 = 18.
        int length = 4; // 消息头长度，4字节；表示消息识别头的字节总数(含自身消息头长度，不含消息体)
        if(filters != null && !filters.isEmpty()) {
            Constants.Side side = Constants.Side.CLIENT;
            Constants.Flow flow = Constants.Flow.OUT;
            // A name with a colon is treated as a client sending a call; otherwise the server is
            // replying, and a Thrift EXCEPTION reply uses the FAULT flow.
            if(!StringUtils.contains(tMessage.name, ':')) {
                side = Constants.Side.SERVER;
                if(tMessage.type == TMessageType.EXCEPTION) {
                    flow = Constants.Flow.FAULT;
                }
            }
            for(Filter filter : filters) {
                byte[] body = null;
                try {
                    body = filter.build(side, flow);
                    if (body == null) continue; // 跳过没有build数据的filter
                } catch(Exception e) {
                    // TODO: 如果filter build错误，是否需要中断请求？
                    LOGGER.info("{} build message head fail.", filter, e);
                    continue;
                }
                SubMessageHead sub = new SubMessageHead();
                sub.setBytes(body);
                // The 4 bytes hold the two shorts, length and id, that process reads back before
                // the body.
                int subLength = 4 + sub.getBytes().length;
                sub.setId(filter.getId());
                sub.setLength(subLength);
                // Sub-heads are stored by id, so two filters sharing an id keep only the later
                // body while both lengths still add to the total.
                messageHead.addSubMessageHead(sub);
                
                length += subLength;
            }
        }
        
        // 兼容context的处理
        Map<String, String> props = ContextHelper.getHeaders();
        if (!CollectionUtils.isEmpty(props)) {
            SubMessageHead sub = new SubMessageHead();
            byte[] body = null;

            /**process proxy url header**/
            String url = props.remove(DefaultAttributesValue.INSTANCE_URL_KEY);
            if(!StringUtils.isEmpty(url)) {
                LOGGER.info("FORWARDPROXY_URL is " + url);
                // The URL goes out as a serialized ProviderAddress under id 16; if serialization
                // fails, the failure is logged and no sub-head is added.
                ProviderAddress address = new ProviderAddress(url);
                try {
                    body = RtpSerializeUtils.serialize(address);
                } catch(Exception e) {
                    // TODO: 序列化异常是忽略还是抛出异常？
                    LOGGER.info("can't put context to message head.", e);
                }

                //add url header
                if(body != null) {
                    sub.setBytes(body);
                    int subLength = 4 + sub.getBytes().length;
                    sub.setId(PROXY_CONTEXT_ID);
                    sub.setLength(subLength);
                    messageHead.addSubMessageHead(sub);

                    length += subLength;
                }
            }

            if(!CollectionUtils.isEmpty(props)) {
                // 使用新的子消息头，避免覆盖已加入的代理头
                sub = new SubMessageHead();
                body = null;
                try {
                    // The remaining map is Java-serialized, and deserializeContext reads it on the
                    // other side, allowing only String and java.util classes.
                    body = SerializationUtils.serialize(props);
                } catch(Exception e) {
                    // TODO: 序列化异常是忽略还是抛出异常？
                    LOGGER.info("can't put context to message head.", e);
                }

                //add context header
                if(body != null) {
                    sub.setBytes(body);
                    int subLength = 4 + sub.getBytes().length;
                    sub.setId(CONTEXT_ID);
                    sub.setLength(subLength);
                    messageHead.addSubMessageHead(sub);

                    length += subLength;
                }
            }
        }
        
        if(length == 4) return null; // 表示没有filter build数据
        
        messageHead.setLength(length);
        return messageHead;
    }

    /**
     * body runs from its position to its limit as records of a short length, a short id and length
     * minus 4 body bytes; for example, a length of 10 with id 1 is followed by six body bytes.
     */
    public void process(TMessage tMessage, ByteBuffer body) throws TException {
        MessageHead messageHead = new MessageHead();
        messageHead.setLength(4 + body.capacity());
        while(body.hasRemaining()) {
            SubMessageHead sub = new SubMessageHead();
            short length = body.getShort();
            sub.setLength(length);
            sub.setId(body.getShort());
            // A record length below 4 makes the array size negative, and a length past the end
            // makes get throw BufferUnderflowException; both reach the caller.
            byte[] subBody = new byte[length - 4];
            body.get(subBody);
            sub.setBytes(subBody);
            
            messageHead.addSubMessageHead(sub);
        }
        
        Constants.Side side = Constants.Side.SERVER;
        Constants.Flow flow = Constants.Flow.IN;
        // Mirrors build with the sides swapped: a colon name means this end is the server
        // receiving a call, otherwise a client receiving a reply.
        if(!StringUtils.contains(tMessage.name, ':')) {
            side = Constants.Side.CLIENT;
            if(tMessage.type == TMessageType.EXCEPTION) {
                flow = Constants.Flow.FAULT;
            }
        }
        FilterResponse response = this.process(side, flow, messageHead);
        // A fault from any filter is thrown to the caller as a TException carrying the filter's
        // message.
        if(response.isFault()) {
            LOGGER.error("filter message head error, the message is {}.", response.getMessage());
            throw new TException(response.getMessage());
        }
    }

    /**
     * Walks sub-heads in HashMap order rather than filter order and gives each one to every filter
     * with a matching id. The first fault response is returned at once, while filter exceptions
     * and null responses are ignored.
     */
    private FilterResponse process(Constants.Side side, Constants.Flow flow, MessageHead messageHead) {
        List<Filter> filters = filterConfigCache.get(DEFAULT_FLOW);
        Map<Short, SubMessageHead> headers = messageHead.getSubMessageHeads();
        for(Map.Entry<Short, SubMessageHead> entry : headers.entrySet()) {
            // 兼容context处理
            if(entry.getKey().shortValue() == CONTEXT_ID) {
                try {
                    Map<String, String> props = (Map)deserializeContext(entry.getValue().getBytes());
                    // Context headers sent by the peer are put on the current thread, where
                    // ContextHelper.getHeader can read them later.
                    ContextHelper.addHeaders(props);
                } catch(Exception e) {
                    LOGGER.warn("can't get context from message head.", e);
                }
            }
            if(filters == null || filters.isEmpty()) continue;
            for(Filter filter : filters) {
                if (entry.getKey().shortValue() != filter.getId()) continue;
                try {
                    SubMessageHead sub = messageHead.getSubMessageHead(filter.getId());
                    if(sub == null) continue;
                    FilterResponse response = filter.process(side, flow, sub.getBytes());
                    if(response != null && response.isFault()) {
                        LOGGER.error("Filter {} process message head error.", filter);
                        return response;
                    }
                } catch(Exception e) {
                    // ignore
                    LOGGER.info("{} process message head fail.", filter, e);
                }
                
            }
        }
        return FilterResponse.SUCCESS_RESPONSE;
    }

    /**
     * Accepts only String and java.util classes, which is enough for a map of string headers; any
     * other class throws InvalidClassException, and the caller logs it.
     */
    private static Object deserializeContext(byte[] bytes) throws IOException, ClassNotFoundException {
        if (bytes == null) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!String.class.getName().equals(name) && !name.startsWith("java.util.")) {
                    throw new InvalidClassException(name, "unexpected class in context header");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
