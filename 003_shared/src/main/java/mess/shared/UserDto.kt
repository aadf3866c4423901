package mess.shared

import kotlinx.serialization.Serializable

/** Публичные данные пользователя (без хэша пароля). */
@Serializable
data class UserDto(
    val id: Long,
    val login: String,
    val displayName: String,
    val isAdmin: Boolean,
    val bio: String = "",
    /** ID аватарки; null = нет аватарки. */
    val avatarId: String? = null,
    /** Уменьшенная миниатюра аватарки. */
    val avatarThumbId: String? = null,
    /** Email привязанного Google-аккаунта; null = не привязан. */
    val googleEmail: String? = null,
    /** Есть ли установленный пароль. */
    val hasPassword: Boolean = true,
)
