/*
 * Applies Material 3's default theme to the content, with nothing overridden.
 */
package com.quavovik.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun QuavoVikAdminTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
