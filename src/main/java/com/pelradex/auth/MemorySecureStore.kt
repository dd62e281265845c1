package com.pelradex.auth

/** A [SecureStore] held in memory only; nothing survives the process. */
class MemorySecureStore : SecureStore {
    private val values = java.util.concurrent.ConcurrentHashMap<String, String>()

    override fun get(key: String): String? = values[key]
    override fun put(key: String, value: String) { values[key] = value }
    override fun remove(key: String) { values.remove(key) }
}
