package com.pelradex.media

/**
 * Supplies the Android implementation for the shared createAudioPlayer factory.
 */
actual fun createAudioPlayer(): AudioPlayer = AndroidAudioPlayer()
