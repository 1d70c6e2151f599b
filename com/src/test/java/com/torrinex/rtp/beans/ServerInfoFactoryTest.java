/*
 * Checks how ServerInfoFactory builds a ServerInfo from raw configuration values and then merges a
 * ServerConfInfo into it. The first test passes only null, empty, zero and negative values and
 * expects defaults. The second expects updateServerInfo to copy only the fields that are still
 * unset.
 */
package com.torrinex.rtp.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrinex.rtp.ServerConfInfo;

import org.junit.Test;

public class ServerInfoFactoryTest {

    @Test
    public void missingCfgValuesFallBackToDefaults() {
        // According to the assertions, the null or empty strings and the non-positive ports become
        // defaults: name DefaultServer, protocol tcp, port 7911 and controller port 3511. A null
        // state means true, the listen IP stays an empty string, and the IO thread count stays 0.
        ServerInfo info = ServerInfoFactory.getServerInfoWithCfgValues(null, "", null, 0, -1, 0, null, 0, null);
        assertEquals("DefaultServer", info.getName());
        assertEquals("tcp", info.getProtocol());
        assertEquals("", info.getListenIp());
        assertEquals(7911, info.getPort());
        assertEquals(3511, info.getControllerPort());
        assertEquals(0, info.getIOthreadcount());
        assertTrue(info.isState());
        assertNull(info.getZkUrl());
    }

    @Test
    public void updateFillsOnlyUnsetFields() {
        ServerInfo info = ServerInfoFactory.getServerInfoWithCfgValues("s1", "http", null, 9000, 0, 8, false, 0, null);
        ServerConfInfo cfg = new ServerConfInfo();
        cfg.setName("other");
        cfg.setProtocol("tcp");
        cfg.setListenIP("127.0.0.1");
        cfg.setPort(9100);
        cfg.setIOthreadcount(2);
        cfg.setWorkerthreadcount(16);
        cfg.setControlPort(4000);
        cfg.setZkUrl("127.0.0.1:2181");
        // Name s1, protocol http, port 9000 and worker count 8 already hold values, so they
        // survive. The controller port already carries the factory default 3511, so the cfg's 4000
        // does not replace it. The null listen IP, the zero IO thread count and the null zkUrl
        // take the cfg's values.
        ServerInfoFactory.updateServerInfo(info, cfg);
        // kept
        assertEquals("s1", info.getName());
        assertEquals("http", info.getProtocol());
        assertEquals(9000, info.getPort());
        assertEquals(8, info.getWorkerthreadcount());
        assertEquals(3511, info.getControllerPort());
        // filled
        assertEquals("127.0.0.1", info.getListenIp());
        assertEquals(2, info.getIOthreadcount());
        assertEquals("127.0.0.1:2181", info.getZkUrl());
    }
}
