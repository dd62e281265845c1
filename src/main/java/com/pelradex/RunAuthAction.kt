/*
 * Runs an auth call with the email, turns Cognito errors into auth-screen messages, and always
 * clears busy when it ends.
 */
package com.pelradex

import com.pelradex.auth.CognitoException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AppController.runAuthAction(block: suspend (String) -> Unit, email: String) {
    try { block(email) } catch (x: CognitoException) {
        // 아직 인증되지 않은 계정 — 코드를 다시 보내고 확인 화면으로.
        if (x.type == "UserNotConfirmedException") {
            authUi.update { it.copy(step = AuthStep.Confirm, error = null,
                info = tr("이메일로 받은 6자리 코드를 넣어 주세요.",
                          "Enter the 6-digit code from your email.")) }
            // A failed resend is ignored, so the Confirm step still shows.
            runCatching { auth.resendCode(email) }
        } else authUi.update { it.copy(error = x.message) }
    } catch (x: CancellationException) { throw x
    } catch (x: Exception) { authUi.update { it.copy(error = tr("잠시 뒤 다시 시도해 주세요.", "Please try again in a moment.")) } }
    finally { authUi.update { it.copy(busy = false) } }
}
