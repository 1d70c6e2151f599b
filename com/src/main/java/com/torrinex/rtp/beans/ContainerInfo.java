package com.torrinex.rtp.beans;

/**
 * 容器信息配置. Kept in ConfigInfo's container list; it has no settings of its own yet.
 */
public class ContainerInfo {
}
