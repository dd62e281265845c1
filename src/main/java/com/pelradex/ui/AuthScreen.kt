/*
 * Shows the whole sign-in flow on one scrollable screen, and the controller's current `AuthStep`
 * picks the heading and the form. The text a user types lives in local Compose state. Buttons and
 * keyboard submit actions pass that text to `AppController` methods. The controller's `authUi`
 * state then sets the step, the busy flag and any error or info message. When the step changes,
 * the password and code are cleared. The email and the consent checkbox keep their values across
 * steps.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelradex.AppController
import com.pelradex.AuthStep
import com.pelradex.tr

/**
 * Reads `c.authUi` and sends every user action back to `c`. All authentication decisions are made
 * in the controller.
 */
@Composable
fun AuthScreen(c: AppController) {
    // `collectAsState` recomposes the screen on each new `authUi` value, so a step change from the
    // controller swaps the form here.
    val ui by c.authUi.collectAsState()
    // Not keyed, so the typed email persists when moving between steps, for example from SignIn to
    // Forgot. It starts from whatever `ui.email` holds at first composition.
    var email by remember { mutableStateOf(ui.email) }
    // Keyed on `ui.step`, so each step starts with an empty password. For example, after SignUp
    // moves to Confirm, the sign-up password is gone and never reaches ResetPassword.
    var password by remember(ui.step) { mutableStateOf("") }
    // Also keyed on `ui.step`, so Confirm and ResetPassword each start with an empty code box.
    var code by remember(ui.step) { mutableStateOf("") }
    // Not keyed on the step, so a ticked consent stays ticked if the user leaves SignUp and
    // returns while this composable remains composed.
    var agreed by remember { mutableStateOf(false) }
    // Prefill the email field once the controller knows the address.
    LaunchedEffect(ui.email) { if (email.isEmpty() && ui.email.isNotEmpty()) email = ui.email }

    Column(Modifier.fillMaxSize()) {
        TopBar({ IconBtn(Ico.Back, tr("뒤로", "Back"), onClick = c::back) })
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Used as an expression, so it must cover every `AuthStep`. A new step will not
            // compile until it gets a title and subtitle here.
            val (title, sub) = when (ui.step) {
                AuthStep.SignIn ->
                    tr("Notera에 로그인", "Sign in to Notera") to
                        tr("로그인하면 녹음이 서버로 올라가 문서가 되고, 다른 기기에서도 볼 수 있습니다.",
                            "Sign in to upload recordings, turn them into documents, and see them on other devices.")
                AuthStep.SignUp ->
                    tr("가입하기", "Sign up") to
                        tr("이메일과 비밀번호만 있으면 됩니다. 가입하면 이메일로 6자리 코드를 보냅니다.",
                            "All you need is an email and password. We'll email you a 6-digit code.")
                // Interpolates `ui.email`, the controller's address, not the local `email` field,
                // which may have been edited since.
                AuthStep.Confirm ->
                    tr("이메일 확인", "Verify email") to
                        tr("${ui.email}(으)로 받은 6자리 코드를 넣어 주세요.", "Enter the 6-digit code sent to ${ui.email}.")
                AuthStep.Forgot ->
                    tr("비밀번호 찾기", "Forgot password") to
                        tr("가입한 이메일로 6자리 코드를 보냅니다.", "We'll send a 6-digit code to your email.")
                AuthStep.ResetPassword ->
                    tr("새 비밀번호", "New password") to
                        tr("${ui.email}(으)로 받은 6자리 코드와 새 비밀번호를 넣어 주세요.",
                            "Enter the 6-digit code sent to ${ui.email} and a new password.")
            }
            Spacer(Modifier.height(8.dp))
            BrandRow(size = 28.dp)
            Spacer(Modifier.height(4.dp))
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))

            // Each branch builds only the fields its step needs and passes only those values to
            // the controller.
            when (ui.step) {
                AuthStep.SignIn -> run {
                    EmailField(email) { email = it }
                    Field(
                        password, { password = it }, tr("비밀번호", "Password"),
                        icon = Ico.Lock, secure = true,
                        onSubmit = { c.signIn(email, password) },
                    )
                    Notice(ui.error, ui.info)
                    // `busy` comes from the controller's state, so the button reflects a request
                    // that is still running.
                    BigButton(tr("로그인", "Sign in"), busy = ui.busy) { c.signIn(email, password) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        TextLink(tr("가입하기", "Sign up")) { c.authGo(AuthStep.SignUp) }
                        TextLink(tr("비밀번호를 잊었어요", "Forgot password?")) { c.authGo(AuthStep.Forgot) }
                    }
                    Spacer(Modifier.height(20.dp))
                    Hint(tr("로그인하지 않아도 녹음할 수 있습니다. 녹음은 이 기기에 남아 있다가 로그인하면 올라갑니다.",
                        "You can record without signing in. Recordings stay on this device and upload after you sign in."),
                        Modifier.fillMaxWidth(), true)
                    TextLink(tr("로그인 없이 녹음만 하기", "Just record without signing in"),
                        modifier = Modifier.align(Alignment.CenterHorizontally)) { c.skipLogin() }
                }
                AuthStep.SignUp -> run {
                    EmailField(email) { email = it }
                    Field(
                        password, { password = it }, tr("비밀번호(8자 이상)", "Password (8+ characters)"),
                        icon = Ico.Lock, secure = true,
                        onSubmit = { c.signUp(email, password, agreed) },
                    )
                    ConsentBox(agreed) { agreed = it }
                    Notice(ui.error, ui.info)
                    BigButton(tr("동의하고 가입하기", "Agree and sign up"), busy = ui.busy) {
                        c.signUp(email, password, agreed)
                    }
                    TextLink(tr("이미 가입했어요 · 로그인", "Already have an account · Sign in")) { c.authGo(AuthStep.SignIn) }
                }
                AuthStep.Confirm -> run {
                    // Only the code is sent. `confirmSignUp` receives no email from this screen.
                    CodeField(code) { code = it }
                    Notice(ui.error, ui.info)
                    BigButton(tr("확인", "Verify"), busy = ui.busy) { c.confirmSignUp(code) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // In Confirm, resending uses the controller's `resendCode`, unlike
                        // ResetPassword below.
                        TextLink(tr("코드 다시 받기", "Resend code")) { c.resendCode() }
                        TextLink(tr("로그인으로 돌아가기", "Back to sign in")) { c.authGo(AuthStep.SignIn) }
                    }
                }
                AuthStep.Forgot -> run {
                    EmailField(email) { email = it }
                    Notice(ui.error, ui.info)
                    BigButton(tr("코드 받기", "Get code"), busy = ui.busy) { c.forgotPassword(email) }
                    TextLink(tr("로그인으로 돌아가기", "Back to sign in")) { c.authGo(AuthStep.SignIn) }
                }
                AuthStep.ResetPassword -> run {
                    CodeField(code) { code = it }
                    Field(
                        password, { password = it }, tr("새 비밀번호(8자 이상)", "New password (8+ characters)"),
                        icon = Ico.Lock, secure = true,
                        onSubmit = { c.resetPassword(code, password) },
                    )
                    Notice(ui.error, ui.info)
                    BigButton(tr("비밀번호 바꾸고 로그인", "Change password and sign in"), busy = ui.busy) {
                        c.resetPassword(code, password)
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Resends by running `forgotPassword` again with `ui.email`, the address
                        // the controller stored, rather than the local field.
                        TextLink(tr("코드 다시 받기", "Resend code")) { c.forgotPassword(ui.email) }
                        TextLink(tr("로그인으로 돌아가기", "Back to sign in")) { c.authGo(AuthStep.SignIn) }
                    }
                }
            }
        }
    }
}

