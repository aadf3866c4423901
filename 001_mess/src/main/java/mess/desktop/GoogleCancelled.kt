package mess.desktop

/** Google-вход отменён или не завершён. */
class GoogleCancelled : Exception("Google sign-in cancelled")
