package mess.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import mess.client.ChatStore
import mess.shared.FileDto
import mess.ui.hasPreview

/** Resolve a miniatura de um anexo; `null` quando o arquivo não tem prévia. */
@Composable
private fun previewBitmap(store: ChatStore, file: FileDto): ImageBitmap? =
    if (file.hasPreview) thumbnailBitmap(store, file.thumbnailId) else null
