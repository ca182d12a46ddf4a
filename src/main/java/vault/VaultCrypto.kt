/*
 * Authenticated encryption of vault values: AES-256-GCM under a base64 32-byte key. A sealed value
 * is the base64 of a random 12-byte IV followed by the ciphertext and its 128-bit tag. Decrypting
 * with a wrong key or an altered value throws.
 */
package vault

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object VaultCrypto {
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
        val raw = Base64.getDecoder().decode(key)
        require(raw.size == 32)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(raw, "AES"), GCMParameterSpec(TAG_BITS, iv))
        }
    }

    fun encrypt(value: String, key: String): String {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(iv + sealed)
    }

    fun decrypt(value: String, key: String): String {
        val raw = Base64.getDecoder().decode(value)
        val iv = raw.copyOfRange(0, IV_BYTES)
        val opened = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(raw, IV_BYTES, raw.size - IV_BYTES)
        return opened.toString(Charsets.UTF_8)
    }

    /** SHA-256 of the value's UTF-8 bytes, in lowercase hex. */
    fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
