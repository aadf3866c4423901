package mess.desktop

import java.awt.Color
import java.awt.Desktop
import java.awt.RenderingHints
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

internal val isWindows = System.getProperty("os.name").startsWith("Windows")

/**
 * MESS_HOME wins, then APPDATA, then ~/.mess; the folder is created on first use.
 */
internal val appDataDir: File =
    (System.getenv("MESS_HOME")?.let { File(it) } ?: System.getenv("APPDATA")?.let { File(it, "Mess") } ?: File(System.getProperty("user.home"), ".mess"))
        .apply { mkdirs() }

/** Scales the image down to fit [maxSide] (never up) on a white background and encodes it as JPEG. */
internal fun jpegThumbnail(source: BufferedImage, maxSide: Int): ByteArray {
    // Capped at 1.0 so small images keep their size; a 4000x3000 image with maxSide 800 gets scale
    // 0.2 and becomes 800x600.
    val scale = min(1.0, maxSide.toDouble() / max(source.width, source.height))
    // At least one pixel, so a very thin image still gets a valid size.
    val w = max(1, (source.width * scale).toInt())
    val h = max(1, (source.height * scale).toInt())
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    // JPEG has no alpha, so transparent pixels show this white fill.
    g.color = Color.WHITE
    g.fillRect(0, 0, w, h)
    g.drawImage(source, 0, 0, w, h, null)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
}

/** Collisions get an " (2)" suffix rather than overwriting. */
internal fun downloadTarget(name: String): File {
    val dir = File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }
    val base = name.substringBeforeLast('.', name)
    // A name without a dot gets no extension, so "report.pdf" becomes "report (2).pdf" and "notes"
    // becomes "notes (2)".
    val ext = name.substringAfterLast('.', "").let { if (it.isEmpty() || it == name) "" else ".$it" }
    var candidate = File(dir, name)
    var n = 2
    while (candidate.exists()) {
        candidate = File(dir, "$base ($n)$ext")
        n++
    }
    return candidate
}

/** Selects the file in an explorer window on Windows; elsewhere opens its folder. */
internal fun revealInExplorer(file: File) {
    // Failures to open the file manager are ignored.
    runCatching {
        if (isWindows) {
            ProcessBuilder("explorer.exe", "/select,", file.absolutePath).start()
        } else {
            Desktop.getDesktop().open(file.parentFile)
        }
    }
}

internal fun copyToClipboard(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

/** Host name, or a generic fallback when it can't be resolved. */
internal fun deviceName(): String =
    runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "Windows PC"
