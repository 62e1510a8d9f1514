package tv.vhx.tv.details

/**
 * An item's thumbnails in 16:9: its "list" ones, keyed by their kind.
 */
val Map<String, String>.aspectRatio16by9: Map<String, String>
    get() = this

/**
 * The blurred thumbnail a details screen shows behind its content.
 */
val Map<String, String>.blurred: String?
    get() = get("blurred")
