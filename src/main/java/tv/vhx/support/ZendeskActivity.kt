package tv.vhx.support

import androidx.appcompat.app.AppCompatActivity

/**
 * The support screen on phones.
 */
open class ZendeskActivity : AppCompatActivity()
