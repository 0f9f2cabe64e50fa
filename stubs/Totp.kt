// Replacement (stand-in) of the app's API server for local runs and tests: RFC 6238 one-time codes.
// Tests and the stub's own auth/totp check share totpCode, so both sides agree by construction.
package net.selvaro.stub

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

const val TOTP_STEP_SECONDS = 30L

/** RFC 6238 code: HMAC-SHA1, 30-second steps, 6 digits, secret in base32 (RFC 4648). */
fun totpCode(secret: String, timeMillis: Long = System.currentTimeMillis()): String =
    hotp(base32Decode(secret), Math.floorDiv(timeMillis / 1000, TOTP_STEP_SECONDS))

/** Accepts the code of the current step and of one step on either side of it. */
internal fun totpMatches(secret: String, code: String, timeMillis: Long = System.currentTimeMillis()): Boolean =
    (-1..1).any { totpCode(secret, timeMillis + it * TOTP_STEP_SECONDS * 1000) == code.trim() }

private fun hotp(key: ByteArray, counter: Long): String {
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
    val hash = mac.doFinal(ByteArray(8) { i -> (counter ushr (56 - 8 * i)).toByte() })
    val offset = hash.last().toInt() and 0x0f
    val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
        ((hash[offset + 1].toInt() and 0xff) shl 16) or
        ((hash[offset + 2].toInt() and 0xff) shl 8) or
        (hash[offset + 3].toInt() and 0xff)
    return (binary % 1_000_000).toString().padStart(6, '0')
}

private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

internal fun base32Decode(text: String): ByteArray {
    val clean = text.uppercase().filter { it != '=' && !it.isWhitespace() && it != '-' }
    val out = java.io.ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (ch in clean) {
        val value = BASE32_ALPHABET.indexOf(ch)
        require(value >= 0) { "Not a base32 character: $ch" }
        buffer = (buffer shl 5) or value
        bits += 5
        if (bits >= 8) {
            bits -= 8
            out.write((buffer shr bits) and 0xff)
        }
    }
    return out.toByteArray()
}
