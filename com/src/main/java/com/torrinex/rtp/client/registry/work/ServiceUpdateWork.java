/*
 * Applies one provider change notice from a JMS message to the client's CacheManager. run reads
 * the whole body of a BytesMessage, deserializes it into an UpdateInfo and copies its fields into
 * an InstanceUpdate. The operation string is mapped to an Operation, which chooses addInstance,
 * updateInstance or delInstance, each called with the inquiry given at construction. Messages of
 * any other type are ignored, and any exception during decoding or the cache call is logged as a
 * warning rather than thrown.
 */
package com.torrinex.rtp.client.registry.work;

import com.torrinex.rtp.UpdateInfo;
import com.torrinex.rtp.client.CacheManager;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.InstanceUpdate;
import com.torrinex.rtp.jms.beans.Operation;
import com.torrinex.rtp.utils.RtpSerializeUtils;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.resource.spi.work.Work;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceUpdateWork implements Work {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceUpdateWork.class);
    
    private Message message;
    
    /**
     * Passed unchanged to every cache call made by this work.
     */
    private String inquiry;

    @Override
    public void run() {
        if (message instanceof BytesMessage) {
            try {
                BytesMessage bytesMessage = (BytesMessage) message;

                // The long body length is cast to int to size a buffer that readBytes fills with
                // the entire payload.
                byte[] body = new byte[(int) bytesMessage.getBodyLength()];
                bytesMessage.readBytes(body);

                // 反序列化
                UpdateInfo updateInfo = (UpdateInfo) RtpSerializeUtils.deserialize(body, UpdateInfo.class);
                
                LOGGER.info("received change event." + updateInfo);

                InstanceUpdate update = new InstanceUpdate();
                update.setAddress(updateInfo.getAddress());
                update.setServiceId(updateInfo.getServiceId());
                update.setOp(updateInfo.getOperation());
                update.setStatus(updateInfo.getStatus());
                update.setWeight(updateInfo.getWeight());

                // 更新本地缓存
                Operation operation = Operation.valueOf(update.getOp());
                if (null != operation) {
                    updateServiceProvider(operation, update);
                }

            } catch (Exception e) {
                LOGGER.warn("update instance infomation error.", e);
            }
        }
    }

    @Override
    public void release() {
        // ignore
    }

    public ServiceUpdateWork(Message message,String inquiry) {
        this.message = message;
        this.inquiry = inquiry;
    }

    /**
     * The InstanceUpdate built in run arrives here as an Instance; each listed operation goes to
     * its own CacheManager method, and any other constant does nothing.
     */
    private void updateServiceProvider(Operation op, Instance provider) {
        switch (op) {
            case ADD:
                CacheManager.getInstance().addInstance(provider,inquiry);
                break;
            case UPDATE:
                CacheManager.getInstance().updateInstance(provider,inquiry);
                break;
            case DELETE:
                CacheManager.getInstance().delInstance(provider,inquiry);
                break;
            default:
                break;
        }
    }
}
