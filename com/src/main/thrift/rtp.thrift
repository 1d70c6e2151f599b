namespace java com.torrinex.rtp

enum EnumRegisterResult {
  RegisterResultSuccess,
  RegisterResultError,
  RegisterResultUpdate
}

struct Address {
  1: string ip,
  2: i32 port
}

struct ProviderInfo {
  1: string serviceId,
  2: string address,
  3: i8 status,
  4: i32 weight,
  5: EnumRegisterResult registerResult
}

struct RegisterInfo {
  1: list<ProviderInfo> providerInfos,
  2: string address
}

struct RegisterResult {
  1: list<ProviderInfo> providerInfos
}

struct ServiceQuery {
  1: string serviceId,
  2: string inquiry
}

struct SubscribeInfo {
  1: string clientId,
  2: list<ServiceQuery> serviceIds
}

struct ServiceInfo {
  1: string serviceId,
  2: list<ProviderInfo> providers,
  3: string inquiry
}

struct SubscribeResult {
  1: list<ServiceInfo> serviceInfos
}

struct UpdateInfo {
  1: string address,
  2: string serviceId,
  3: i32 operation,
  4: i8 status,
  5: i32 weight
}

struct HeartBeatInfo {
  1: string address,
  2: i32 pid,
  3: i64 time,
  4: list<ProviderInfo> providerInfos
}

struct ServerEventInfo {
  1: string ip,
  2: i32 port,
  3: string type
}

struct TimerTaskConfInfo {
  1: bool enable,
  2: i64 interval
}

struct ReconnConfInfo {
  1: bool enable,
  2: i32 count
}

struct CommonConfInfo {
  1: TimerTaskConfInfo registry,
  2: TimerTaskConfInfo statistic,
  3: TimerTaskConfInfo heartbeat,
  4: TimerTaskConfInfo clientStatistic,
  5: TimerTaskConfInfo clientHeartbeat,
  6: ReconnConfInfo reconnection
}

struct ServerConfInfo {
  1: string name,
  2: string protocol,
  3: string listenIP,
  4: i32 port,
  5: i32 IOthreadcount,
  6: i32 workerthreadcount,
  7: bool state,
  8: i32 controlPort,
  9: string zkUrl
}

struct ContainerInfo {
}

struct OperationStatusInfo {
  1: string name,
  2: i32 count,
  3: i32 successCount,
  4: i32 maxTime,
  5: i32 minTime,
  6: i32 totalTime
}

struct ConnectionStatusInfo {
  1: string serviceId,
  2: string ip,
  3: i32 port,
  4: i32 localPort,
  5: list<OperationStatusInfo> operationStatusInfos
}

struct StatusInfo {
  1: string id,
  2: i32 type,
  3: string pid,
  4: i8 flag,
  5: i64 startTime,
  6: list<string> servicesList,
  7: list<ConnectionStatusInfo> connectionStatusInfos
}
