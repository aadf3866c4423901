package mess.desktop.ui

/** What the profile dialog should display. */
sealed interface ProfileTarget {
    /**
     * Me needs no id; the others name a user or a chat.
     */
    data object Me : ProfileTarget
    data class User(val userId: Long) : ProfileTarget
    data class Group(val chatId: Long) : ProfileTarget
}
