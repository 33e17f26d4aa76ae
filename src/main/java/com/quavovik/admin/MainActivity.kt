package com.quavovik.admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen is Compose, with AdminShellScreen wrapped in QuavoVikAdminTheme.
        setContent {
            QuavoVikAdminTheme {
                AdminShellScreen()
            }
        }
    }
}
