// Stand-in for Android's keystore, which Robolectric lacks: an "AndroidKeyStore" JCA provider keeping
// its keys in memory. The host side (tests) installs it, never app code.
package com.quavovik.admin.stubs

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi

class InMemoryAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Looks keys up in the map; BouncyCastle's keystore (from Robolectric) has the uncalled members. */
    class Store : BcKeyStoreSpi.Std() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    }

    /** Makes random AES-256 keys, kept under the alias of the KeyGenParameterSpec it was given. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        /**
         * Always makes 256 random bits with readable key material, ignoring the spec's size.
         * AndroidKeyStore instead sizes keys by the spec and does not expose their bytes.
         */
        override fun engineGenerateKey() = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")
            .also { key -> spec?.let { keys[it.keystoreAlias] = key } }
    }

    companion object {
        private val keys = ConcurrentHashMap<String, Key>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(InMemoryAndroidKeyStore())
        }
    }
}
