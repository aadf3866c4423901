package mess.desktop.ui

/** A currently open modal dialog. */
internal sealed interface Dialog {
    data object NewGroup : Dialog
    data object Contacts : Dialog
    /**
     * Only Profile carries data, which names what to show; the others carry none.
     */
    data class Profile(val target: ProfileTarget) : Dialog
}
