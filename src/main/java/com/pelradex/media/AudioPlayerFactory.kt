package com.pelradex.media

/**
 * Supplies the Android implementation for the shared createAudioPlayer factory.
 */
fun createAudioPlayer(): AudioPlayer = AndroidAudioPlayer()
