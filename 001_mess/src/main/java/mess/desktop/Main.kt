/*
 * Starts the desktop app. It first installs a process-wide handler that appends uncaught
 * exceptions to error.log, then opens a Compose application that shows MessApp inside MessTheme.
 * MessTheme turns one TgColors value into a Material 3 color scheme and also provides that value
 * through LocalTg, so code reading either source sees the same light or dark choice.
 */
package mess.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.application
import java.io.File
import java.time.LocalDateTime
import mess.ui.TgColors
import mess.ui.LocalTg
import mess.ui.tgColorsForSystem

fun main() {
    // Необработанные исключения дописываются в error.log в каталоге данных приложения.
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        runCatching { File(appDataDir, "error.log").appendText("${LocalDateTime.now()} ${e.stackTraceToString()}\n") }
    }
    // The handler is installed first, so failures during application start-up are logged too.
    runApp()
}

private fun runApp() {
    application {
        val tg = tgColorsForSystem()
        // The same tg feeds the theme and the window background, so both follow one light or dark
        // choice. The application itself holds no layout: the window draws everything.
        MessTheme(tg) {
            MessApp()
        }
    }
}

@Composable
fun MessTheme(tg: TgColors = tgColorsForSystem(), content: @Composable () -> Unit) {
    // Roles that are not set here keep the defaults of darkColorScheme or lightColorScheme. In
    // light mode, onSurface stays at that default, and the backgrounds are plain white instead of
    // tg.panel.
    val colors =
        if (tg.dark) {
            darkColorScheme(
                primary = tg.accent,
                primaryContainer = Color(0xFF2B5278),
                secondaryContainer = Color(0xFF242F3D),
                background = tg.panel,
                surface = tg.panel,
                onSurface = tg.panelText,
                surfaceVariant = Color(0xFF242F3D),
                onSurfaceVariant = tg.secondaryText,
            )
        } else {
            lightColorScheme(
                primary = tg.accent,
                primaryContainer = Color(0xFFD9EAFB),
                secondaryContainer = Color(0xFFF1F1F1),
                background = Color.White,
                surface = Color.White,
                surfaceVariant = Color(0xFFF1F1F1),
                onSurfaceVariant = tg.secondaryText,
            )
        }
    // LocalTg wraps MaterialTheme, so content can read both LocalTg and MaterialTheme.colorScheme,
    // and both come from the same tg.
    CompositionLocalProvider(LocalTg provides tg) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
