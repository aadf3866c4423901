/*
 * Stand-in for the Mess server: chunked uploads, previews (thumbnails), file expiry and extension.
 * The bytes are kept in memory.
 */
package mess.stubs

import io.ktor.http.HttpStatusCode
import java.io.ByteArrayOutputStream
import kotlin.uuid.Uuid
import mess.shared.FileDto
import mess.shared.FileStatus
import mess.shared.UploadDto

internal class StoredFile(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String,
    val ownerId: Long,
    val sha256: String?,
    val createdAt: Long,
    /** Null = kept forever. */
    var expiresAt: Long?,
) {
    val data = ByteArrayOutputStream()
    val received get() = data.size().toLong()
    var thumbnailId: String? = null
    var width: Int? = null
    var height: Int? = null
    var durationMs: Long? = null
}

private const val DAY = 24 * 3_600_000L

internal fun Mess.status(file: StoredFile) = when {
    file.received < file.size -> FileStatus.UPLOADING
    file.expiresAt?.let { it <= now() } == true -> FileStatus.EXPIRED
    else -> FileStatus.READY
}

internal fun Mess.fileDto(file: StoredFile) = FileDto(
    file.id, file.name, file.size, file.mime, status(file), file.createdAt, file.expiresAt, file.ownerId,
    file.thumbnailId, file.width, file.height, file.durationMs,
)

private fun StoredFile.upload() = UploadDto(id, received, size)

/** Starts an upload, or resumes the caller's unfinished or finished upload of the same content. */
internal fun Mess.startUpload(me: User, name: String, size: Long, mime: String, sha256: String?): UploadDto {
    if (name.isBlank() || size < 0) badRequest("Нужны name и size")
    // The bytes are kept in one array.
    if (size > Int.MAX_VALUE - 8) fail(HttpStatusCode.PayloadTooLarge, "file_too_large", "Файл больше 2 ГБ")
    sha256?.let { hash ->
        files.values.firstOrNull {
            it.ownerId == me.id && it.sha256.equals(hash, ignoreCase = true) && it.size == size && it.name == name &&
                status(it) != FileStatus.EXPIRED
        }?.let { return it.upload() }
    }
    val file = StoredFile(Uuid.random().toString(), name, size, mime.ifBlank { "application/octet-stream" }, me.id, sha256, now(), now() + config.fileDays * DAY)
    files[file.id] = file
    return file.upload()
}

private fun Mess.ownFile(me: User, fileId: String): StoredFile {
    val file = files[fileId] ?: notFound("Файл не найден")
    if (file.ownerId != me.id) forbidden("Это чужой файл")
    return file
}

/** Appends [bytes] at [offset], which must be what the server already has. */
internal fun Mess.appendUpload(me: User, fileId: String, offset: Long, bytes: ByteArray): UploadDto {
    val file = ownFile(me, fileId)
    if (offset != file.received) fail(HttpStatusCode.Conflict, "offset_mismatch", "Сервер ждёт байт ${file.received}")
    if (file.received + bytes.size > file.size) badRequest("Больше объявленного размера")
    file.data.write(bytes)
    if (file.received == file.size && file.sha256 != null) {
        val actual = Mess.sha256(file.data.toByteArray()).joinToString("") { "%02x".format(it) }
        if (!actual.equals(file.sha256, ignoreCase = true)) {
            // A file that does not match its hash starts over.
            file.data.reset()
            badRequest("SHA-256 не совпал, загрузка начнётся заново")
        }
    }
    return file.upload()
}

/** Stores a JPEG preview of the caller's file as its own, never expiring, file. */
internal fun Mess.setPreview(me: User, fileId: String, width: Int?, height: Int?, durationMs: Long?, jpeg: ByteArray): FileDto {
    val file = ownFile(me, fileId)
    if (jpeg.isEmpty()) badRequest("Пустое превью")
    val thumb = StoredFile(Uuid.random().toString(), "preview.jpg", jpeg.size.toLong(), "image/jpeg", me.id, null, now(), null)
    thumb.data.write(jpeg)
    files[thumb.id] = thumb
    file.thumbnailId = thumb.id
    file.width = width
    file.height = height
    file.durationMs = durationMs
    return fileDto(file)
}

/** [fileId] if it can go into a message: uploaded and not expired. */
internal fun Mess.readyFile(fileId: String): StoredFile {
    val file = files[fileId] ?: notFound("Файл не найден")
    when (status(file)) {
        FileStatus.UPLOADING -> fail(HttpStatusCode.Conflict, "upload_incomplete", "Файл ещё загружается")
        FileStatus.EXPIRED -> fail(HttpStatusCode.Gone, "file_expired", "Срок хранения файла истёк")
        FileStatus.READY -> {}
    }
    return file
}

/** The caller's uploaded image for an avatar; avatars (and their thumbnails) never expire. */
internal fun Mess.avatarFile(me: User, fileId: String): StoredFile {
    val file = readyFile(fileId)
    if (file.ownerId != me.id) forbidden("Это чужой файл")
    file.expiresAt = null
    return file
}

/** The bytes and type of [fileId] for a download. */
internal fun Mess.download(fileId: String): Pair<ByteArray, String> {
    val file = readyFile(fileId)
    return file.data.toByteArray() to file.mime
}

internal fun Mess.extend(me: User, fileId: String, days: Int?): FileDto {
    val file = ownFile(me, fileId)
    if (days != null && days != 7 && days != 30) badRequest("Продлить можно на 7 или 30 дней или навсегда")
    if (status(file) == FileStatus.EXPIRED) fail(HttpStatusCode.Gone, "file_expired", "Срок хранения файла истёк")
    // A file kept forever stays so.
    file.expiresAt?.let { current -> file.expiresAt = days?.let { maxOf(current, now()) + it * DAY } }
    // The messages that carry the file change with it, so the members' clients sync the new expiry.
    chats.values.flatMap { it.messages }.filter { fileId in it.fileIds }.forEach { touch(it) }
    return fileDto(file)
}
