/*
 * The building blocks the screens and sheets share: the top bar and its icon buttons, text fields,
 * hints and banners, buttons, pill tabs, the note row, a choice menu, and the bottom sheet with its
 * grouped rows. Each is a thin layer over Material 3 and the theme in Util.kt. Every clickable one
 * carries visible text or a content description, so it can be read out and found.
 */
package com.pelradex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelradex.api.Recording
import com.pelradex.tr

// ── Theme names ──────────

/** Colours and the body text style by role, read from the current Material theme. */
val Accent: Color @Composable get() = MaterialTheme.colorScheme.primary
val ColorFg: Color @Composable get() = MaterialTheme.colorScheme.onSurface
val ColorFgFaint: Color @Composable get() = MaterialTheme.colorScheme.outline
val SurfColor: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerLow
val TextSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val TypeBody: TextStyle @Composable get() = MaterialTheme.typography.bodyMedium

// ── Bars and buttons ──────────

/** The bar at the top of a screen: [left] at the start, an optional [title], [right] at the end. */
@Composable
fun TopBar(
    left: @Composable RowScope.() -> Unit = {},
    right: @Composable RowScope.() -> Unit = {},
    title: String? = null,
) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().heightIn(min = 56.dp).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        left()
        if (title != null) {
            Text(
                title, Modifier.weight(1f).padding(horizontal = 8.dp),
                style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        right()
    }
}

/** An icon button; [desc] is its content description. */
@Composable
fun IconBtn(ico: Ico, desc: String, enabled: Boolean = true, size: Dp = 44.dp, onClick: () -> Unit) {
    // IconButton dims LocalContentColor while disabled, and Icon draws in that colour.
    IconButton(onClick = onClick, modifier = Modifier.size(size), enabled = enabled) {
        Icon(ico, desc)
    }
}

/** A small rounded text button, for secondary actions inside content. */
@Composable
fun SmallButton(text: String, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}

/** The main action of a screen or sheet. While [busy] it shows a spinner and takes no taps. */
@Composable
fun BigButton(
    text: String,
    busy: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick, modifier = modifier.heightIn(min = 52.dp),
        enabled = enabled && !busy, shape = RoundedCornerShape(14.dp),
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A row of pill-shaped tabs; [active] is the selected index and [onSelect] gets the tapped one.
 * [small] makes the pills smaller, [fill] spreads them over the whole width.
 */
@Composable
fun PillTabs(
    items: List<String>,
    active: Int,
    small: Boolean = false,
    fill: Boolean = false,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    Row(
        (if (fill) modifier.fillMaxWidth() else modifier)
            .clip(CircleShape).background(cs.surfaceVariant).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEachIndexed { i, label ->
            val on = i == active
            Text(
                label,
                (if (fill) Modifier.weight(1f) else Modifier)
                    .clip(CircleShape)
                    .background(if (on) cs.background else Color.Transparent)
                    .selectable(selected = on, role = Role.Tab) { onSelect(i) }
                    .padding(horizontal = if (small) 10.dp else if (fill) 4.dp else 14.dp, vertical = if (small) 5.dp else 7.dp),
                color = if (on) cs.onSurface else cs.onSurfaceVariant,
                style = if (small) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center, maxLines = 1,
            )
        }
    }
}

// ── Text ──────────

/** Secondary explanatory text. */
@Composable
fun Hint(text: String, modifier: Modifier = Modifier, center: Boolean = false) {
    Text(
        text, modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        textAlign = if (center) TextAlign.Center else null,
    )
}

/** A full-width notice tinted with [color] (the caution colour by default). */
@Composable
fun Banner(text: String, color: Color = warnColor()) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = color,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A filled text field without an underline. [placeholder] shows while it is empty and is also its
 * content description. A field is one line unless [minLines] is above one or [singleLine] is false.
 * [onSubmit] runs on the keyboard's action key.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    icon: Ico? = null,
    secure: Boolean = false,
    minLines: Int = 1,
    singleLine: Boolean = minLines <= 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    imeAction: ImeAction = if (singleLine) ImeAction.Done else ImeAction.Default,
    keyboardType: KeyboardType = if (secure) KeyboardType.Password else KeyboardType.Text,
    focus: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
) {
    val cs = MaterialTheme.colorScheme
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth()
            .let { if (focus != null) it.focusRequester(focus) else it }
            .semantics { contentDescription = placeholder },
        placeholder = { Text(placeholder, color = cs.outline) },
        leadingIcon = icon?.let { ico -> { Icon(ico, null, 20.dp) } },
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { if (onSubmit != null) onSubmit() else defaultKeyboardAction(imeAction) }),
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines.coerceAtLeast(minLines),
        shape = RoundedCornerShape(14.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = cs.surfaceContainerLow, unfocusedContainerColor = cs.surfaceContainerLow,
            disabledContainerColor = cs.surfaceContainerLow,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/** An outlined text field whose [label] stays above the text once there is some. */
@Composable
fun AppTextField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = singleLine, minLines = minLines, maxLines = maxLines,
        shape = RoundedCornerShape(14.dp),
    )
}