@Composable
private fun EmailField(value: String, onChange: (String) -> Unit) {
    Field(value, { onChange(it.trim()) }, tr("이메일", "Email"),
        icon = Ico.Mail, imeAction = ImeAction.Next, keyboardType = KeyboardType.Email)
}

@Composable
private fun CodeField(value: String, onChange: (String) -> Unit) {
    // Drops non-digits first, then keeps the first six. Pasting "12-34 567" gives "1234567" and
    // then "123456".
    Field(value, { v -> onChange(v.filter { it.isDigit() }.take(6)) }, tr("6자리 코드", "6-digit code"),
        icon = Ico.Lock, keyboardType = KeyboardType.NumberPassword)
}

@Composable
private fun Notice(error: String?, info: String?) {
    // Only one message shows at a time, and an error always wins. If both are null, nothing is
    // drawn.
    when {
        error != null -> Text(error, color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall)
        info != null -> Text(info, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun TextLink(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // `clip` comes before `clickable`, so the press ripple follows the rounded shape. The padding
    // comes after, so the touchable area includes it.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun ConsentBox(checked: Boolean, onChange: (Boolean) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `onCheckedChange = null` stops the Checkbox from handling clicks itself. Taps reach
            // the card's `toggleable` instead, and the box only shows the state.
            Checkbox(checked = checked, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            Text(tr("녹음 처리에 동의합니다(필수)", "I agree to recording processing (required)"), style = MaterialTheme.typography.titleSmall)
        }
        // These notes are plain text inside the toggleable card, so tapping them also toggles
        // consent.
        Hint(tr("녹음을 서버로 보내 글로 옮기고 문서로 정리합니다.",
            "Recordings are sent to the server, transcribed, and organized into documents."))
        Hint(tr("· 음성과 전사문은 국내(서울)에 보관합니다.",
            "· Audio and transcripts are stored in Korea (Seoul)."))
        Hint(tr("· 요약과 번역을 만들 때 전사문 글이 해외(미국)의 AI 서비스로 전달됩니다. 음성은 나가지 않습니다.",
            "· To make summaries and translations, transcript text is sent to an AI service abroad (US). Audio is not sent."))
        Hint(tr("· 녹음과 전사문은 AI 학습에 쓰이지 않습니다.",
            "· Recordings and transcripts are not used for AI training."))
    }
}
