package mess.desktop

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.URLConnection
import java.nio.file.Files
import java.security.DigestInputStream
import java.security.MessageDigest
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mess.client.Preview
import mess.client.UploadSource

/** Longest side of the JPEG preview sent along with an image. */
private const val PREVIEW_SIDE = 480

/** A file on disk to upload; images also give a JPEG preview made by [jpegThumbnail]. */
class FileUploadSource(private val file: File) : UploadSource {
    override val name: String = file.name
    override val size: Long = file.length()
    override val mime: String = runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
        ?: URLConnection.guessContentTypeFromName(file.name)
        ?: "application/octet-stream"

    /** Up to [length] bytes from [offset]; null once [offset] is past the end. */
    override suspend fun read(offset: Long, length: Int): ByteArray? = withContext(Dispatchers.IO) {
        RandomAccessFile(file, "r").use { raf ->
            val left = raf.length() - offset
            if (left <= 0) return@use null
            raf.seek(offset)
            ByteArray(minOf(length.toLong(), left).toInt()).also { raf.readFully(it) }
        }
    }

    /** Lower-case hex SHA-256 of the whole file. */
    override suspend fun sha256(): String = withContext(Dispatchers.IO) {
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(file.inputStream(), digest).use { it.transferTo(OutputStream.nullOutputStream()) }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** A JPEG preview with the image's own size, for images Java can read; null otherwise. */
    override suspend fun preview(): Preview? = withContext(Dispatchers.IO) {
        if (!mime.startsWith("image/")) return@withContext null
        val image = runCatching { ImageIO.read(file) }.getOrNull() ?: return@withContext null
        Preview(jpegThumbnail(image, PREVIEW_SIDE), image.width, image.height)
    }
}
