/*
 * Desktop Compose dialogs for managing contacts and starting a group chat, backed by MessApi calls
 * and the ChatStore. Each dialog keeps its own remembered state and loads the contact list once
 * when it first appears. Button actions run in a coroutine scope tied to the dialog through
 * attempt, which clears the shown error before the action and shows the describe text if the
 * action throws. ContactsDialog lists contacts, opens direct chats, adds contacts by code and
 * shows a newly created code through InviteCode. NewGroupDialog collects a title and checked
 * contacts through ContactPicker before asking the store to create the group.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.MessApi
import mess.client.describe
import mess.desktop.copyToClipboard
import mess.shared.ContactDto
import mess.shared.InviteDto
import mess.shared.InviteKind

/** Runs [block], clearing the error first and reporting any failure through [onError]. */
fun CoroutineScope.attempt(onError: (String?) -> Unit, block: suspend () -> Unit): Job =
    launch {
        // Clearing first hides the error from an earlier try as soon as a new action starts,
        // whether or not the new one succeeds.
        onError(null)
        // The failure becomes text through describe and goes to onError instead of propagating, so
        // the launched job still completes normally.
        try { block() } catch (e: Exception) { onError(describe(e)) }
    }

/** The same as [CoroutineScope.attempt], with the scope passed first. */
fun attempt(scope: CoroutineScope, onError: (String?) -> Unit, block: suspend () -> Unit) {
    // This form drops the Job that the extension returns, so its callers cannot cancel or join the
    // action.
    scope.attempt(onError, block)
}

// --------------------------------------------------------------- contacts ---

@Composable
fun ContactsDialog(api: MessApi, store: ChatStore, onDismiss: () -> Unit, onOpenChat: (Long) -> Unit) {
    // Coroutines started from button clicks live in this scope, so they are cancelled once the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<ContactDto>>(emptyList()) }
    var invite by remember { mutableStateOf<InviteDto?>(null) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Remembered so that every recomposition passes the same lambda to attempt; it writes into the
    // error state above.
    val setError: (String?) -> Unit = remember { { error = it } }

    // Only the first load uses this helper; the add button fetches the list again inline.
    suspend fun reload() {
        contacts = api.contacts()
    }

    // With Unit as the key, the load runs once each time the dialog enters composition. A failure
    // sets the error directly, without going through attempt.
    LaunchedEffect(Unit) {
        runCatching { reload() }.onFailure { error = describe(it) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Закрыть") } },
        title = { Text("Контакты") },
        text = {
            Column(Modifier.width(460.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The list starts empty, so this message also shows while the first load is still
                // pending.
                if (contacts.isEmpty()) Text("Контактов пока нет.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    // Keying rows by id keeps each row's identity when the whole list is replaced
                    // after a contact is added.
                    items(contacts, key = { it.id }) { c ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.displayName, modifier = Modifier.weight(1f))
                            TextButton(onClick = {
                                scope.attempt(setError) {
                                    // The id of the chat that startDirect returns goes to
                                    // onOpenChat. If startDirect throws, onOpenChat is not called
                                    // and the error text appears instead.
                                    onOpenChat(store.startDirect(c.id).id)
                                }
                            }) { Text("Открыть") }
                        }
                    }
                }

                HorizontalDivider()
                Text("Добавить человека", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Отправьте свой код человеку, у которого уже есть аккаунт, или введите его код.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both code buttons write to the same invite state, so a new code replaces
                    // whichever code was shown before.
                    OutlinedButton(onClick = {
                        scope.attempt(setError) { api.createInvite().also { invite = it } }
                    }) { Text("Мой код для контакта") }
                    OutlinedTextField(
                        code, { code = it }, Modifier.weight(1f),
                        placeholder = { Text("Код контакта") },
                        singleLine = true,
                    )
                    // The button is disabled while the field is blank or holds only whitespace,
                    // but the code is sent exactly as typed, without trimming.
                    Button(
                        enabled = code.isNotBlank(),
                        onClick = {
                            scope.attempt(setError) {
                                api.addContact(code)
                                // The field is cleared only after addContact returns, so a
                                // rejected code stays in place for editing. The list is then
                                // fetched again.
                                code = ""
                                contacts = api.contacts()
                            }
                        },
                    ) { Text("Добавить") }
                }

                // Only admins can create registration codes.
                if (store.me.isAdmin) {
                    OutlinedButton(onClick = {
                        scope.attempt(setError) { api.createAdminInvite().also { invite = it } }
                    }) { Text("Создать код регистрации") }
                }

                // Only the latest code is shown, and it stays until the dialog closes.
                invite?.let { InviteCode(it) }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
private fun InviteCode(invite: InviteDto) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A REGISTRATION kind gets the registration label and any other kind gets the contact-code
        // label. The three-day period is fixed text and is not read from the invite.
        Text(
            if (invite.kind == InviteKind.REGISTRATION) "Код для регистрации (одноразовый, 3 дня):"
            else "Ваш код для добавления в контакты (одноразовый, 3 дня):",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(invite.code, style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = { copyToClipboard(invite.code) }) { Text("Копировать") }
        }
    }
}

// ---------------------------------------------------------------- new group ---

@Composable
fun NewGroupDialog(api: MessApi, store: ChatStore, onDismiss: () -> Unit, onCreated: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<ContactDto>>(emptyList()) }
    // A snapshot state list makes checkbox changes recompose the dialog; ContactPicker mutates it
    // in place.
    val chosen = remember { mutableStateListOf<Long>() }
    var title by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching { contacts = api.contacts() }.onFailure { error = describe(it) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = title.isNotBlank() && chosen.isNotEmpty(),
                onClick = {
                    scope.attempt({ error = it }) {
                        // toList hands createGroup the chosen ids as they are at the moment of the
                        // click. The new group's id then goes to onCreated.
                        onCreated(store.createGroup(title, chosen.toList()).id)
                    }
                },
            ) { Text("Создать") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text("Новая группа") },
        text = {
            Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    title, { title = it }, label = { Text("Название группы") }, modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Ticking a contact here changes chosen, which together with a non-blank title
                // enables the confirm button.
                ContactPicker(contacts, chosen)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
fun ContactPicker(contacts: List<ContactDto>, chosen: MutableList<Long>) {
    // This message also appears while the contacts are still loading, because the caller starts
    // with an empty list.
    if (contacts.isEmpty()) Text("Нет контактов, которых можно добавить.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    LazyColumn(Modifier.heightIn(max = 300.dp)) {
        items(contacts, key = { it.id }) { c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checking a box adds the id and unchecking removes it. Whether a box is checked
                // is read from chosen on every recomposition, so the list is the only source of
                // selection.
                Checkbox(c.id in chosen, { on -> if (on) chosen.add(c.id) else chosen.remove(c.id) })
                Text(c.displayName)
            }
        }
    }
}
