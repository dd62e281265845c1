package com.pelradex.rec

/** Статус live-слоя. */
enum class LiveStatus { Off, Connecting, On, Reconnecting, Unavailable }
