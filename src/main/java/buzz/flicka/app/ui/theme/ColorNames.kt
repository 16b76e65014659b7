/*
 * Exposes the palette under lower-case names, each pointing at its capitalised value. It also adds
 * role names such as navBarActive, which reuse the same colours.
 */
package buzz.flicka.app.ui.theme

import androidx.compose.ui.graphics.Color

// The lower-case spellings of the palette in Color.kt, and the colours read only under one.
val netflixRed = NetflixRed
val flickaRed = FlickaRed
val scaffoldBackground = ScaffoldBackground
val flickaDark = FlickaDark
val flickaSurface = FlickaSurface
val flickaCard = FlickaCard
val flickaCardBorder = FlickaCardBorder
val dividerDark = DividerDark
val flickaGold = FlickaGold
val flickaPurple = FlickaPurple
val flickaBlue = FlickaBlue
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textTertiary = TextTertiary

/**
 * These two colours are defined only here and have no capitalised twin.
 */
val flickaGreen = Color(0xFF46D369)
val flickaAmber = Color(0xFFFFB300)
/**
 * Role aliases: each points at a palette colour, so changing that colour also changes every role
 * that uses it.
 */
val goldAccent = FlickaGold
val borderSubtle = FlickaCardBorder
val navBarActive = NetflixRed
val navBarBackground = FlickaDark
val drawerBackground = FlickaDark
val appBarBackground = ScaffoldBackground
