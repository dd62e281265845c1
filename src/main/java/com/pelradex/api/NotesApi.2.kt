package com.pelradex.api

import com.pelradex.auth.AuthConfig
import com.pelradex.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

class NotesApi(
    private val http: HttpClient,
    /** 설정된 서버 베이스 URL 을 항상 읽는다(서버를 나중에 바꿔도 즉시 반영). */
    private val baseUrl: () -> String,
) {
    /** 인증 없이 보내는 auth 설정 호출. 로그인 전에도 쓸 수 있다. */
    suspend fun authConfig(): AuthConfig {
        val res = http.request(baseUrl().trimEnd('/') + "/v1/auth/config") {
            method = HttpMethod.Get
            timeout { requestTimeoutMillis = 15_000 }
        }
        if (res.status == HttpStatusCode.NotFound) {
            // 서버가 이 엔드포인트를 모르면(404) dev 로 대체한다.
            return AuthConfig("dev")
        }
        check(res)
        return res.body()
    }

    // --- 내부: 응답 검사 ---

    private suspend fun check(res: HttpResponse) {
        if (res.status.isSuccess()) return
        val text = runCatching { res.bodyAsText() }.getOrDefault("")
        val err = runCatching { notesJson.decodeFromString<ErrorBody>(text).error }.getOrNull()
        throw ApiException(
            status = res.status.value,
            code = err?.code ?: "http_${res.status.value}",
            message = err?.message?.takeIf { it.isNotBlank() }
                ?: tr("서버가 요청을 받지 못했습니다(${res.status.value}).", "The server couldn't take the request (${res.status.value})."),
            missing = err?.missing.orEmpty(),
        )
    }

    // --- me ---

    suspend fun me(): Me {
        val res = authed(baseUrl().trimEnd('/')) {
            method = HttpMethod.Get
        }
        check(res)
        return res.body()
    }
}
