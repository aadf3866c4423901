/*
 * Marks where one calendar day begins in the message list.
 */
package mess.desktop.ui

import java.time.LocalDate

/** A day-separator row. */
internal data class DayRow(override val day: LocalDate) : Row {
    override val key: Any get() = "day-$day"
}
