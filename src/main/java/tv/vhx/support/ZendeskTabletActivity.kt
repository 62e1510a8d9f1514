package tv.vhx.support

/**
 * The support screen on tablets and TVs.
 */
class ZendeskTabletActivity : ZendeskActivity()
