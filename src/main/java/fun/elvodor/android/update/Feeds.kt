package `fun`.elvodor.android.update

import java.util.Base64
import org.json.JSONObject

/**
 * Где лежит фид обновлений, каким ключом он подписан и как его разобрать.
 */
object Feeds {
    const val BASE = "https://api.elvodor.example/elvodor/update/android/"
    const val LATEST = BASE + "latest.json"

    /** SPKI-pin: публичный ключ Ed25519 в base64. */
    val PINNED: List<String> = listOf(
        "MCowBQYDK2VwAyEAH7eA3l2+X/hCptS2ZoUa6MpnBkO5xAJXyMuVtj/83sY=",
    )

    /** Потолок на сам фидовый JSON. */
    const val MAX_BYTES = 16 * 1024

    /** Потолок размера APK. */
    const val MAX_APK = 512L * 1024 * 1024

    /**
     * File names start with a letter or digit, run at most 125 characters including ".apk", and
     * cannot contain slashes.
     */
    private val APK_NAME = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,120}\\.apk$")
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    /** 12 байт шапки SubjectPublicKeyInfo для Ed25519; дальше 32 байта ключа. */
    private val SPKI_HEAD = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    /** Строка под подписью: android|version|sha256. */
    fun signedText(version: String, sha256: String): String = "android|$version|$sha256"

    /** SPKI-pin → сырой ключ. null — пин не разобрался. */
    fun rawKey(spki: String): ByteArray? {
        val der = try {
            Base64.getDecoder().decode(spki.trim())
        } catch (e: IllegalArgumentException) {
            return null
        }
        // A valid pin decodes to exactly 44 bytes: the 12-byte header followed by the 32-byte key.
        if (der.size != 32 + SPKI_HEAD.size) return null
        if (!der.copyOfRange(0, SPKI_HEAD.size).contentEquals(SPKI_HEAD)) return null
        return der.copyOfRange(SPKI_HEAD.size, der.size)
    }

    /** Ключи, которым верим: разобранные PINNED. */
    fun pinned(): List<ByteArray> = PINNED.mapNotNull { rawKey(it) }

    /** Исход разбора фида. */
    sealed class Read {
        data class Good(val feed: Feed) : Read()

        /** Подпись отсутствует, битая или не сходится ни с одним ключом. */
        data class Unsigned(val why: String) : Read()

        /** Не фид нашей схемы. */
        data class Bad(val why: String) : Read()
    }

    /**
     * Разбор фида: схема, пределы, подпись Ed25519.
     * [keys] — по умолчанию разобранные PINNED.
     */
    fun read(text: String, keys: List<ByteArray> = pinned()): Read {
        // The size limit is checked before parsing, so an oversized feed never reaches JSONObject.
        if (text.length > MAX_BYTES) return Read.Bad("too long")
        val o = try {
            JSONObject(text)
        } catch (e: Exception) {
            return Read.Bad("not JSON")
        }
        if (o.optString("platform") != "android") return Read.Bad("not the Android channel")
        val version = o.optString("version")
        if (Versions.code(version) == null) return Read.Bad("version")
        // versionCode обязан совпадать с кодом, выведенным из version.
        val code = (o.opt("versionCode") as? Number)?.toLong()
        // A missing or non-numeric versionCode is rejected, as is one that differs from the code
        // derived from version.
        if (code == null || code != Versions.code(version)?.toLong()) return Read.Bad("versionCode")
        val file = o.optString("file")
        if (!APK_NAME.matches(file)) return Read.Bad("file")
        // An absent size becomes 0 and fails the range check, so size is effectively required.
        val size = (o.opt("size") as? Number)?.toLong() ?: 0L
        if (size !in 1..MAX_APK) return Read.Bad("size")
        val sha256 = o.optString("sha256")
        if (!HEX64.matches(sha256)) return Read.Bad("sha256")
        // minSdk defaults to 26 when absent.
        val minSdk = (o.opt("minSdk") as? Number)?.toInt() ?: 26
        if (minSdk < 1) return Read.Bad("minSdk")
        // An empty or missing publishedAt is stored as null.
        val publishedAt = o.optString("publishedAt").ifEmpty { null }
        // Schema errors are returned as Bad before the signature is looked at, so Unsigned always
        // means the fields were well-formed.
        val sig = try {
            Base64.getDecoder().decode(o.optString("signature").trim())
        } catch (e: IllegalArgumentException) {
            return Read.Unsigned("signature is no base64")
        }
        // Ed25519 = 64 байта R||S.
        if (sig.size != 64) return Read.Unsigned("no signature")
        val signed = signedText(version, sha256).toByteArray(Charsets.UTF_8)
        // One pinned key verifying the signature is enough. An empty key list rejects every feed.
        if (keys.none { Ed25519.verify(signed, sig, it) }) {
            return Read.Unsigned("not signed with ELVODOR's key")
        }
        return Read.Good(Feed(version, code.toInt(), file, size, sha256, minSdk, publishedAt))
    }
}
