package mess.ui

/** Message delivery state. */
enum class Ticks { SENDING, SENT, READ }
