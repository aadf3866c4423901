/*
 * Gathers in one object the Material icons the UI draws, so screens refer to a role such as close,
 * reply or pin rather than to a Material icon name. Callers such as FileRow pass these vectors to
 * TgIcon together with a tint and a size.
 */
package mess.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icons, taken from the Material icon set. */
object TgIcons {
    val close: ImageVector = Icons.Filled.Close
    val check: ImageVector = Icons.Filled.Check
    val doubleCheck: ImageVector = Icons.Filled.DoneAll
    val clock: ImageVector = Icons.Filled.Schedule
    /**
     * The AutoMirrored variants flip horizontally in right-to-left layouts, so reply, chat, logout
     * and file keep their pointing direction.
     */
    val reply: ImageVector = Icons.AutoMirrored.Filled.Reply
    val checkCircle: ImageVector = Icons.Filled.CheckCircle
    val arrowDown: ImageVector = Icons.Filled.KeyboardArrowDown
    val chat: ImageVector = Icons.AutoMirrored.Filled.Chat
    val info: ImageVector = Icons.Filled.Info
    val person: ImageVector = Icons.Filled.Person
    val personAdd: ImageVector = Icons.Filled.PersonAdd
    val photo: ImageVector = Icons.Filled.Photo
    /**
     * Camera, AccountCircle and Logout start with capitals unlike the rest; callers use them as
     * spelled.
     */
    val Camera: ImageVector = Icons.Filled.PhotoCamera
    val AccountCircle: ImageVector = Icons.Filled.AccountCircle
    val Logout: ImageVector = Icons.AutoMirrored.Filled.Logout
    /**
     * download, file and gone are the FileRow icons for the Download, Ready and Gone file states.
     */
    val download: ImageVector = Icons.Filled.Download
    val file: ImageVector = Icons.AutoMirrored.Filled.InsertDriveFile
    val gone: ImageVector = Icons.Filled.Block
    val menu: ImageVector = Icons.Filled.Menu
    val muted: ImageVector = Icons.Filled.NotificationsOff
    val pin: ImageVector = Icons.Filled.PushPin
}
