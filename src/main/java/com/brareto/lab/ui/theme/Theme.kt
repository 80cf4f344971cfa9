/*
 * Builds the app's Material 3 look from a fixed colour palette. The palette feeds a light colour
 * scheme and a three-stop header gradient, and custom typography and rounded shapes sit alongside
 * them. BraretoLabTheme hands all of these to MaterialTheme, so composables inside it read them
 * through MaterialTheme. It always applies the light scheme, whatever the system dark setting.
 */
package com.brareto.lab.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ===== Palette ===== */
val BraretoTealDark = Color(0xFF063D38) // hero ramp start
/**
 * Also the scheme's primary colour, so primary-tinted components share the gradient's middle stop.
 */
val BraretoTeal = Color(0xFF0B5D56)     // primary ramp middle
/**
 * Used only as the gradient's last stop; the colour scheme does not reference it.
 */
val BraretoTealMid = Color(0xFF0F766E)  // hero ramp end
/**
 * Mapped to primaryContainer, with BraretoTealDark as the content colour on top of it.
 */
val BraretoTealLight = Color(0xFFE6F5F2)
/**
 * Serves as onBackground, onSurface and onSecondaryContainer, so most default text colour resolves
 * to it.
 */
val BraretoNavy = Color(0xFF0F172A)     // main text
val BraretoSlate = Color(0xFF334155)
val BraretoMuted = Color(0xFF64748B)
val BraretoBlue = Color(0xFF1D4ED8)
val BraretoBlueSoft = Color(0xFFEFF6FF)
val BraretoEmerald = Color(0xFF059669)
val BraretoEmeraldSoft = Color(0xFFECFDF5)
/**
 * The Amber and Purple pairs, like Slate, are not mapped into the colour scheme and take effect
 * only where referenced directly.
 */
val BraretoAmber = Color(0xFFD97706)
val BraretoAmberSoft = Color(0xFFFFFBEB)
val BraretoRed = Color(0xFFDC2626)
val BraretoRedSoft = Color(0xFFFEF2F2)
val BraretoPurple = Color(0xFF6D28D9)
val BraretoPurpleSoft = Color(0xFFF5F3FF)
val BraretoBg = Color(0xFFF2F5F5)
val BraretoSurface = Color(0xFFFFFFFF)
val BraretoSurfaceSubtle = Color(0xFFF8FAFA)
val BraretoBorder = Color(0xFFE2E8F0)

/** The header's signature gradient (hero). */
val BraretoHeroGradient: Brush = Brush.linearGradient(
    listOf(BraretoTealDark, BraretoTeal, BraretoTealMid)
)

/**
 * Roles left out here, such as onTertiary and onError, keep lightColorScheme's defaults.
 * surfaceVariant and outlineVariant use inline colours outside the palette.
 */
private val LightColors = lightColorScheme(
    primary = BraretoTeal,
    onPrimary = Color.White,
    primaryContainer = BraretoTealLight,
    onPrimaryContainer = BraretoTealDark,
    secondary = BraretoBlue,
    onSecondary = Color.White,
    secondaryContainer = BraretoBlueSoft,
    onSecondaryContainer = BraretoNavy,
    tertiary = BraretoEmerald,
    background = BraretoBg,
    onBackground = BraretoNavy,
    surface = BraretoSurface,
    onSurface = BraretoNavy,
    surfaceVariant = Color(0xFFEEF2F4),
    onSurfaceVariant = BraretoMuted,
    error = BraretoRed,
    errorContainer = BraretoRedSoft,
    outline = BraretoBorder,
    outlineVariant = Color(0xFFEBF0F2)
)

/** Typography — strong weights in headings. */
private val BraretoTypography = Typography(
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp, letterSpacing = (-0.3).sp, lineHeight = 30.sp),
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 19.sp, letterSpacing = (-0.2).sp, lineHeight = 25.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 17.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 16.sp)
)

/** Shapes — rounded corners. */
private val BraretoShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp)
)

@Composable
fun BraretoLabTheme(content: @Composable () -> Unit) {
    // Typography styles and shape sizes not set above, such as displayLarge or extraLarge, fall
    // back to Material 3 defaults.
    MaterialTheme(
        colorScheme = LightColors,
        shapes = BraretoShapes,
        typography = BraretoTypography,
        content = content
    )
}
