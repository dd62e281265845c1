package com.pelradex.ui

import androidx.compose.ui.graphics.Color

/** Color tokens resolved from the palette. */
private class Tokens(val bg: Color, val surface: Color, val sunken: Color, val outline: Color, val text: Color, val textSecondary: Color, val textTertiary: Color, val accent: Color, val onAccent: Color, val danger: Color, val onDanger: Color, val caution: Color, val cautionSoft: Color)
