package `fun`.elvodor.android.update

import java.io.File
import java.net.URL
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import org.json.JSONObject

/** A signing key the test makes, a release and the feed that announces it. */
object Fixture {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The raw public key: the last 32 bytes of the X.509 encoding. */
    val key: ByteArray = pair.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }

    val apk = ByteArray(200_000) { (it * 31 % 251).toByte() }

    /** Where Updater keeps the release of [feed] ("2.3.0"). */
    const val APK = "elvodor-android-2030000.apk"

    fun feed(bytes: ByteArray = apk, minSdk: Int = 26, version: String = "2.3.0", code: Long = 2030000): String {
        val sha = Updater.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
        val sig = Signature.getInstance("Ed25519").run {
            initSign(pair.private)
            update(Feeds.signedText(version, sha).toByteArray())
            sign()
        }
        return JSONObject().put("platform", "android").put("version", version)
            .put("versionCode", code).put("file", "elvodor-2.3.0.apk").put("size", bytes.size)
            .put("sha256", sha).put("minSdk", minSdk)
            .put("signature", Base64.getEncoder().encodeToString(sig)).toString()
    }

    /** The stub server's feed folder (Feeds.BASE + file), as its ping tells. */
    private val served by lazy {
        File(JSONObject(URL("https://localhost/_stub/ping").readText()).getString("dir"), "update")
    }

    /** Serves [feed] as latest.json and [bytes] as its release; a null feed serves nothing (404). */
    fun serve(feed: String?, bytes: ByteArray = apk) {
        File(served, "latest.json").run { if (feed == null) delete() else writeText(feed) }
        File(served, "elvodor-2.3.0.apk").run { if (feed == null) delete() else writeBytes(bytes) }
    }
}
