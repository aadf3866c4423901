package mess.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Message bubble outline: a rounded body inset by TailWidth on the sender side, with an optional
// curved tail at the sender-side bottom corner that reaches out to the full width.
class BubbleShape(
    private val outgoing: Boolean,
    private val tail: Boolean,
    private val joinedAbove: Boolean,
    private val joinedBelow: Boolean,
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val r = with(density) { 16.dp.toPx() }
        val small = with(density) { 5.dp.toPx() }
        val taper = with(density) { tailWidth.toPx() }
        val tailLen = with(density) { 12.dp.toPx() }

        // Sender-side (tail) corner = small; joined corners = small; lone = large.
        val topSender = if (joinedAbove) small else r
        val bottomSender = if (joinedBelow || tail) small else r

        // The body is inset by the tail width on the sender side only, leaving room for the tail
        // to reach the outer edge.
        val left = if (outgoing) 0f else taper
        val right = if (outgoing) size.width - taper else size.width

        val body = if (outgoing) {
            RoundRect(
                left, 0f, right, size.height,
                topLeftCornerRadius = CornerRadius(r),
                topRightCornerRadius = CornerRadius(topSender),
                bottomRightCornerRadius = CornerRadius(if (tail) 0f else bottomSender),
                bottomLeftCornerRadius = CornerRadius(r),
            )
        } else {
            RoundRect(
                left, 0f, right, size.height,
                topLeftCornerRadius = CornerRadius(topSender),
                topRightCornerRadius = CornerRadius(r),
                bottomRightCornerRadius = CornerRadius(r),
                bottomLeftCornerRadius = CornerRadius(if (tail) 0f else bottomSender),
            )
        }

        val path = Path().apply { addRoundRect(body) }
        if (tail) {
            val h = size.height
            // The tail rises from the square bottom corner and curves out to the outer edge.
            val d = Path().apply {
                if (outgoing) {
                    moveTo(right, h - tailLen)
                    // The control point sits only 15% of the taper past the body and 1 px above
                    // the bottom, so the curve hugs the body, then flares out to a tip at the full
                    // width on the bottom edge.
                    quadraticTo(right + taper * 0.15f, h - 1f, size.width, h)
                    lineTo(right, h)
                    close()
                } else {
                    moveTo(left, h - tailLen)
                    quadraticTo(left - taper * 0.15f, h - 1f, 0f, h)
                    lineTo(left, h)
                    close()
                }
            }
            path.addPath(d)
        }
        // A generic path is needed because the tail makes the outline more than a single rounded
        // rectangle.
        return Outline.Generic(path)
    }
}
