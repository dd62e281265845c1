package com.pelradex.auth

/** Where this device keeps sign-in secrets: string values by key. */
interface SecureStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
