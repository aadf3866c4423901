/*
 * Desktop Compose helpers for keyboard submission and avatars. User and chat avatars pick a
 * thumbnail id and load its bytes from the store's thumbnail cache. They decode the bytes off the
 * UI thread into an image bitmap and pass null as the image until loading succeeds.
 */
package mess.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import mess.client.displayTitle
import mess.ui.Avatar

/**
 * A preview handler sees the key before the focused child does. Enter or numpad Enter without
 * Shift runs the action and consumes the event. Shift+Enter, key-ups and other keys return false,
 * so a text field still receives them.
 */
fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    if (it.type == KeyEventType.KeyDown &&
        (it.key == Key.Enter || it.key == Key.NumPadEnter) &&
        !it.isShiftPressed
    ) {
        action()
        true
    } else {
        false
    }
}

/** Avatar without a thumbnail image. */
@androidx.compose.runtime.Composable
fun Avatar(name: String, seed: Long, size: androidx.compose.ui.unit.Dp = 40.dp, label: String? = null) {
    Avatar(name, seed, size, label = label)
}

@androidx.compose.runtime.Composable
fun thumbnailBitmap(
    store: mess.client.ChatStore,
    thumbnailId: String?,
): androidx.compose.ui.graphics.ImageBitmap? {
    val bitmap by
        androidx.compose.runtime.produceState<androidx.compose.ui.graphics.ImageBitmap?>(
            null,
            thumbnailId,
        ) {
            // produceState restarts whenever thumbnailId changes, and clearing the value keeps the
            // previous thumbnail from showing while the new one loads.
            value = null
            if (thumbnailId == null) return@produceState
            // If the lookup throws or returns null, the value stays null.
            val bytes =
                runCatching {
                        store.thumbnails.get(thumbnailId)
                    }
                    .getOrNull() ?: return@produceState
            value =
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                    runCatching {
                            org.jetbrains.skia.Image.makeFromEncoded(bytes)
                                .toComposeImageBitmap()
                        }
                        .getOrNull()
                }
        }
    return bitmap
}

/** A user's avatar, with the user's thumbnail once it has loaded. */
@androidx.compose.runtime.Composable
fun UserAvatar(
    name: String,
    userId: Long,
    thumbnailId: String?,
    store: mess.client.ChatStore,
    size: androidx.compose.ui.unit.Dp = 40.dp,
) {
    Avatar(name, userId, size, image = thumbnailBitmap(store, thumbnailId))
}

/** A chat's avatar: peer photo for DMs, group photo for groups, star for Saved. */
@androidx.compose.runtime.Composable
fun ChatAvatar(
    chat: mess.shared.ChatDto,
    store: mess.client.ChatStore,
    size: androidx.compose.ui.unit.Dp = 40.dp,
) {
    val other = chat.members.firstOrNull { it.id != store.me.id }
    val thumb =
        when (chat.type) {
            mess.shared.ChatType.DIRECT -> other?.avatarThumbId
            mess.shared.ChatType.GROUP -> chat.avatarThumbId
            else -> null
        }
    // In a DM with id 42 with peer 7, the seed is 7, which matches UserAvatar's userId seed for
    // that peer. With no peer, the seed is 42.
    val seed = if (chat.type == mess.shared.ChatType.DIRECT) other?.id ?: chat.id else chat.id
    Avatar(
        name = chat.displayTitle(store.me),
        seed = seed,
        size = size,
        image = thumbnailBitmap(store, thumb),
        label = savedLabel(chat),
    )
}

fun savedLabel(chat: mess.shared.ChatDto): String? =
    if (chat.type == mess.shared.ChatType.SAVED) "★" else null
