/*
 * Keeps a GitNotesConfig in app-private SharedPreferences, encrypted with AES-GCM under an AES-256
 * key held in the Android Keystore. save turns the config into JSON, encrypts it with a fresh IV
 * and writes a version-prefixed Base64 envelope; load undoes these steps and returns a default
 * GitNotesConfig when nothing is stored. clear removes the stored envelope and then the key. All
 * three take one companion-object lock, so they run one at a time across threads and instances.
 */
package com.solrora.focus

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class GitNotesSecureStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        FILE_NAME,
        Context.MODE_PRIVATE
    )
    /**
     * Used as GCM associated data, so an envelope is only accepted under the same package name and
     * format string it was written with.
     */
    private val aad = "${context.packageName}/$FORMAT".toByteArray(Charsets.UTF_8)

    fun load(): GitNotesConfig = synchronized(lock) {
        val envelope = preferences.getString(ENVELOPE_KEY, null) ?: return GitNotesConfig()
        check(envelope.startsWith("$VERSION:"))
        // Stored layout: "<version>:" followed by Base64(IV || ciphertext || GCM tag).
        val packed = Base64.getDecoder().decode(envelope.substring(VERSION.length + 1))
        // Lower bound is 16 tag bytes + 12 IV bytes + 1 = 29, so at least one ciphertext byte
        // exists; upper bound is 32740 + 16 + 12 = 32768 bytes.
        check(packed.size in GCM_TAG_BITS / 8 + GCM_IV_BYTES + 1..MAXIMUM_PAYLOAD_BYTES + GCM_TAG_BITS / 8 + GCM_IV_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV; decryption asks for the existing key only, so a missing
        // key fails here instead of a new key being made.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(createIfMissing = false),
            GCMParameterSpec(GCM_TAG_BITS, packed.copyOfRange(0, GCM_IV_BYTES))
        )
        cipher.updateAAD(aad)
        // Ciphertext with its appended tag starts after the IV; doFinal throws if the tag, key or
        // associated data do not match.
        val plaintext = cipher.doFinal(packed, GCM_IV_BYTES, packed.size - GCM_IV_BYTES)
        try {
            val json = JSONObject(String(plaintext, Charsets.UTF_8))
            check(json.getInt("version") == 1)
            GitNotesConfig(
                repository = json.getString("repository"),
                branch = json.getString("branch"),
                directory = json.getString("directory"),
                token = json.getString("token")
            )
        } finally {
            // Wipes the decrypted bytes whether parsing succeeds or throws.
            plaintext.fill(0)
        }
    }

    fun save(config: GitNotesConfig) = synchronized(lock) {
        val payload = JSONObject()
            .put("version", 1)
            .put("repository", config.repository)
            .put("branch", config.branch)
            .put("directory", config.directory)
            .put("token", config.token)
            .toString()
            .toByteArray(Charsets.UTF_8)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, because the key requires randomized encryption; the cipher makes
            // one and it is read back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, key(createIfMissing = true))
            cipher.updateAAD(aad)
            check(cipher.iv.size == GCM_IV_BYTES)
            // The IV goes first, matching the offsets load slices at.
            val envelope = Base64.getEncoder().encodeToString(cipher.iv + cipher.doFinal(payload))
            // commit writes synchronously and returns false on failure, which check turns into an
            // exception.
            check(preferences.edit().putString(ENVELOPE_KEY, "$VERSION:$envelope").commit())
        } finally {
            payload.fill(0)
        }
    }

    fun clear() = synchronized(lock) {
        // The whole preferences file is cleared before the key is removed.
        check(preferences.edit().clear().commit())
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
    }

    private fun key(createIfMissing: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // A new key could not decrypt an existing envelope, so only save may create one.
        check(createIfMissing)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        private const val KEY_ALIAS = "fufan_git_notes_config_v1"
        private const val FILE_NAME = "git_notes_secure"
        private const val FORMAT = "git-notes:v1"
        private const val ENVELOPE_KEY = "encrypted_config"
        private const val VERSION = "1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        private const val GCM_IV_BYTES = 12
        private const val MAXIMUM_PAYLOAD_BYTES = 32740
        private val lock = Any()
    }
}
