/*
 * Wraps Cognito user-pool sign-up, confirmation, sign-in, token refresh, password reset and token
 * revocation as suspend functions over a single JSON 1.1 POST endpoint. Each public method builds
 * a JSON body that carries the client id and passes it to call. call sends the request with an
 * X-Amz-Target header and returns the parsed object, or throws CognitoException with a type taken
 * from the error body or header and a message from koreanMessage for that type and action. signIn
 * and refresh then pass the result to tokens to pull out the session. No tokens or other per-user
 * state are kept here; only the injected HttpClient, client id, endpoint and parser are shared.
 */
package com.pelradex.auth

import com.pelradex.tr
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Cognito USER_PASSWORD_AUTH client over the AWS JSON 1.1 API using Ktor.
 * One POST endpoint + an `X-Amz-Target` header per action. No client secret is sent.
 */
class CognitoClient(
    private val http: HttpClient,
    private val clientId: String,
    region: String,
    private val endpoint: String = "https://cognito-idp.$region.amazonaws.com/",
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** SignUp; `destination` is where the confirmation code was sent, or null if none was reported. */
    suspend fun signUp(email: String, password: String): SignUpResult {
        // The email is sent both as Username and as the email user attribute.
        val out = call("SignUp", CognitoAction.SignUp, buildJsonObject {
            put("ClientId", clientId)
            put("Username", email)
            put("Password", password)
            putJsonArray("UserAttributes") {
                addJsonObject { put("Name", "email"); put("Value", email) }
            }
        })
        // If CodeDeliveryDetails is missing or is not an object, destination becomes null;
        // userConfirmed falls back to false when absent or not a boolean.
        val details = out["CodeDeliveryDetails"] as? JsonObject
        return SignUpResult(
            userConfirmed = (out["UserConfirmed"] as? JsonPrimitive)?.booleanOrNull ?: false,
            destination = (details?.get("Destination") as? JsonPrimitive)?.contentOrNull,
        )
    }

    suspend fun confirmSignUp(email: String, code: String) {
        // Success is signalled only by call not throwing, and the response body is discarded. A
        // NotAuthorizedException here maps to the already-verified message because the action is
        // Confirm.
        call("ConfirmSignUp", CognitoAction.Confirm, buildJsonObject {
            put("ClientId", clientId)
            put("Username", email)
            put("ConfirmationCode", code)
        })
    }

    /**
     * A UserNotFoundException here gets the no-account message, since only SignIn hides it behind
     * the incorrect-credentials text.
     */
    suspend fun resendCode(email: String) {
        call("ResendConfirmationCode", CognitoAction.Resend, buildJsonObject {
            put("ClientId", clientId)
            put("Username", email)
        })
    }

    suspend fun signIn(email: String, password: String): CognitoTokens {
        val out = call("InitiateAuth", CognitoAction.SignIn, buildJsonObject {
            // If Cognito answers with a challenge instead of tokens, tokens throws
            // ChallengeRequired.
            put("AuthFlow", "USER_PASSWORD_AUTH")
            put("ClientId", clientId)
            putJsonObject("AuthParameters") {
                put("USERNAME", email)
                put("PASSWORD", password)
            }
        })
        return tokens(out, CognitoAction.SignIn)
    }

    suspend fun refresh(refreshToken: String): CognitoTokens {
        val out = call("GetTokensFromRefreshToken", CognitoAction.Refresh, buildJsonObject {
            put("ClientId", clientId)
            put("RefreshToken", refreshToken)
        })
        // refreshToken is left null when this response carries no RefreshToken.
        return tokens(out, CognitoAction.Refresh)
    }

    suspend fun forgotPassword(email: String) {
        call("ForgotPassword", CognitoAction.Forgot, buildJsonObject {
            put("ClientId", clientId)
            put("Username", email)
        })
    }

    suspend fun confirmForgotPassword(email: String, code: String, newPassword: String) {
        call("ConfirmForgotPassword", CognitoAction.ResetPassword, buildJsonObject {
            put("ClientId", clientId)
            put("Username", email)
            put("ConfirmationCode", code)
            put("Password", newPassword)
        })
    }

    /**
     * The refresh token is sent as Token; a NotAuthorizedException maps to the session-expired
     * message because the action is Revoke.
     */
    suspend fun revoke(refreshToken: String) {
        call("RevokeToken", CognitoAction.Revoke, buildJsonObject {
            put("ClientId", clientId)
            put("Token", refreshToken)
        })
    }

    private fun tokens(out: JsonObject, action: CognitoAction): CognitoTokens {
        // ChallengeRequired has no case in koreanMessage, so its message is built inline here.
        val r = out["AuthenticationResult"] as? JsonObject
            // No tokens means Cognito answered with a challenge instead of a session.
            ?: throw CognitoException("ChallengeRequired", tr(
                "이 계정은 지금 앱에서 로그인할 수 없습니다. 잠시 뒤 다시 시도해 주세요.",
                "This account can't sign in from the app right now. Please try again later.",
            ))
        // Only AccessToken is required; IdToken and RefreshToken may be null.
        val accessToken = stringField(r, "AccessToken")
            ?: throw CognitoException("BadResponse", koreanMessage("BadResponse", action))
        // ExpiresIn falls back to 3600 seconds when missing or not an integer. For example, "abc"
        // gives 3600, while the string "1800" still parses to 1800.
        return CognitoTokens(
            accessToken = accessToken,
            idToken = stringField(r, "IdToken"),
            refreshToken = stringField(r, "RefreshToken"),
            expiresInSeconds = (r["ExpiresIn"] as? JsonPrimitive)?.longOrNull ?: 3600L,
        )
    }

    /**
     * Returns null when the key is absent, holds JSON null, or holds an object or array. A number
     * comes back as its text.
     */
    private fun stringField(r: JsonObject, k: String) = (r[k] as? JsonPrimitive)?.contentOrNull

    private suspend fun call(target: String, action: CognitoAction, body: JsonObject): JsonObject {
        // Any failure while sending the request is reported as a network error.
        val res = try {
            http.post(endpoint) {
                // For example, target "SignUp" becomes AWSCognitoIdentityProviderService.SignUp.
                header("X-Amz-Target", "AWSCognitoIdentityProviderService.$target")
                setBody(TextContent(body.toString(), AMZ_JSON))
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into a Network error.
            throw e
        } catch (e: Exception) {
            throw CognitoException("Network", koreanMessage("Network", action))
        }
        // runCatching turns a failed body read, malformed JSON or a non-object body into null
        // instead of throwing.
        val parsed = runCatching { json.parseToJsonElement(res.bodyAsText()).jsonObject }.getOrNull()
        // A success with an empty or unparseable body yields an empty object, which is enough for
        // the actions that return nothing. For signIn or refresh it leads to ChallengeRequired.
        if (res.status.isSuccess()) return parsed ?: JsonObject(emptyMap())
        // `__type` may be a fully-qualified `"...#NotAuthorizedException"`.
        val raw = parsed?.get("__type")?.jsonPrimitive?.contentOrNull
            ?: res.headers["x-amzn-ErrorType"] ?: "Unknown"
        // "x#NotAuthorizedException" becomes "NotAuthorizedException", and
        // "CodeMismatchException:extra" becomes "CodeMismatchException". When neither the body nor
        // the header names a type, "Unknown" falls through to the generic message.
        val type = raw.substringAfterLast('#').substringBefore(':')
        throw CognitoException(type, koreanMessage(type, action))
    }

    companion object {
        /** AWS JSON 1.1 media type sent as the request Content-Type. */
        val AMZ_JSON = ContentType("application", "x-amz-json-1.1")

        /** Cognito error `__type` → a Korean auth message (action-aware where it matters). */
        fun koreanMessage(type: String, action: CognitoAction): String = when (type) {
            "NotAuthorizedException" -> when (action) {
                // Here the rejected credential is the refresh token, so the user is sent back to
                // sign in.
                CognitoAction.Refresh, CognitoAction.Revoke ->
                    tr("로그인이 만료됐습니다. 다시 로그인해 주세요.", "Your session expired. Please sign in again.")
                // On confirmation, NotAuthorizedException gets the already-verified message. All
                // other actions, SignIn included, get the incorrect-credentials message.
                CognitoAction.Confirm ->
                    tr("이미 확인된 계정입니다. 로그인해 주세요.", "This account is already verified. Please sign in.")
                else -> tr("이메일이나 비밀번호가 맞지 않습니다.", "Incorrect email or password.")
            }
            "UserNotFoundException" ->
                if (action == CognitoAction.SignIn) tr("이메일이나 비밀번호가 맞지 않습니다.", "Incorrect email or password.")
                else tr("가입하지 않은 이메일입니다.", "No account with this email.")
            "UsernameExistsException", "AliasExistsException" ->
                tr("이미 가입한 이메일입니다. 로그인해 주세요.", "This email is already signed up. Please sign in.")
            "UserNotConfirmedException" ->
                tr(
                    "이메일 확인이 끝나지 않았습니다. 이메일로 받은 6자리 코드를 넣어 주세요.",
                    "Your email isn't verified yet. Enter the 6-digit code from your email.",
                )
            "CodeMismatchException" -> tr("코드가 맞지 않습니다. 다시 확인해 주세요.", "Incorrect code. Please check and try again.")
            "ExpiredCodeException" -> tr("코드가 만료됐습니다. 코드를 다시 받아 주세요.", "The code expired. Request a new one.")
            "InvalidPasswordException" -> tr("비밀번호는 8자 이상이어야 합니다.", "Password must be at least 8 characters.")
            "InvalidParameterException" -> tr("이메일 형식이 맞지 않습니다.", "That email doesn't look right.")
            "LimitExceededException", "TooManyRequestsException", "TooManyFailedAttemptsException" ->
                tr("너무 자주 시도했습니다. 잠시 뒤 다시 해 주세요.", "Too many attempts. Please try again later.")
            "CodeDeliveryFailureException" -> tr("코드를 보내지 못했습니다. 잠시 뒤 다시 시도해 주세요.", "Couldn't send the code. Please try again later.")
            "Network" -> tr("인터넷에 연결하지 못했습니다. 연결을 확인하고 다시 시도해 주세요.", "Couldn't connect to the internet. Check your connection and try again.")
            else -> tr("잠시 뒤 다시 시도해 주세요.", "Please try again in a moment.")
        }
    }
}
