package mess.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import mess.client.ChatStore
import mess.ui.LocalTg

// Button labels and the forward dialog body used here are declared elsewhere in this package:
//   private fun RowScope.selectionBarForwardLabel(count: Int)
//   private fun RowScope.selectionBarCopyLabel(tg: TgColors)
//   private fun RowScope.selectionBarDeleteLabel(count: Int)
//   private fun RowScope.selectionBarCancelLabel(tg: TgColors)
//   private fun forwardDialogContent(tg: TgColors, chats: State<*>, store: ChatStore, onPick: (Long) -> Unit, query: MutableState<String>)
@Composable
internal fun SelectionBar(
    count: Int,
    canDelete: Boolean,
    onForward: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    val tg = LocalTg.current
    // Left-aligned: forward · copy · delete … far right: cancel.
    Row(
        Modifier.fillMaxWidth().background(tg.panel).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = onForward,
            colors = ButtonDefaults.buttonColors(
                containerColor = tg.accent,
            ),
        ) {
            selectionBarForwardLabel(count)
        }
        TextButton(onClick = onCopy, modifier = Modifier.padding(start = 8.dp)) {
            selectionBarCopyLabel(tg)
        }
        // When canDelete is false, Delete is left out entirely rather than disabled, so no gap
        // remains.
        if (canDelete) {
            TextButton(onClick = onDelete) {
                selectionBarDeleteLabel(count)
            }
        }
        // The weighted empty Box takes all leftover width, which pushes Cancel to the far edge.
        // Arrangement.Start alone would pack every button to the left.
        Box(Modifier.weight(1f))
        TextButton(onClick = onCancel) {
            selectionBarCancelLabel(tg)
        }
    }
}

/** Searchable "forward to…" chat picker dialog. */
@Composable
internal fun ForwardDialog(store: ChatStore, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    val tg = LocalTg.current
    // Collecting as state lets the picker recompose when the store's chat list changes while it is
    // open.
    val chats = store.chats.collectAsState()
    // remember keeps the search text across recompositions. Because it lives inside this
    // composable, it starts empty again each time the dialog is shown.
    val query = remember { mutableStateOf("") }
    // Dialog only reports dismissal through onDismiss. The caller must stop composing
    // ForwardDialog for it to close.
    Dialog(onDismissRequest = onDismiss) {
        forwardDialogContent(tg, chats, store, onPick, query)
    }
}
