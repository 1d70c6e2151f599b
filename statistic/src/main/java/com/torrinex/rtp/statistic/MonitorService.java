/*
 * Turns one snapshot of the aggregated counters into status reports. sendStatistic walks the map
 * and groups recent entries by host into StatusInfo objects, adding the port for the server side.
 * It then groups them by connection and service into ConnectionStatusInfo objects and attaches one
 * OperationStatusInfo per entry. Each resulting StatusInfo is passed to sendStatusInfo, which
 * writes it to the debug log.
 */
package com.torrinex.rtp.statistic;

import com.torrinex.rtp.ConnectionStatusInfo;
import com.torrinex.rtp.OperationStatusInfo;
import com.torrinex.rtp.StatusInfo;
import com.torrinex.rtp.core.Constants;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorService {
	
	private static final Logger LOGGER = LoggerFactory
			.getLogger(MonitorService.class);
	
	protected void sendStatistic(
			ConcurrentMap<Statistics, AtomicReference<long[]>> statisticsMap,
			long intervalTime) {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// The runtime name is split at '@' and the part before the first one is used as the
		// process id.
		String pid = name.split("@")[0];
		Map<String, StatusInfo> statusInfos = new HashMap<String, StatusInfo>();
		Map<String, ConnectionStatusInfo> connectionStatusInfos = new HashMap<String, ConnectionStatusInfo>();
		for (Map.Entry<Statistics, AtomicReference<long[]>> entry : statisticsMap
				.entrySet()) {
			long[] values = entry.getValue().get();
			// Entries not updated within twice the interval are skipped; with 5000 ms, an entry
			// last touched more than 10000 ms ago is left out.
			if ((System.currentTimeMillis() - values[5]) > intervalTime << 1) {
				continue;
			}
			Statistics statistic = entry.getKey();
			// Server reports are keyed by host:port and client reports by host alone, so all
			// client calls from one host share one StatusInfo.
			String serverKey = statistic.getLocalHost();
			if (statistic.getSide() == Constants.Side.SERVER) {
				serverKey = serverKey + ":" + statistic.getLocalPort();
			}
			StatusInfo statusInfo = statusInfos.get(serverKey);
			if (statusInfo == null) {
				statusInfo = new StatusInfo();
				// Server reports carry the host:port id and type 2; client reports carry the host,
				// the process id, flag 1 and the first service seen.
				if (statistic.getSide() == Constants.Side.SERVER) {
					statusInfo.setId(serverKey);
					statusInfo.setType(2);
				} else {
					statusInfo.setId(statistic.getLocalHost());
					statusInfo.setPid(pid);
					statusInfo.setFlag((byte) 1);
					statusInfo.addToServicesList(statistic.getService());
				}
				// Start time is recorded in seconds and is the moment the report was built.
				statusInfo.setStartTime(System.currentTimeMillis() / 1000);
				statusInfos.put(serverKey, statusInfo);
			} else if (statistic.getSide() != Constants.Side.SERVER
					&& !statusInfo.getServicesList().contains(statistic.getService())) {
				// every service the client host called is listed
				statusInfo.addToServicesList(statistic.getService());
			}
			StringBuilder connectKey = new StringBuilder();
			// A connection is identified by local host and port, target host and port, and
			// service; all operations on that connection are attached to one ConnectionStatusInfo.
			connectKey.append(statistic.getLocalHost()).append(':')
					.append(statistic.getLocalPort()).append(':')
					.append(statistic.getTargetHost()).append(':')
					.append(statistic.getTargetPort()).append(':')
					.append(statistic.getService());
			String connectionStatusKey = connectKey.toString();
			ConnectionStatusInfo connectionStatusInfo = connectionStatusInfos.get(connectionStatusKey);
			if (connectionStatusInfo == null) {
				connectionStatusInfo = new ConnectionStatusInfo();
				connectionStatusInfo.setServiceId(statistic.getService());
				connectionStatusInfo.setIp(statistic.getTargetHost());
				connectionStatusInfo.setPort(statistic.getTargetPort());
				connectionStatusInfo.setLocalPort(statistic.getLocalPort());
				connectionStatusInfos.put(connectionStatusKey, connectionStatusInfo);
				statusInfo.addToConnectionStatusInfos(connectionStatusInfo);
			}
			OperationStatusInfo operationStatusInfo = new OperationStatusInfo();
			operationStatusInfo.setName(statistic.getOperation());
			// The long counters are cast to int for the report.
			operationStatusInfo.setCount((int) values[0]);
			operationStatusInfo.setSuccessCount((int) values[1]);
			operationStatusInfo.setMaxTime((int) values[2]);
			operationStatusInfo.setMinTime((int) values[3]);
			operationStatusInfo.setTotalTime((int) values[4]);
			connectionStatusInfo.addToOperationStatusInfos(operationStatusInfo);
		}
		for (Map.Entry<String, StatusInfo> entry : statusInfos.entrySet()) {
			boolean isClient = true;
			// Only server keys were built with ':', so a colon marks a server report.
			if (entry.getKey().contains(":")) {
				isClient = false;
			}
			sendStatusInfo(entry.getValue(), isClient);
		}
	}

	private void sendStatusInfo(StatusInfo statusInfo, boolean isClient) {
		LOGGER.debug("send statusInfo {} to Monitor Center", statusInfo);
	}
}
