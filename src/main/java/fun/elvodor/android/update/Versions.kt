package `fun`.elvodor.android.update

/**
 * The three-field app version (`x.y.z` → `x*1_000_000 + y*10_000 + z*100`).
 */
object Versions {

    private val PLAIN = Regex("""^(\d{1,3})\.(\d{1,2})\.(\d{1,2})$""")

    /**
     * The `versionCode` a `versionName` maps to, or null for anything that is
     * not exactly `major.minor.patch` with the canonical field widths.
     */
    fun code(version: String): Int? {
        val m = PLAIN.matchEntire(version) ?: return null
        val (major, minor, patch) = m.destructured
        // "2.10.3" gives 2_000_000 + 100_000 + 300 = 2_100_300. Minor stays under 100, so it never
        // reaches the major's digits.
        return major.toInt() * 1_000_000 + minor.toInt() * 10_000 + patch.toInt() * 100
    }

    /**
     * Did this build come out of that name? True when `versionCode` lies
     * between the name's code and 99 above it; false for names [code] refuses.
     */
    fun isBuildOf(versionCode: Int, version: String): Boolean {
        val floor = code(version) ?: return false
        // The two lowest digits are free for builds: "2.2.0" covers 2020000 through 2020099.
        return floor <= versionCode && versionCode <= floor + 99
    }

    /** Numeric, component-wise. `2.10.0` is after `2.9.0`. Missing parts are 0. */
    fun compare(a: String, b: String): Int {
        // Non-numeric parts count as 0, so "2.x" equals "2.0".
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
            if (c != 0) return c
        }
        return 0
    }
}
