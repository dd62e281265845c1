package com.pelradex.api

import kotlinx.serialization.Serializable

// ---- shared error shape ----
@Serializable
data class ErrorBody(val error: ErrorDetail)
