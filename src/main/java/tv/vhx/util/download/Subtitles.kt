package tv.vhx.util.download

/**
 * True when the error, or one of its causes, comes from loading subtitles (text tracks).
 */
fun Throwable.isSubtitlesRelated(): Boolean = generateSequence(this) { it.cause }.any { error ->
    listOfNotNull(error.javaClass.simpleName, error.message).any { it.contains("subtitle", true) || it.contains("text track", true) }
}
