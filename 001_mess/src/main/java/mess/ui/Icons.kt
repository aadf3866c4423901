package mess.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Draws `icon` at `size` dp in `tint`. */
@Composable
internal fun TgIcon(
    icon: ImageVector,
    tint: Color,
    size: Dp = 20.dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) = Icon(icon, contentDescription = contentDescription, modifier = modifier.then(Modifier.size(size)), tint = tint)
