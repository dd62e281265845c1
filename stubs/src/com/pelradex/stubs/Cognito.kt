/*
 * The sign-in half of the stand-in: the Cognito user-pool actions the app's CognitoClient sends
 * (AWS JSON 1.1, one POST with an X-Amz-Target header each), kept in memory. Checks are real:
 * unknown client id, e-mail form, password length, unconfirmed accounts, wrong passwords, code
 * match and age, revoked refresh tokens. Codes are "mailed" by logging them; access tokens expire
 * after [accessSeconds] and are renewed with the refresh token.
 */
package com.pelradex.stubs

import java.security.SecureRandom
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A Cognito error: [type] goes out as `__type`. */
class CognitoFailure(val type: String, message: String) : Exception(message)

class CognitoStandIn(
    private val clientIds: Set<String>,
    private val now: () -> Long,
    private val log: (String) -> Unit,
) {
    /** Lifetime of an access token, in seconds. */
    @Volatile var accessSeconds = 600L

    private class User(val email: String, val sub: String, var password: String) {
        var confirmed = false
        var code: String? = null        // sign-up confirmation code
        var codeAt = 0L
        var resetCode: String? = null   // forgot-password code
        var resetAt = 0L
    }

    private class Access(val sub: String, val refresh: String, val expiresAt: Long)

    private val users = HashMap<String, User>()            // by lower-case e-mail
    private val access = HashMap<String, Access>()         // access token → who, until when
    private val refresh = HashMap<String, String>()        // refresh token → sub
    private val mailed = HashMap<String, String>()         // e-mail → last code sent
    private val random = SecureRandom()

    @Synchronized fun lastCode(email: String): String? = mailed[key(email)]

    /** The account behind a live access token, or null (unknown, revoked or expired). */
    @Synchronized fun subOf(accessToken: String): String? =
        access[accessToken]?.takeIf { it.expiresAt > now() }?.sub

    /** Makes every access token issued so far expired (the refresh tokens stay valid). */
    @Synchronized fun expireAccessTokens() {
        for ((k, v) in access.toList()) access[k] = Access(v.sub, v.refresh, now())
    }

    /** Revokes every session of [email], as a sign-out elsewhere or an admin would. */
    @Synchronized fun revokeSessions(email: String) {
        val sub = users[key(email)]?.sub ?: return
        refresh.entries.removeIf { it.value == sub }
        access.entries.removeIf { it.value.sub == sub }
    }

    @Synchronized fun handle(action: String, body: JsonObject): JsonObject {
        val clientId = str(body, "ClientId")
        if (clientId == null || clientId !in clientIds)
            throw CognitoFailure("ResourceNotFoundException", "User pool client $clientId does not exist.")
        return when (action) {
            "SignUp" -> signUp(body)
            "ConfirmSignUp" -> confirmSignUp(body)
            "ResendConfirmationCode" -> resend(body)
            "InitiateAuth" -> initiateAuth(body)
            "GetTokensFromRefreshToken" -> fromRefresh(body)
            "ForgotPassword" -> forgot(body)
            "ConfirmForgotPassword" -> confirmForgot(body)
            "RevokeToken" -> revoke(body)
            else -> throw CognitoFailure("UnknownOperationException", "Unknown action $action.")
        }
    }

    private fun signUp(body: JsonObject): JsonObject {
        val email = validEmail(str(body, "Username"))
        val password = str(body, "Password").orEmpty()
        checkPassword(password)
        if (users.containsKey(key(email)))
            throw CognitoFailure("UsernameExistsException", "An account with the given email already exists.")
        // The sub is "sub-" plus random hex, while Cognito gives each user a UUID as its sub.
        val u = User(email, "sub-" + hex(8), password)
        users[key(email)] = u
        sendCode(u, reset = false)
        return buildJsonObject {
            put("UserConfirmed", false)
            put("UserSub", u.sub)
            putJsonObject("CodeDeliveryDetails") { delivery(u) }
        }
    }

    private fun confirmSignUp(body: JsonObject): JsonObject {
        val u = user(str(body, "Username"))
        if (u.confirmed) throw CognitoFailure("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED")
        checkCode(u.code, u.codeAt, str(body, "ConfirmationCode"))
        u.confirmed = true
        u.code = null
        return JsonObject(emptyMap())
    }

    private fun resend(body: JsonObject): JsonObject {
        val u = user(str(body, "Username"))
        if (u.confirmed) throw CognitoFailure("InvalidParameterException", "User is already confirmed.")
        sendCode(u, reset = false)
        return buildJsonObject { putJsonObject("CodeDeliveryDetails") { delivery(u) } }
    }

    private fun initiateAuth(body: JsonObject): JsonObject {
        // Only USER_PASSWORD_AUTH is accepted here. Cognito's InitiateAuth also takes other flows,
        // such as USER_SRP_AUTH and REFRESH_TOKEN_AUTH, which this stub rejects with
        // InvalidParameterException.
        if (str(body, "AuthFlow") != "USER_PASSWORD_AUTH")
            throw CognitoFailure("InvalidParameterException", "Unsupported auth flow.")
        val params = body["AuthParameters"] as? JsonObject
            ?: throw CognitoFailure("InvalidParameterException", "Missing AuthParameters.")
        val u = user(str(params, "USERNAME"))
        // Wrong passwords can be retried without limit here, whereas Cognito throttles and
        // temporarily locks sign-in after repeated failed attempts.
        if (u.password != str(params, "PASSWORD")) throw CognitoFailure("NotAuthorizedException", "Incorrect username or password.")
        if (!u.confirmed) throw CognitoFailure("UserNotConfirmedException", "User is not confirmed.")
        val r = "stub-rt-" + hex(24)
        refresh[r] = u.sub
        return result(u.sub, r, withRefresh = true)
    }

    private fun fromRefresh(body: JsonObject): JsonObject {
        val r = str(body, "RefreshToken").orEmpty()
        val sub = refresh[r] ?: throw CognitoFailure("NotAuthorizedException", "Invalid Refresh Token.")
        // The refresh token does not rotate, as in a pool without rotation.
        return result(sub, r, withRefresh = false)
    }

    private fun forgot(body: JsonObject): JsonObject {
        val u = user(str(body, "Username"))
        sendCode(u, reset = true)
        return buildJsonObject { putJsonObject("CodeDeliveryDetails") { delivery(u) } }
    }

    private fun confirmForgot(body: JsonObject): JsonObject {
        val u = user(str(body, "Username"))
        checkCode(u.resetCode, u.resetAt, str(body, "ConfirmationCode"))
        val password = str(body, "Password").orEmpty()
        checkPassword(password)
        u.password = password
        u.resetCode = null
        // The code came through the mailbox, so the address is proven.
        u.confirmed = true
        return JsonObject(emptyMap())
    }

    private fun revoke(body: JsonObject): JsonObject {
        val r = str(body, "Token").orEmpty()
        if (refresh.remove(r) == null) throw CognitoFailure("NotAuthorizedException", "Invalid token.")
        access.entries.removeIf { it.value.refresh == r }
        return JsonObject(emptyMap())
    }

    private fun result(sub: String, refreshToken: String, withRefresh: Boolean): JsonObject {
        // Access and ID tokens are random strings looked up in this instance's memory, not the
        // signed JWTs Cognito issues, so nothing can decode or verify them on their own.
        val a = "stub-at-" + hex(24)
        access[a] = Access(sub, refreshToken, now() + accessSeconds * 1000)
        return buildJsonObject {
            putJsonObject("AuthenticationResult") {
                put("AccessToken", a)
                put("IdToken", "stub-id-" + hex(24))
                if (withRefresh) put("RefreshToken", refreshToken)
                put("ExpiresIn", accessSeconds)
                put("TokenType", "Bearer")
            }
        }
    }

    private fun sendCode(u: User, reset: Boolean) {
        val code = (random.nextInt(900_000) + 100_000).toString()
        if (reset) { u.resetCode = code; u.resetAt = now() } else { u.code = code; u.codeAt = now() }
        mailed[key(u.email)] = code
        log("[mail] to ${u.email}: ${if (reset) "password reset" else "confirmation"} code $code")
    }

    private fun checkCode(expected: String?, at: Long, given: String?) {
        if (expected == null || given?.trim() != expected) throw CognitoFailure("CodeMismatchException", "Invalid verification code provided, please try again.")
        // One 24-hour limit covers both kinds of code here. In Cognito, a sign-up confirmation
        // code lasts 24 hours, but a forgot-password code lasts only one hour.
        if (now() - at > CODE_MS) throw CognitoFailure("ExpiredCodeException", "Invalid code provided, please request a code again.")
    }

    private fun checkPassword(p: String) {
        // Only the length is checked here. A Cognito pool's password policy can also require
        // digits, symbols, and upper- and lower-case letters, and its default policy does.
        if (p.length < 8) throw CognitoFailure("InvalidPasswordException", "Password did not conform with policy: Password not long enough")
    }

    private fun validEmail(v: String?): String {
        val e = v?.trim().orEmpty()
        if (!EMAIL.matches(e)) throw CognitoFailure("InvalidParameterException", "Invalid email address format.")
        return e
    }

    private fun user(name: String?): User =
        users[key(name.orEmpty())] ?: throw CognitoFailure("UserNotFoundException", "User does not exist.")

    private fun kotlinx.serialization.json.JsonObjectBuilder.delivery(u: User) {
        put("Destination", u.email.take(1) + "***@" + u.email.substringAfter('@').take(1) + "***")
        put("DeliveryMedium", "EMAIL")
        put("AttributeName", "email")
    }

    private fun key(email: String) = email.trim().lowercase()
    private fun str(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val CODE_MS = 24 * 3600_000L
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}
