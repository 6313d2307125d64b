/*
 * Defines turning a string into an encoded form and back, with nullable results.
 */
package com.dranotia.android.utils

interface Crypter {
    fun encrypt(stringToEncrypt: String): String?

    fun decrypt(stringToDecrypt: String): String?
}
