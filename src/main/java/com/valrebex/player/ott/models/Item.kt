package com.valrebex.player.ott.models

/**
 * Anything the catalogue lists: a video, a collection, a product or a product's extra file.
 * Thumbnail URLs are keyed by their kind ("list", "square", "vertical", ...).
 */
interface Item {
    /**
     * Thumbnails may be null or lack a kind; OttVideoInfo reads "list".
     */
    val id: Long
    val title: String?
    val description: String?
    val thumbnails: Map<String, String>?
}
