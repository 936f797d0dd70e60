package `fun`.elvodor.android.update

/**
 * Ed25519 signature check over the 32-byte raw key, done by Bouncy Castle's RFC 8032 code, which
 * runs on every Android release the app supports (the platform's own Ed25519 is far newer).
 */
object Ed25519 {
    /**
     * Is [signature] the signature of [message] under the 32-byte raw [key]?
     * Anything malformed gives false, never a throw.
     */
    fun verify(message: ByteArray, signature: ByteArray, key: ByteArray): Boolean {
        if (key.size != 32 || signature.size != 64) return false
        return try {
            org.bouncycastle.math.ec.rfc8032.Ed25519.verify(signature, 0, key, 0, message, 0, message.size)
        } catch (e: Exception) {
            false
        }
    }
}
