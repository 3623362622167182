/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric does not provide. It is a JCA
 * provider named "AndroidKeyStore" offering only what NativeCredentials uses: the KeyStore
 * "AndroidKeyStore" (load, containsAlias, getCertificate(alias).publicKey, getKey, deleteEntry)
 * and the KeyPairGenerator "RSA" that makes an RSA key pair under the alias and key size of the
 * KeyGenParameterSpec it is given. Keys are held in memory and the crypto is the JDK's own RSA.
 * It stands for the device, not for DevicePilot code; tests (StandInTest) and the start register
 * it with AndroidKeyStoreStandIn.register().
 */
package com.example.devicecontrol.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn private constructor() : Provider("AndroidKeyStore", "1.0", "Device keystore stand-in") {
    private val keyPairs = ConcurrentHashMap<String, KeyPair>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store(keyPairs)
        })
        putService(object : Service(this, "KeyPairGenerator", "RSA", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator(keyPairs)
        })
    }

    /** The certificate the keystore gives for an entry; only its public key is read. */
    private class EntryCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("Not in the keystore stand-in")
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("Not in the keystore stand-in")
        override fun toString() = "Keystore stand-in certificate for ${key.algorithm}"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store(private val entries: MutableMap<String, KeyPair>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { EntryCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("Keys are made with the AndroidKeyStore KeyPairGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Keys are made with the AndroidKeyStore KeyPairGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("Not in the keystore stand-in")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The device keystore is not exported")
    }

    private class Generator(private val entries: MutableMap<String, KeyPair>) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Initialize with a KeyGenParameterSpec first" }
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply {
                initialize(if (spec.keySize > 0) spec.keySize else 2048)
            }.generateKeyPair()
            entries[spec.keystoreAlias] = pair
            return pair
        }
    }

    companion object {
        /** Puts a fresh, empty device keystore in place of any earlier one. */
        fun register() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
