/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key made by hashing the given
 * passphrase with SHA-256. encrypt draws a fresh random IV on each call, puts it before the
 * ciphertext and Base64-encodes the pair. decrypt splits that same IV-first layout apart again.
 * Any failure is logged and returned as null.
 */
package com.dranotia.android.utils

import android.util.Base64
import com.dranotia.android.domain.usecase.logging.MistLogger
import java.io.UnsupportedEncodingException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AESEncryptionCrypter(encryptionKey: String): Crypter {
    private var secretKey: SecretKeySpec? = null

    private lateinit var key: ByteArray

    init {
        try {
            key = encryptionKey.toByteArray(charset("UTF-8"))
            val sha = MessageDigest.getInstance("SHA-256")
            // SHA-256 always yields 32 bytes, so a passphrase of any length becomes a valid
            // AES-256 key.
            key = sha.digest(key)
            secretKey = SecretKeySpec(key, "AES")
        } catch (e: NoSuchAlgorithmException) {
            e.message?.let { MistLogger.error(it) }
        } catch (e: UnsupportedEncodingException) {
            e.message?.let { MistLogger.error(it) }
        }
    }

    override fun encrypt(stringToEncrypt: String): String? {
        try {
            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The IV is one block long, 16 bytes for AES, and is new on each call, so equal inputs
            // encrypt differently.
            val iv = ByteArray(cipher.blockSize)
            SecureRandom().nextBytes(iv)
            val ivParams = IvParameterSpec(iv)

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams)
            val cipherText = cipher.doFinal(stringToEncrypt.toByteArray())
            // Example: a 5-byte input pads to one 16-byte block, so IV plus ciphertext is 32 bytes
            // and the Base64 text is 44 characters.
            val ivAndCipherText = getCombinedArray(iv, cipherText)
            return Base64.encodeToString(ivAndCipherText, Base64.NO_WRAP)
        } catch (e: Exception) {
            MistLogger.error("Error while encrypting: $e")
        }
        return null
    }

    override fun decrypt(stringToDecrypt: String): String? {
        try {
            val ivAndCipherText = Base64.decode(stringToDecrypt, Base64.NO_WRAP)
            val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The first block-size bytes are the IV written by encrypt, and the rest is
            // ciphertext.
            val cipherText = Arrays.copyOfRange(ivAndCipherText, cipher.blockSize, ivAndCipherText.size)
            val iv = Arrays.copyOfRange(ivAndCipherText, 0, cipher.blockSize)
            val ivParams = IvParameterSpec(iv)

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams)
            return String(cipher.doFinal(cipherText))
        } catch (e: Exception) {
            MistLogger.error("Error while decrypting: $e")
        }
        return null
    }

    private fun getCombinedArray(one: ByteArray, two: ByteArray): ByteArray {
        val combined = ByteArray(one.size + two.size)

        for (i in combined.indices) {
            // With a 16-byte first array, index 20 reads two[4].
            combined[i] = if (i < one.size) one[i] else two[i - one.size]
        }
        return combined
    }

}
