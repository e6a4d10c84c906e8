/*
 * Draws a themed Compose text input as a vertical stack: an optional uppercase label, a bordered
 * row holding the text field and an optional trailing composable, and one message line below.
 * Palette and fonts come from theme composition locals. A non-null error drives both the border
 * colour and the message colour. The multiline flag changes minimum heights, padding, vertical
 * alignment and line settings together.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger

/**
 * Form field with optional mono label, optionally mono input, hint/error text, and an optional trailing slot.
 */
@Composable
fun SVField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    placeholder: String = "",
    mono: Boolean = false,
    isPassword: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardType: KeyboardType = KeyboardType.Text,
    error: String? = null,
    hint: String? = null,
    multiline: Boolean = false,
    rows: Int = 4,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // isPassword takes precedence, so a caller's visualTransformation is ignored whenever
    // isPassword is true.
    val vt = if (isPassword) PasswordVisualTransformation() else visualTransformation

    // The message line under the row shows error when it is non-null and falls back to hint
    // otherwise, so only one of them ever appears.
    Column(modifier = modifier) {
        if (label != null) {
            // The label is uppercased at render time, so callers pass it in its natural case.
            Text(
                text = label.uppercase(),
                color = palette.text3,
                fontFamily = fonts.mono,
                fontWeight = FontWeight.Medium,
                fontSize = 11.sp,
                letterSpacing = 0.4.sp,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        // Any non-null error, even an empty string, switches the border to SVDanger. Single-line
        // fields get no vertical padding and centre their content within the 44dp minimum height.
        // Multiline fields add 12dp of padding and align content to the top.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (multiline) 100.dp else 44.dp)
                .background(palette.inputBg, RoundedCornerShape(10.dp))
                .border(
                    1.dp,
                    if (error != null) SVDanger else palette.border,
                    RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 12.dp, vertical = if (multiline) 12.dp else 0.dp),
            verticalAlignment = if (multiline) Alignment.Top else Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text area all the width left after the trailing slot.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = if (multiline) 80.dp else 40.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // singleLine and minLines switch together. When multiline is false, rows is
                // ignored and the field stays one line. With multiline true and the default rows
                // of 4, the field is at least four lines tall.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    singleLine = !multiline,
                    minLines = if (multiline) rows else 1,
                    textStyle = TextStyle(
                        color = palette.text,
                        fontFamily = if (mono) fonts.mono else fonts.ui,
                        fontSize = 14.sp,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                    visualTransformation = vt,
                    cursorBrush = SolidColor(palette.text),
                    decorationBox = { inner ->
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            // The placeholder appears only while value is empty and placeholder is
                            // non-empty. It uses the same font family and size as the input text,
                            // so the two match.
                            Text(
                                text = placeholder,
                                color = palette.text3,
                                fontFamily = if (mono) fonts.mono else fonts.ui,
                                fontSize = 14.sp,
                            )
                        }
                        inner()
                    },
                )
            }
            // The trailing slot sits 8dp from the text area. The row's alignment centres it in
            // single-line mode and pins it to the top in multiline mode.
            if (trailing != null) {
                Box(modifier = Modifier.padding(start = 8.dp), contentAlignment = Alignment.TopStart) {
                    trailing()
                }
            }
        }
        (error ?: hint)?.let { txt ->
            Text(
                text = txt,
                color = if (error != null) SVDanger else palette.text3,
                fontFamily = fonts.mono,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
