package mess.client

import mess.shared.UserDto

/** Итог входа через Google. */
sealed interface GoogleOutcome {
    /** Аккаунт существует — пользователь вошёл. */
    data class SignedIn(val user: UserDto) : GoogleOutcome

    /** Новый аккаунт — нужно завершить регистрацию. */
    data class Signup(val signup: GoogleSignup) : GoogleOutcome
}
