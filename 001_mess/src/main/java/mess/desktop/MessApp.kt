package mess.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/** The app's one window, as [ComposableSingletonsMain] describes it. */
@Composable
fun ApplicationScope.MessApp() = ComposableSingletonsMain.applicationContent(this)
