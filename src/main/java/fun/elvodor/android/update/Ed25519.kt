package `fun`.elvodor.android.update

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Ed25519 signature check, done by the platform's own Ed25519. */
object Ed25519 {
    /** 12 bytes of the Ed25519 SubjectPublicKeyInfo head; the 32-byte raw key follows. */
    private val SPKI_HEAD = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    /**
     * Is [signature] the signature of [message] under the 32-byte raw [key]?
     * Anything malformed gives false, never a throw.
     */
    fun verify(message: ByteArray, signature: ByteArray, key: ByteArray): Boolean {
        if (key.size != 32 || signature.size != 64) return false
        return try {
            val public = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(SPKI_HEAD + key))
            Signature.getInstance("Ed25519").run {
                initVerify(public)
                update(message)
                verify(signature)
            }
        } catch (e: Exception) {
            false
        }
    }
}
