package mess.ui

/** Pre-formatted chat-list row. */
data class ChatRowData(
    val title: String,
    val sender: String?,
    val preview: String,
    val draft: String?,
    val typing: String?,
    val time: String,
    val ticks: Ticks?,
    val unread: Int,
    val muted: Boolean,
    val pinned: Boolean,
    val online: Boolean,
)
