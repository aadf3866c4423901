/*
 * Builds the desktop UI. applicationContent opens a 1100×740 dp window titled "Mess", exits the
 * application when it is closed, and renders windowContent inside it. windowContent sets a 720×480
 * px minimum frame size and keeps one AppState bound to the composition's coroutine scope. It then
 * shows the login or main screen according to app.screen.
 */
package mess.desktop

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import mess.desktop.ui.LoginScreen
import mess.desktop.ui.MainScreen

object ComposableSingletonsMain {
    /**
     * remember keeps the same AppState across recompositions instead of creating a new one each
     * time.
     */
    val windowContent: @Composable FrameWindowScope.() -> Unit = {
        window.minimumSize = Dimension(720, 480)
        val scope = rememberCoroutineScope()
        val app = remember { AppState(scope) }
        MessTheme {
            Surface {
                // Binding screen lets the Main branch pass the smart-cast Screen.Main value to
                // MainScreen.
                when (val screen = app.screen) {
                    Screen.Login -> LoginScreen(app)
                    is Screen.Main -> MainScreen(app, screen)
                }
            }
        }
    }

    val applicationContent: @Composable ApplicationScope.() -> Unit = {
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(size = DpSize(1100.dp, 740.dp)),
            title = "Mess",
            content = windowContent
        )
    }
}
