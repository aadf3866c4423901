/*
 * Builds the items of a lazy column for a chat profile: a header, then, once a chat is present, a
 * tab bar and the body of the selected tab, then any loader error. The selected tab lives in a
 * shared MutableState that is written through selectTab on clicks and read through selectedTab.
 * The body comes either from the members callback or from the loaded messages of a SharedTab,
 * shown as media rows, file rows or link rows.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.shared.ChatDto
import mess.shared.FileDto
import mess.shared.MessageDto
import mess.ui.EmptyTab
import mess.ui.ProfileTab
import mess.ui.ProfileTabs
import mess.ui.SharedTab

/**
 * Adds no items to the given scope.
 */
internal fun profileBodyDefaultMembers(scope: LazyListScope) {
}

private fun onTabClick(tabState: MutableState<ProfileTab>, it: ProfileTab) {
    selectTab(tabState, it)
}

@Composable
private fun profileTabsItem(
    tabs: List<ProfileTab>,
    tabState: MutableState<ProfileTab>,
    itemScope: LazyItemScope
): Unit {
    val tab = selectedTab(tabState)
    // remember keeps one lambda across recompositions, so ProfileTabs gets a stable callback; it
    // captures the tabState from the first composition.
    val function = remember { { picked: ProfileTab -> onTabClick(tabState, picked) } }
    ProfileTabs(tabs, tab, function)
}

@Composable
private fun emptyTabItem(
    tabState: MutableState<ProfileTab>,
    itemScope: LazyItemScope
): Unit {
    EmptyTab(selectedTab(tabState))
}

/**
 * The prefixes keep file and link keys apart in one list, so id 7 gives "f7" here and "l7" for a
 * link.
 */
private fun fileKey(it: FileDto): Any {
    return "f" + it.id
}

private fun linkKey(it: MessageDto): Any {
    return "l" + it.id
}

@Composable
private fun loaderErrorItem(
    text: String,
    itemScope: LazyItemScope
): Unit {
    // The error text is padded by 20 dp and drawn in a fixed red.
    Text(text, Modifier.padding(20.dp), Color(0xFFE53935))
}

internal fun profileBodyContent(
    header: (LazyListScope) -> Unit,
    chat: ChatDto?,
    members: (LazyListScope) -> Unit,
    loader: SharedTab?,
    tabs: List<ProfileTab>,
    tabState: MutableState<ProfileTab>,
    scope: CoroutineScope,
    api: MessApi,
    store: ChatStore,
    downloads: SnapshotStateMap<String, DownloadState>,
    lazyColumn: LazyListScope
): Unit {
    header(lazyColumn)
    // Without a chat only the header is emitted, with no tabs, body or error row.
    if (chat == null) {
        return
    }
    lazyColumn.item {
        profileTabsItem(tabs, tabState, this)
    }
    if (selectedTab(tabState) == ProfileTab.MEMBERS) {
        members(lazyColumn)
    } else if (loader != null) {
        // The placeholder shows only when nothing is loaded and no more pages remain; an empty
        // list with hasMore true adds no body items.
        if (loader.items.isEmpty() && !loader.hasMore) {
            lazyColumn.item {
                emptyTabItem(tabState, this)
            }
        } else if (selectedTab(tabState) == ProfileTab.MEDIA) {
            // Attachments of all loaded messages are flattened, and only image and video mime
            // types are kept.
            val files = loader.items.flatMap { it.attachments }
                .filter { it.mime.startsWith("image/") || it.mime.startsWith("video/") }
            // Images and videos are laid out three to a row.
            val items = files.chunked(3)
            // Seven files give rows of 3, 3 and 1; these rows have no key, so they are keyed by
            // position.
            lazyColumn.items(items) { row ->
                ProfileMediaRow(row, scope, api, store, downloads)
            }
        } else if (selectedTab(tabState) == ProfileTab.FILES) {
            // A forwarded copy shares its file with the original, so each file is listed once.
            val items = loader.items.flatMap { it.attachments }.distinctBy { it.id }
            lazyColumn.items(items, key = { fileKey(it) }) { item ->
                FileRow(item, downloads, store, scope, api)
            }
        } else {
            // Every tab other than members, media and files lands here and shows each loaded
            // message as a link row.
            val items = loader.items
            lazyColumn.items(items, key = { linkKey(it) }) { item ->
                LinkRow(item)
            }
        }
    }
    // The error row comes after whatever body was emitted, including the members list or the
    // placeholder.
    if (loader != null) {
        val error = loader.error
        if (error != null) {
            lazyColumn.item {
                loaderErrorItem(error, this)
            }
        }
    }
}

private fun reportMyProfileError(errorState: MutableState<String?>, it: String?) {
    setMyProfileError(errorState, it)
}
