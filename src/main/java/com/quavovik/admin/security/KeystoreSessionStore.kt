/*
 * Keeps one session cookie header in encrypted shared preferences whose master key uses
 * AES256-GCM; the cookie is saved and read under one key, and null is returned when none is
 * stored.
 */
package com.quavovik.admin.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class KeystoreSessionStore(context: Context) {
  private val masterKey: MasterKey = MasterKey.Builder(context)
    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
    .build()

  private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
    context,
    "quavovik_admin_secure_prefs",
    masterKey,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
  )

  fun saveSessionCookie(cookieHeader: String) {
    prefs.edit().putString("sid_cookie", cookieHeader).apply()
  }

  fun getSessionCookie(): String? = prefs.getString("sid_cookie", null)

  fun clear() {
    // Clears every entry in this preferences file, and apply() writes the change asynchronously.
    prefs.edit().clear().apply()
  }
}
