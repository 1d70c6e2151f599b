namespace java com.torrinex.rtp.example

// Argument and result structs of HelloService's one method; the service class is hand-written.

struct hello_args {
  1: string name
}

struct hello_result {
  1: string success
}
