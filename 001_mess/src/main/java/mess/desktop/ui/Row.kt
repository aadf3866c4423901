package mess.desktop.ui

import java.time.LocalDate

/** One entry in the message list: a day separator, a message, or a pending message. */
internal sealed interface Row {
    /**
     * Every row kind gives a list key and the day it belongs under.
     */
    val key: Any
    val day: LocalDate
}
