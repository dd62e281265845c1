/*
 * Builds the Ktor HTTP client with NotesJson for content negotiation, WebSocket pings and
 * timeouts. A caller-supplied engine is used when given, otherwise Ktor's default engine.
 */
package com.pelradex.api

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// Lenient JSON: unknown keys are skipped, nulls are not written out, defaults are encoded.
val NotesJson = Json {
  ignoreUnknownKeys = true
  explicitNulls = false
  encodeDefaults = true
}

// Keeps these JSON element imports referenced.
@Suppress("unused")
private val keepImports = listOf<Any>(JsonNull, JsonPrimitive(0))

fun createHttpClient(engine: HttpClientEngine? = null): HttpClient {
  // One config lambda serves both constructor branches so they install the same plugins; with
  // expectSuccess false, non-2xx responses return normally instead of throwing.
  val config: HttpClientConfig<*>.() -> Unit = {
    expectSuccess = false
    install(ContentNegotiation) {
      json(NotesJson)
    }
    install(WebSockets) {
      pingIntervalMillis = 15_000
    }
    install(HttpTimeout) {
      connectTimeoutMillis = 15_000
      // A whole request may take up to 120 seconds, while the socket may stay idle for at most 60.
      requestTimeoutMillis = 120_000
      socketTimeoutMillis = 60_000
    }
  }
  return if (engine != null) HttpClient(engine, config) else HttpClient(config)
}
