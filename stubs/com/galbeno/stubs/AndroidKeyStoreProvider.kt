// Stands in for the phone's "AndroidKeyStore" JCE provider, which exists only on a device: AES keys
// made from a KeyGenParameterSpec and kept in memory under their alias, found again through
// KeyStore.getInstance("AndroidKeyStore"). The JDK's AES/GCM cipher works with them. Install it as the
// phone has it: Security.addProvider(AndroidKeyStoreProvider()).
package com.galbeno.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
    private val held = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(Made(this, "KeyStore", "AndroidKeyStore") { Store(held) })
        putService(Made(this, "KeyGenerator", "AES") { Generator(held) })
    }

    private class Made(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
        Provider.Service(provider, type, algorithm, algorithm, null, null) {
        override fun newInstance(constructorParameter: Any?) = make()
    }

    private class Generator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenParameterSpec required" }
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 256) / 8).also { SecureRandom().nextBytes(it) }
            // Unlike the device keystore, this stub returns a plain SecretKeySpec whose bytes
            // getEncoded hands back, and keeps it only in this provider's memory. The device
            // keystore never exposes key bytes and keeps keys across restarts. The stub also
            // ignores the spec's purposes, block modes and other limits, which the device
            // enforces.
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    private class Store(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        override fun engineContainsAlias(alias: String) = alias in keys

        override fun engineIsKeyEntry(alias: String) = alias in keys

        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }

        override fun engineAliases() = Collections.enumeration(keys.keys.toList())

        override fun engineSize() = keys.size

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        /**
         * This stub gives no creation date, unlike the device keystore, which reports when each
         * entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null

        override fun engineIsCertificateEntry(alias: String) = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()

        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
