package com.torrinex.rtp.beans;

import java.lang.management.ManagementFactory;
import java.util.UUID;

/**
 * 客户端信息. CLIENT_ID identifies this process to the center: the JVM name (pid@host) plus a
 * random suffix, fixed for the life of the process.
 */
public class ClientInfo {

	public static final String CLIENT_ID = ManagementFactory.getRuntimeMXBean().getName() + "-"
			+ UUID.randomUUID().toString();
}
