package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.dayLabel
import mess.shared.ChatDto
import mess.shared.MessageDto
import mess.ui.ServiceRow

/**
 * Item content for the chat's lazy list. It draws the row at a given index of items as a day
 * separator, a message bubble or a pending bubble, and holds the shared state that each message's
 * callbacks capture.
 */
class ChatScreenItemLambda(
    private val items: List<Any>,
    private val chat: ChatDto,
    private val store: ChatStore,
    private val maxBubble: Dp,
    private val downloads: SnapshotStateMap<String, Float>,
    private val scope: CoroutineScope,
    private val api: MessApi,
    private val editing: MutableState<MessageDto?>,
    private val replyTo: MutableState<MessageDto?>,
    private val forwarding: MutableState<MessageDto?>,
    private val selected: SnapshotStateList<Long>,
    private val currentRows: State<List<Any>>,
    private val listState: LazyListState,
    private val highlighted: MutableState<Long?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // A zero slot in changed means the caller gave no verdict on itemScope, so the composer
        // compares it itself: 4 marks it changed and 2 marks it the same.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        // The same check for index, in the 0x30 slot: 32 marks it changed and 16 marks it the
        // same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when the mask reports both the scope and the index as
        // unchanged. Otherwise the row is recomposed.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // An index outside items throws here. A null row, or one of any other type, reaches
            // the else branch and throws.
            val row = items.get(index) as Row?
            val itemChanged = 14 and dirty
            // Each branch uses its own group key, so a slot that changes from one row type to
            // another replaces its content. Without this, remembered values would be matched
            // against the wrong row type.
            composer.startReplaceGroup(-2128658427)
            sourceInformation(composer, "CN(row):ChatScreen.kt#fjg38c")
            when (row) {
                is DayRow -> {
                    composer.startReplaceGroup(-1177044848)
                    sourceInformation(composer, "221@9653L29")
                    ServiceRow(dayLabel(row.day), composer, 0)
                    composer.endReplaceGroup()
                }

                is MessageItem -> {
                    composer.startReplaceGroup(-1177041385)
                    sourceInformation(
                        composer,
                        "228@10009L71,229@10119L25,230@10185L62,231@10286L71,232@10397L41,233@10480L36,234@10557L101,237@10878L8,222@9725L1188"
                    )
                    // Each callback is remembered and only rebuilt when one of its captured inputs changes.
                    sourceInformationMarkerStart(composer, -1177033414, "CC(remember):ChatScreen.kt#9igjgp")
                    // Remembered slots are read by position, so the order of these blocks must
                    // stay fixed. Composer.Empty marks a slot being filled for the first time.
                    val downloadInvalid = composer.changedInstance(scope)
                        .or(composer.changedInstance(api))
                    val cachedDownload = composer.rememberedValue()
                    val onDownload = (if (!downloadInvalid && cachedDownload !== Composer.Empty) {
                        cachedDownload
                    } else {
                        val value = ChatScreenLambda1_8bythJE(scope, api, downloads)
                        composer.updateRememberedValue(value)
                        value
                    }) as (Any?, Any?) -> Unit
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, -1177029940, "CC(remember):ChatScreen.kt#9igjgp")
                    // If the row instance or the editing state changes, the edit callback is
                    // rebuilt so it never acts on a stale message.
                    val editInvalid = composer.changed(editing)
                        .or(
                            ((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(row)
                                    || (itemChanged and 0x30) == 32
                        )
                    val cachedEdit = composer.rememberedValue()
                    val onEdit = (if (!editInvalid && cachedEdit !== Composer.Empty) {
                        cachedEdit
                    } else {
                        val value = ChatScreenLambda2_8bythJE(row, editing)
                        composer.updateRememberedValue(value)
                        value
                    }) as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, -1177027791, "CC(remember):ChatScreen.kt#9igjgp")
                    val deleteInvalid = composer.changedInstance(scope)
                        .or(composer.changedInstance(store))
                        .or(
                            ((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(row)
                                    || (itemChanged and 0x30) == 32
                        )
                    val cachedDelete = composer.rememberedValue()
                    val onDelete = (if (!deleteInvalid && cachedDelete !== Composer.Empty) {
                        cachedDelete
                    } else {
                        val value = ChatScreenLambda3_8bythJE(scope, store, row)
                        composer.updateRememberedValue(value)
                        value
                    }) as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, -1177024550, "CC(remember):ChatScreen.kt#9igjgp")
                    val deleteForAllInvalid = composer.changedInstance(scope)
                        .or(composer.changedInstance(store))
                        .or(
                            ((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(row)
                                    || (itemChanged and 0x30) == 32
                        )
                    val cachedDeleteForAll = composer.rememberedValue()
                    val onDeleteForAll = (if (!deleteForAllInvalid && cachedDeleteForAll !== Composer.Empty) {
                        cachedDeleteForAll
                    } else {
                        val value = ChatScreenLambda4_8bythJE(scope, store, row)
                        composer.updateRememberedValue(value)
                        value
                    }) as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, -1177021028, "CC(remember):ChatScreen.kt#9igjgp")
                    // The reply callback also captures editing, so a change to editing invalidates
                    // it too.
                    val replyInvalid = composer.changed(replyTo)
                        .or(
                            ((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(row)
                                    || (itemChanged and 0x30) == 32
                        )
                        .or(composer.changed(editing))
                    val cachedReply = composer.rememberedValue()
                    val onReply = (if (!replyInvalid && cachedReply !== Composer.Empty) {
                        cachedReply
                    } else {
                        val value = ChatScreenLambda5_8bythJE(row, replyTo, editing)
                        composer.updateRememberedValue(value)
                        value
                    }) as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, -1177018377, "CC(remember):ChatScreen.kt#9igjgp")
                    val forwardInvalid = composer.changed(forwarding)
                        .or(
                            ((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(row)
                                    || (itemChanged and 0x30) == 32
                        )
                    val cachedForward = composer.rememberedValue()
                    val onForward = (if (!forwardInvalid && cachedForward !== Composer.Empty) {
                        cachedForward
                    } else {
                        val value = ChatScreenLambda6_8bythJE(row, forwarding)
                        composer.updateRememberedValue(value)
                        value
                    }) as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    sourceInformationMarkerStart(composer, -1177015848, "CC(remember):ChatScreen.kt#9igjgp")
                    val longClickInvalid = composer.changed(selected)
                        .or(
                            ((itemChanged and 0x70) xor 0x30) > 32 && composer.changedInstance(row)
                                    || (itemChanged and 0x30) == 32
                        )
                    val cachedLongClick = composer.rememberedValue()
                    val onLongClick = (if (!longClickInvalid && cachedLongClick !== Composer.Empty) {
                        cachedLongClick
                    } else {
                        val value = ChatScreenLambda7_8bythJE(selected, row)
                        composer.updateRememberedValue(value)
                        value
                    }) as () -> Unit
                    sourceInformationMarkerEnd(composer)
                    // null means selection mode is off
                    val isSelected = if (selected.isEmpty()) {
                        null
                    } else {
                        selected.contains(row.message.id)
                    }
                    // Reading highlighted.value during composition makes this item recompose
                    // whenever the highlight moves.
                    val highlightedId: Long? = highlighted.value
                    val id = row.message.id
                    sourceInformationMarkerStart(composer, -1177005669, "CC(remember):ChatScreen.kt#9igjgp")
                    // The reply-click callback uses no per-row input, so it is rebuilt only when
                    // the shared list, store, chat or scroll state changes.
                    val replyClickInvalid = composer.changedInstance(scope)
                        .or(composer.changed(currentRows))
                        .or(composer.changedInstance(store))
                        .or(composer.changedInstance(chat))
                        .or(composer.changed(listState))
                        .or(composer.changed(highlighted))
                    val cachedReplyClick = composer.rememberedValue()
                    val onReplyClick = (if (!replyClickInvalid && cachedReplyClick !== Composer.Empty) {
                        cachedReplyClick
                    } else {
                        val value = ChatScreenLambda8_8bythJE(scope, listState, store, chat, currentRows, highlighted)
                        composer.updateRememberedValue(value)
                        value
                    }) as (Any?) -> Unit
                    sourceInformationMarkerEnd(composer)
                    MessageItemView(
                        row,
                        chat,
                        store,
                        maxBubble,
                        downloads,
                        onDownload,
                        onEdit,
                        onDelete,
                        onDeleteForAll,
                        onReply,
                        onForward,
                        onLongClick,
                        isSelected,
                        highlightedId == id,
                        onReplyClick,
                        composer,
                        0x6000 or (14 and (itemChanged shr 3)),
                        0
                    )
                    composer.endReplaceGroup()
                }

                is PendingItem -> {
                    composer.startReplaceGroup(-1177003137)
                    sourceInformation(composer, "239@10956L44")
                    PendingBubble(
                        row.pending,
                        store,
                        maxBubble,
                        composer,
                        0
                    )
                    composer.endReplaceGroup()
                }

                else -> {
                    // An empty group is opened and closed before the throw so that the group
                    // structure stays balanced.
                    composer.startReplaceGroup(-1177045058)
                    composer.endReplaceGroup()
                    throw NoWhenBranchMatchedException()
                }
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the composer keeps the output from the previous pass for this item.
            composer.skipToGroupEnd()
        }
    }
}
