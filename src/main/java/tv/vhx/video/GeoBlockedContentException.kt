package tv.vhx.video

/**
 * The content may not be watched from where the viewer is.
 */
class GeoBlockedContentException : Exception()
