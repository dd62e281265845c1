package com.pelradex.rec

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сообщение live-транскрипции. Обязателен только type; остальные поля
 * могут не приходить (например, у сообщений об ошибке) — поля опциональны.
 */
@Serializable
data class LiveMessage(
    val type: String,
    val id: String? = null,
    val text: String? = null,
    @SerialName("start_ms") val startMs: Long = 0,
    @SerialName("end_ms") val endMs: Long = 0,
    val final: Boolean = false,
    val code: String? = null,
)
