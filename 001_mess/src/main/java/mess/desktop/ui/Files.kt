/*
 * Lets the user pick local files through a native multi-select dialog, and downloads a server file
 * to disk while reporting progress. download marks the file's entry in states as Running, streams
 * bytes from api.download into a .part file beside the target, then renames it and records Done or
 * Failed.
 */
package mess.desktop.ui

import java.awt.Desktop
import java.awt.FileDialog
import java.io.File
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mess.client.MessApi
import mess.client.describe
import mess.desktop.downloadTarget
import mess.shared.FileDto

internal fun pickFiles(): List<File> {
    val dialog = FileDialog(null as java.awt.Frame?, "Выберите файлы", java.awt.FileDialog.LOAD)
    dialog.isMultipleMode = true
    dialog.isVisible = true
    // When the dialog is cancelled, files may be null, which yields an empty list.
    return dialog.files?.toList().orEmpty()
}

/** Скачивает файл и отмечает в [states], как идёт закачка и где лежит результат. С [open] — сразу открывает. */
suspend fun download(api: MessApi, file: FileDto, states: MutableMap<String, DownloadState>, open: Boolean = false) {
    states[file.id] = DownloadState.Running(0f)
    try {
        val target = withContext(Dispatchers.IO) { downloadTarget(file.name) }
        // Качаем во временный .part рядом с целевым и переименовываем лишь по итогу.
        val part = File(target.path + ".part")
        api.download(file.id) { channel, length ->
            withContext(Dispatchers.IO) {
                part.outputStream().use { out ->
                    var pos = 0L
                    val buf = ByteArray(64 * 1024)
                    while (!channel.isClosedForRead) {
                        val n = channel.readAvailable(buf)
                        // Zero-byte reads are skipped; the loop ends only once the channel is
                        // closed for reading.
                        if (n <= 0) continue
                        out.write(buf, 0, n)
                        // For example, 32768 of 65536 bytes gives 0.5.
                        pos += n
                        // Доля скачанного; при неизвестной длине остаётся 0.
                        states[file.id] = DownloadState.Running(if (length > 0) pos.toFloat() / length else 0f)
                    }
                }
            }
        }
        withContext(Dispatchers.IO) {
            // A failed rename throws from check and ends as Failed below.
            check(part.renameTo(target)) { "Не удалось сохранить файл" }
        }
        states[file.id] = DownloadState.Done(target)
        // Errors while opening are swallowed, so the state stays Done.
        if (open) runCatching { Desktop.getDesktop().open(target) }
    } catch (e: Exception) {
        states[file.id] = DownloadState.Failed(describe(e))
    }
}
