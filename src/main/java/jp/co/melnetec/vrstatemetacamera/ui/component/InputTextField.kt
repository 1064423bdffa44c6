/*
 * Single-line text field built on BasicTextField with a transparent Material decoration that shows
 * only an underline, an optional placeholder and 5 dp padding. The caller owns the text: it passes
 * value and receives each edit through onValueChange. When hasError is set, the underline takes
 * the theme's error color; otherwise the underline is black.
 */
package jp.co.melnetec.vrstatemetacamera.ui.component

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun InputTextField(
    // 入力値
    value: String,
    // 入力値変更ハンドラ
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    options: KeyboardOptions = KeyboardOptions.Default,
    actions: KeyboardActions = KeyboardActions.Default,
    placeholder: @Composable (() -> Unit)? = null,
    hasError: Boolean = false,
    enabled: Boolean = true
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = false,
        textStyle = style,
        keyboardOptions = options,
        keyboardActions = actions,
        singleLine = true,
        decorationBox = @Composable { innerTextField ->
            val interactionSource = remember { MutableInteractionSource() }
            // Focused and unfocused use the same color, so focus never changes the underline; only
            // hasError does.
            val focusedLineColor = if(hasError) MaterialTheme.colorScheme.error else Color.Black
            val unfocusedLineColor = if(hasError) MaterialTheme.colorScheme.error else Color.Black
            // The decoration always gets enabled = true and isError = false whatever the
            // parameters are. So an error shows only through the line colors chosen above, and the
            // decoration looks enabled even when the field itself is disabled.
            TextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = innerTextField,
                enabled = true,
                singleLine = true,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                isError = false,
                placeholder = placeholder,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = focusedLineColor,
                    unfocusedIndicatorColor = unfocusedLineColor,
                ),
                contentPadding = PaddingValues(5.dp)
            )
        }
    )
}
