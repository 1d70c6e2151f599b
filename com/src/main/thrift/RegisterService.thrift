namespace java com.torrinex.rtp

include "rtp.thrift"

// Argument and result structs of RegisterService's methods; the service class is hand-written.

struct registerProviders_args {
  1: rtp.RegisterInfo registerInfo
}

struct registerProviders_result {
  1: rtp.RegisterResult success
}

struct subProviders_args {
  1: rtp.SubscribeInfo subscribeInfo
}

struct subProviders_result {
  1: rtp.SubscribeResult success
}

struct queryServerConf_args {
  1: string serverName,
  2: string ip
}

struct queryServerConf_result {
  1: rtp.ServerConfInfo success
}

struct queryCommonConf_args {
  1: string ip
}

struct queryCommonConf_result {
  1: rtp.CommonConfInfo success
}

struct ping_args {
}

struct ping_result {
  1: rtp.Address success
}

struct sendContainerInfo_args {
  1: rtp.ContainerInfo containerInfo
}

// void method: no success field
struct sendContainerInfo_result {
}

// server push
struct pushUpdateInfo_args {
}

struct pushUpdateInfo_result {
  1: list<rtp.UpdateInfo> success
}
