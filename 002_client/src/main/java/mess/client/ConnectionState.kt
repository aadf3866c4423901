package mess.client

/** Состояние соединения. */
enum class ConnectionState { CONNECTING, ONLINE, OFFLINE }
