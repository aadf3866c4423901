/*
 * Supplies the building blocks of a profile screen: a header with avatar, section gaps, read-only
 * and action rows, a tab row with per-tab empty messages, member rows and a search box. Each reads
 * its colours from LocalTg.current, so they follow whatever palette is provided around them. Row
 * content comes from the caller through parameters and composable slots, nothing here remembers
 * state, and clicks go straight back through callbacks. It also defines hasPreview, the rule
 * MediaViews uses to decide whether an attachment is drawn as a picture.
 */
package mess.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mess.shared.FileDto
import mess.shared.MemberRole

/** A file with a server preview (image or video thumbnail) is shown as a picture. */
val FileDto.hasPreview: Boolean get() = thumbnailId != null

/** A plain profile list with no tabs. */
@Composable
fun ProfileBody(content: LazyListScope.() -> Unit) = LazyColumn(Modifier.fillMaxSize(), content = content)

/** Avatar, title and subtitle at the top of a profile; the subtitle is accent-coloured when [online]. */
@Composable
fun ProfileHeader(title: String, subtitle: String, online: Boolean, muted: Boolean, avatar: @Composable () -> Unit) {
    val tg = LocalTg.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The avatar slot comes first, then a 10.dp gap before the title.
        avatar()
        Spacer(Modifier.height(10.dp))
        // When muted, an emoji is appended to the title itself rather than shown as a separate
        // icon.
        Text(
            if (muted) "$title 🔇" else title,
            color = tg.panelText,
            style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
        )
        // An online subject's status gets the accent colour so it stands out; otherwise it uses
        // the secondary text colour.
        Text(subtitle, color = if (online) tg.accent else tg.secondaryText, style = TextStyle(fontSize = 13.sp))
    }
}

/** A round avatar of [size]; clickable when [onClick] is given. */
@Composable
fun BigAvatar(name: String, seed: Long, image: ImageBitmap?, size: Dp, onClick: (() -> Unit)? = null) {
    // The clickable modifier is added only when onClick is given, so a plain avatar gets no click
    // handling or ripple.
    Avatar(name, seed, size, image = image, modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
}

/** The band between two profile sections. */
@Composable
fun ProfileGap() {
    // A full-width 8.dp strip in the divider colour.
    Box(Modifier.fillMaxWidth().height(8.dp).background(LocalTg.current.divider))
}

/** A read-only row: [value] over its [label]. */
@Composable
fun InfoItem(value: String, label: String, icon: ImageVector) {
    val tg = LocalTg.current
    // The icon sits on the left, and the value is stacked over the label to its right in a dimmer,
    // smaller style.
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        TgIcon(icon, tg.secondaryText, 22.dp)
        Column(Modifier.padding(start = 20.dp)) {
            Text(value, color = tg.panelText, style = TextStyle(fontSize = 15.sp))
            Text(label, color = tg.secondaryText, style = TextStyle(fontSize = 12.sp))
        }
    }
}

/** A clickable row with an icon and a text in [color]. */
@Composable
fun ActionItem(icon: ImageVector, text: String, color: Color = LocalTg.current.accent, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area responds to clicks too, not only the icon
    // and text.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TgIcon(icon, color, 22.dp)
        Text(text, Modifier.padding(start = 20.dp), color = color, style = TextStyle(fontSize = 15.sp))
    }
}

/** The tab row of a profile. */
@Composable
fun ProfileTabs(tabs: List<ProfileTab>, selected: ProfileTab, onSelect: (ProfileTab) -> Unit) {
    // indexOf returns -1 when selected is not among tabs. coerceAtLeast(0) then places the
    // indicator on the first tab instead of passing a negative index.
    SecondaryTabRow(selectedTabIndex = tabs.indexOf(selected).coerceAtLeast(0)) {
        // Each tab decides whether it is selected by equality with selected and reports itself
        // through onSelect; the row keeps no selection of its own.
        tabs.forEach { t ->
            Tab(selected = t == selected, onClick = { onSelect(t) }, text = { Text(t.label) })
        }
    }
}

/** What an empty tab says. */
@Composable
fun EmptyTab(tab: ProfileTab) {
    // Each ProfileTab value gets its own "nothing yet" text: members, media, files and links.
    Text(
        when (tab) {
            ProfileTab.MEMBERS -> "Участников нет"
            ProfileTab.MEDIA -> "Фото и видео пока нет"
            ProfileTab.FILES -> "Файлов пока нет"
            ProfileTab.LINKS -> "Ссылок пока нет"
        },
        Modifier.fillMaxWidth().padding(24.dp),
        color = LocalTg.current.secondaryText,
    )
}

/** One member row: [label] (the avatar), name, status and role; [menuContent] sits at the end. */
@Composable
fun MemberItem(
    title: String,
    subtitle: String,
    online: Boolean,
    role: MemberRole,
    label: @Composable () -> Unit,
    actions: () -> Unit,
    menuContent: @Composable () -> Unit,
) {
    val tg = LocalTg.current
    // Clicking the row runs actions. The text column takes weight 1, which pushes the role label
    // and menu to the right end.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = actions).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        label()
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(title, color = tg.panelText, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = if (online) tg.accent else tg.secondaryText, style = TextStyle(fontSize = 13.sp))
        }
        // Only owners and admins get a role label; plain members show nothing.
        when (role) {
            MemberRole.OWNER -> Text("владелец", color = tg.secondaryText, style = TextStyle(fontSize = 12.sp))
            MemberRole.ADMIN -> Text("админ", color = tg.secondaryText, style = TextStyle(fontSize = 12.sp))
            MemberRole.MEMBER -> {}
        }
        // A fixed 4.dp gap keeps the menu clear of the role label.
        Spacer(Modifier.width(4.dp))
        menuContent()
    }
}

/** A one-line search box. */
@Composable
fun SearchField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // A single-line outlined field with the search word as its placeholder. The text is held by
    // the caller and updated through onValueChange.
    OutlinedTextField(
        value, onValueChange, modifier,
        placeholder = { Text("Поиск") },
        singleLine = true,
    )
}
