package buzz.flicka.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette: a dark background, red accent, light text. The code reads each colour under
// two spellings; the capitalised one holds the value and the lower-case one (ColorNames.kt, a file
// of its own, as both compile to getters of one JVM name) points at it.
val NetflixRed = Color(0xFFE50914)
val FlickaRed = Color(0xFFEC0E1F)
val ScaffoldBackground = Color(0xFF141414)
val FlickaDark = Color(0xFF0B0B0F)
val FlickaSurface = Color(0xFF1A1A1F)
val FlickaCard = Color(0xFF222228)
val FlickaCardDark = Color(0xFF16161B)
val FlickaCardBorder = Color(0xFF2E2E36)
val DividerDark = Color(0xFF26262C)
val FlickaGold = Color(0xFFF5C518)
val FlickaPurple = Color(0xFF8A2BE2)
val FlickaBlue = Color(0xFF0075FF)
val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFAAAAAA)
val TextTertiary = Color(0xFF808080)
