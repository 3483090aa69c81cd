/*
 * A symmetric text cipher: one rc4 routine both encrypts and decrypts, since XOR with the same
 * keystream undoes itself.
 */
package vpn.free.southvpn.netvpn.org.util

import java.util.Base64

// RC4 over text: encrypt gives the cipher bytes in Base64, decrypt takes them back to the text.
object RC4Util {
    fun encrypt(text: String, key: String): String =
        Base64.getEncoder().encodeToString(rc4(text.toByteArray(Charsets.UTF_8), key))

    /**
     * Trims first, so a trailing newline or spaces around the text still decode.
     */
    fun decrypt(text: String, key: String): String =
        String(rc4(Base64.getDecoder().decode(text.trim()), key), Charsets.UTF_8)

    private fun rc4(data: ByteArray, key: String): ByteArray {
        // An empty key divides by zero in the key setup below and throws.
        val k = key.toByteArray(Charsets.UTF_8)
        val s = IntArray(256) { it }
        var j = 0
        // Key setup mixes the key bytes into a 256-entry permutation, cycling the key, e.g. a
        // 5-byte key is read at i % 5.
        for (i in 0 until 256) {
            j = (j + s[i] + (k[i % k.size].toInt() and 0xff)) and 0xff
            s[i] = s[j].also { s[j] = s[i] }
        }
        var i = 0
        j = 0
        // Each output byte XORs one input byte with the next keystream byte, so the output is as
        // long as the input.
        return ByteArray(data.size) { n ->
            i = (i + 1) and 0xff
            j = (j + s[i]) and 0xff
            s[i] = s[j].also { s[j] = s[i] }
            (data[n].toInt() xor s[(s[i] + s[j]) and 0xff]).toByte()
        }
    }
}
