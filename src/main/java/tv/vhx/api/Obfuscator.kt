package tv.vhx.api

/**
 * Stand-in: the decoding of the app's hidden constants is not here. Each value is returned as it
 * is, so nothing hidden is revealed and nothing compared with a decoded value ever matches it.
 */
object Obfuscator {
    fun strDecrypt(encrypted: String): String = encrypted
}
