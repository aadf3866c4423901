/*
 * Renders a chat profile as one lazy list whose content comes from profileBodyContent, which
 * receives the list state, chosen tab, current loader and a download map. Each media tab gets a
 * cached SharedTab that pages in more items as the scroll nears the end. pickImage opens a native
 * image chooser.
 */
package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import mess.client.ChatStore
import mess.client.MessApi
import mess.shared.ChatDto
import mess.ui.ProfileTab
import mess.ui.SharedTab

@Composable
internal fun ProfileBody(
    api: MessApi, store: ChatStore, chat: ChatDto?, tabs: List<ProfileTab>,
    initialTab: ProfileTab?,
    members: LazyListScope.() -> Unit = { profileBodyDefaultMembers(this) },
    header: LazyListScope.() -> Unit,
) {
    val listState = rememberLazyListState()
    // Falls back to the first tab when initialTab is null or not in tabs, so tabs must be nonempty
    // or first() throws.
    val tabState = remember { mutableStateOf(if (initialTab != null && initialTab in tabs) initialTab else tabs.first()) }
    val tab by tabState

    // One SharedTab per media tab, cached so switching tabs doesn't re-fetch.
    val tabLoaders = remember(chat?.id) { mutableStateMapOf<ProfileTab, SharedTab>() }
    // Null without a chat or when the tab has no kind; otherwise each tab's SharedTab is created
    // once and kept until chat?.id changes.
    fun loaderFor(t: ProfileTab): SharedTab? = chat?.let { ch ->
        t.kind?.let { kind -> tabLoaders.getOrPut(t) { SharedTab(api, ch.id, kind) } }
    }
    val loader = loaderFor(tab)

    val downloads = remember { mutableStateMapOf<String, DownloadState>() }
    val scope = rememberCoroutineScope()

    val nearEnd = remember {
        derivedStateOf {
            // An empty list gives last 0 and total 0, so it counts as near the end; with 20 items,
            // visible index 16 meets 16 >= 16.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    // Reruns when the tab's loader changes or the flag flips, so switching tabs while near the end
    // also loads.
    LaunchedEffect(loader, nearEnd.value) { if (nearEnd.value) loader?.loadMore() }

    LazyColumn(state = listState) { profileBodyContent(header, chat, members, loader, tabs, tabState, scope, api, store, downloads, this) }
}

// --- avatar / image helpers ---

/** Opens a native file picker limited to images; returns the chosen file or null. */
internal fun pickImage(): java.io.File? {
    val dlg = java.awt.FileDialog(null as java.awt.Frame?, "Выберите фото", java.awt.FileDialog.LOAD)
    // Matching is case-insensitive, so PHOTO.JPG passes.
    dlg.setFilenameFilter { _, name ->
        val l = name.lowercase()
        l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png") || l.endsWith(".webp")
    }
    dlg.file = "*.jpg;*.jpeg;*.png"
    dlg.isVisible = true
    // Cancelling leaves no file selected, so null is returned.
    return dlg.files?.firstOrNull()
}
