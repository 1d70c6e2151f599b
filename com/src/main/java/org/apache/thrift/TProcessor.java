package org.apache.thrift;

import com.torrinex.rtp.core.process.Processor;

import org.apache.thrift.protocol.TProtocol;

/**
 * Adds the raw protocol-pair entry point alongside Processor; its return value says whether a
 * response should be sent.
 */
public interface TProcessor extends Processor{

  /**
   * This function processes an incoming thrift request.
   * 这个函数处理进来的thrift请求
   * 
   * @param in TProtocol input stream to read the request data from.从输入流中读取
   * @param out TProtocol output stream to send the response data to.到输出流中
   * @return True if a response is to be sent, False otherwise.返回响应
   * @throws Exception on processing failure.抛出异常
   */
  boolean process(TProtocol in, TProtocol out) throws Exception;
  
}
