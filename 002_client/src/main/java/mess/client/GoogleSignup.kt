package mess.client

/** Данные из Google-аккаунта для завершения регистрации. */
data class GoogleSignup(val ticket: String, val email: String, val name: String)
