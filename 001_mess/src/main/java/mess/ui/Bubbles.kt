/*
 * Compose building blocks for a chat view: a layout that fits a message's meta beside or below its
 * text, the meta row with time and delivery ticks, a service pill, a seed-colored avatar and an
 * online dot. Theme colors come from LocalTg. In TextWithMeta, the text slot's layout callback
 * fills a local variable that the measure policy reads right after measuring that slot, so the
 * text composable must report its layout while it is measured.
 */
package mess.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Width of a bubble's tail. */
val tailWidth = 6.dp

@Composable
/**
 * Lays the message meta out beneath the body, keeping it inline only when it
 * fits beside the body's last line, otherwise dropping to its own row.
 */
fun TextWithMeta(text: @Composable (onTextLayout: (TextLayoutResult) -> Unit) -> Unit, meta: @Composable () -> Unit, modifier: Modifier = Modifier, gap: Dp = 8.dp) {
    // Plain local, not Compose state: assigning it triggers no recomposition. It is set when the
    // text reports its layout during measurables[0].measure and read just after.
    var textLayout: TextLayoutResult? = null
    Layout(
        content = {
            text { textLayout = it }
            meta()
        },
        modifier = modifier,
        measurePolicy = object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                val textPlaceable = measurables[0].measure(constraints)
                // Zeroing the minimums lets the meta keep its natural size even when the parent
                // forces a minimum width or height.
                val metaPlaceable = measurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0))
                val gapPx = gap.roundToPx()
                // With no reported layout, the full text width stands in for the last line, so
                // inline placement then needs the whole text plus gap plus meta to fit.
                val lastLineRight = textLayout?.let { it.getLineRight(it.lineCount - 1).toInt() } ?: textPlaceable.width
                // Example: maxWidth 300, lastLineRight 200, gapPx 16, meta 60 gives 276 ≤ 300, so
                // it stays inline. With lastLineRight 250 the sum is 326, so the meta drops to its
                // own row.
                val fitsInline = lastLineRight + gapPx + metaPlaceable.width <= constraints.maxWidth
                val width = if (fitsInline) {
                    maxOf(textPlaceable.width, lastLineRight + gapPx + metaPlaceable.width)
                } else {
                    maxOf(textPlaceable.width, metaPlaceable.width)
                }
                // Inline keeps one row's height. Otherwise the meta's height is stacked under the
                // text.
                val height = if (fitsInline) {
                    maxOf(textPlaceable.height, metaPlaceable.height)
                } else {
                    textPlaceable.height + metaPlaceable.height
                }
                return layout(width, height) {
                    textPlaceable.place(0, 0)
                    // In both cases the meta sits at the bottom-right corner. Inline, it shares
                    // the band of the text's last line.
                    metaPlaceable.place(width - metaPlaceable.width, height - metaPlaceable.height)
                }
            }
        },
    )
}

@Composable
fun MessageMeta(time: String, edited: Boolean, ticks: Ticks?, color: Color, ticksColor: Color) {
    // The prefix is added only for edited messages and goes before the time.
    val label = buildString {
        if (edited) append("изм. ")
        append(time)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = color,
            style = TextStyle(fontSize = 12.sp),
        )
        // Null ticks show the label alone. Only READ takes ticksColor. The clock for SENDING is
        // drawn smaller, at 12dp instead of 15dp.
        if (ticks != null) {
            val icon = when (ticks) {
                Ticks.READ -> TgIcons.doubleCheck
                Ticks.SENT -> TgIcons.check
                Ticks.SENDING -> TgIcons.clock
            }
            TgIcon(
                icon = icon,
                tint = if (ticks == Ticks.READ) ticksColor else color,
                size = if (ticks == Ticks.SENDING) 12.dp else 15.dp,
                modifier = Modifier.padding(start = 3.dp),
            )
        }
    }
}

@Composable
fun ServicePill(text: String, modifier: Modifier = Modifier) {
    val tg = LocalTg.current
    // Clip runs before background and padding, so the fill follows the 12dp rounded shape and the
    // text is inset inside it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(tg.servicePill)
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Text(
            text = text,
            color = tg.servicePillText,
            style = TextStyle(fontSize = 13.sp),
        )
    }
}

/** Avatar: a seed-colored circle showing a photo, a label or initials. */
@Composable
fun Avatar(name: String, seed: Long, size: Dp, image: ImageBitmap? = null, label: String? = null, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(paletteColor(avatarPalette, seed)),
        contentAlignment = Alignment.Center,
    ) {
        // Crop scales the photo to fill the box, and the circular clip trims the overflow.
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // A given label wins. Otherwise the first letters of up to two space-separated words
            // are used: "  ann lee  " gives "AL", "ann" gives "A", a blank name gives "?".
            val s = label ?: name.trim().split(' ').filter { it.isNotEmpty() }.take(2)
                .joinToString("") { it.first().toString().uppercase() }.ifEmpty { "?" }
            // The font scales with the avatar: a 48dp avatar gets 19.2sp text.
            Text(text = s, color = Color.White, style = TextStyle(fontSize = (size.value * 0.4f).sp))
        }
    }
}

/** "Online" dot, ringed with the panel color. */
@Composable
fun OnlineDot(size: Dp = 12.dp, modifier: Modifier = Modifier) {
    val tg = LocalTg.current
    // The 2dp padding leaves a panel-colored ring around the inner dot. At 12dp the green center
    // is 8dp across.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(tg.panel)
            .padding(2.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(tg.onlineDot),
        )
    }
}
