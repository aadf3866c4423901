package mess.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Color scheme for the messenger UI. [dark] marks the dark variant.
 */
@Immutable
data class TgColors(
    val accent: Color,
    // Chat surface
    val chatBackground: Brush,
    val incomingBubble: Color,
    val outgoingBubble: Color,
    val text: Color,
    val incomingMeta: Color,
    val outgoingMeta: Color,
    val readTicks: Color,
    val link: Color,
    val senderName: Color,
    val servicePill: Color,
    val servicePillText: Color,
    // Neutral surfaces
    val panel: Color,
    val panelText: Color,
    val secondaryText: Color,
    val divider: Color,
    // Indicators
    val unreadBadge: Color,
    val mutedBadge: Color,
    val onlineDot: Color,
    val selectedChat: Color,
    // AppBar
    val appBar: Color,
    val appBarText: Color,
    val appBarSubtext: Color,
    // File type icon tints
    val incomingFileIcon: Color,
    val outgoingFileIcon: Color,
    val dark: Boolean,
)