/** The current choice's label; a tap opens the [options] (code to label) in a menu. */
@Composable
fun ChoiceText(value: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.DropdownList) { open = true }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                options.firstOrNull { it.first == value }?.second ?: value,
                style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(2.dp))
            Icon(Ico.Down, null, 16.dp)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (code, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onPick(code) })
            }
        }
    }
}

/** One note of a list: its title and a [sub] line. */
@Composable
fun NoteRow(r: Recording, sub: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            r.title?.takeIf { it.isNotBlank() } ?: tr("제목 없음", "Untitled"),
            style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (sub.isNotEmpty()) {
            Text(
                sub, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ── Bottom sheet ──────────

/**
 * A bottom sheet drawn over the screen it is called from (that screen's parent is a Box): a scrim
 * that closes it on a tap, then the sheet with an optional [title] and a close button. Back closes
 * it too. A [tall] sheet may take nearly the whole height.
 */
@Composable
fun NoteSheet(title: String?, onDismiss: () -> Unit, tall: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Composed after the screen's own handler, so back closes the sheet first.
    PlatformBackHandler(enabled = true, onBack = onDismiss)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val cap = maxHeight * (if (tall) 0.95f else 0.8f)
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f))
                .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
        )
        // A Surface takes the touches that land on it, so they never reach the scrim.
        Surface(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = cap),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = cs.background,
            shadowElevation = 8.dp,
        ) {
            Column(Modifier.navigationBarsPadding().imePadding().padding(bottom = 12.dp)) {
                Box(
                    Modifier.padding(top = 8.dp).align(Alignment.CenterHorizontally)
                        .size(36.dp, 4.dp).clip(CircleShape).background(cs.outlineVariant),
                )
                if (title != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        IconBtn(Ico.Close, tr("닫기", "Close"), onClick = onDismiss)
                    }
                }
                content()
            }
        }
    }
}

/** A rounded group of sheet rows. */
@Composable
fun SheetGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceContainerLow),
        content = content,
    )
}

/**
 * One tappable row of a sheet: an optional icon, the [label] with an optional [sub] line, and
 * optional [trailing] content. A [destructive] row is drawn in the error colour.
 */
@Composable
fun SheetRow(
    label: String,
    ico: Ico? = null,
    sub: String? = null,
    enabled: Boolean = true,
    destructive: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val fg = when { !enabled -> cs.outline; destructive -> cs.error; else -> cs.onSurface }
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (ico != null) {
            Icon(ico, null, 20.dp, fg)
            Spacer(Modifier.width(14.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(label, color = fg, style = MaterialTheme.typography.bodyLarge)
            if (sub != null) {
                Text(
                    sub, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        trailing?.invoke()
    }
}

/** A vertically scrolling column inside a sheet. */
@Composable
fun SheetScroll(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.verticalScroll(rememberScrollState()), content = content)
}
