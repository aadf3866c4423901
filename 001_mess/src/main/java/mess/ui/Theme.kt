/*
 * Defines the day and night color sets, a composition local that defaults to the day set, two
 * seven-color palettes and a seeded picker over them. tgColorsForSystem picks the night or day set
 * from the system dark-theme setting.
 */
package mess.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Arguments to TgColors are positional, so TgNight must list its colors in the same order; the
 * final flag is false here and true there.
 */
val TgDay = TgColors(
    Color(0xFF3390EC),
    Brush.linearGradient(
        listOf(Color(0xFFD5E3B7), Color(0xFFB9D4A8), Color(0xFFDCDBA0), Color(0xFFA7C9A2))
    ),
    Color.White, Color(0xFFEFFDDE), Color(0xFF000000),
    Color(0xFFA1AAB3), Color(0xFF5FAE53), Color(0xFF4FAE4E),
    Color(0xFF168ACD), Color(0xFF3A8CCE), Color(0x66506A4E),
    Color.White, Color.White, Color(0xFF000000),
    Color(0xFF8A8A8E), Color(0xFFE7E7E7), Color(0xFF3390EC),
    Color(0xFFB8B8BD), Color(0xFF4DCD5E), Color(0xFF419FD9),
    Color(0xFF517DA2), Color.White, Color(0xFFD5E5F3),
    Color(0xFF3390EC), Color(0xFF78C67A), false
)

val TgNight = TgColors(
    Color(0xFF5EB5F7),
    Brush.linearGradient(listOf(Color(0xFF0E1621), Color(0xFF17212B), Color(0xFF0E1621))),
    Color(0xFF182533), Color(0xFF2B5278), Color(0xFFF5F5F5),
    Color(0xFF6D7F8F), Color(0xFF7DA8D3), Color(0xFF64B3F6),
    Color(0xFF71BAFA), Color(0xFF71BAFA), Color(0x66000000),
    Color.White, Color(0xFF17212B), Color(0xFFF5F5F5),
    Color(0xFF7F91A4), Color(0xFF0E1621), Color(0xFF4FA3E3),
    Color(0xFF3E546A), Color(0xFF4DCD5E), Color(0xFF2B5278),
    Color(0xFF212D3B), Color.White, Color(0xFF7F91A4),
    Color(0xFF4F9CD9), Color(0xFF4F8DC8), true
)

/**
 * Readers get TgDay unless a provider supplies another set; as a static local, changing the
 * provided value recomposes the provider's whole subtree.
 */
val LocalTg = staticCompositionLocalOf { TgDay }

/** Avatar palette for deterministic colors. */
val avatarPalette = listOf(
    Color(0xFFE17076), Color(0xFFFAA774), Color(0xFFA695E7), Color(0xFF7BC862),
    Color(0xFF6EC9CB), Color(0xFF65AADD), Color(0xFFEE7AAE)
)

/** Per-sender name color palette. */
val senderPalette = listOf(
    Color(0xFFDC5B5B), Color(0xFFE09A3B), Color(0xFF8B6FDB), Color(0xFF4FAD45),
    Color(0xFF3DA9AE), Color(0xFF3B8CCF), Color(0xFFD45796)
)

/** Deterministic color from a palette for the given seed; negative seeds wrap around. */
fun paletteColor(palette: List<Color>, seed: Long): Color {
    // Adding the size makes the remainder non-negative: seed -3 with size 7 gives -3 + 7 = 4, then
    // 4 % 7 = 4. An empty palette throws ArithmeticException.
    val i = (seed % palette.size + palette.size).toInt() % palette.size
    return palette[i]
}

/**
 * The system setting is read during composition, so a theme switch recomposes callers with the
 * other set.
 */
@Composable
fun tgColorsForSystem(): TgColors =
    if (isSystemInDarkTheme()) TgNight else TgDay
