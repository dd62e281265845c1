/*
 * Compose helpers that forward the system back action and keep the screen awake.
 */
package com.pelradex.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/**
 * Hardware / system back gesture or button.
 */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}

/**
 * Keep the screen awake while [on]. Sets `keepScreenOn` on the current
 * view and clears it again when the effect leaves the composition.
 */
@Composable
fun KeepScreenOn(on: Boolean) {
    val view = LocalView.current
    // Keying on view and on means a change disposes the old effect first, clearing the flag before
    // the new value is applied.
    DisposableEffect(view, on) {
        view.keepScreenOn = on
        onDispose { view.keepScreenOn = false }
    }
}
