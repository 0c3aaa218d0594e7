// Stands in for the maker's design-system library (com.obmebex.idl, "IDL"), which is not served: its
// theme composable, as the TARE debug screen calls it, applying the app's brand colours.
package com.obmebex.idl

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun IdlTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF2557A7), secondary = Color(0xFFFF6A00)),
        content = content,
    )
}
