package tv.vhx.tv.presenter

import androidx.leanback.widget.ListRowPresenter

/**
 * A row of cards drawn without shadows.
 */
class NoShadowListRowPresenter : ListRowPresenter() {
    /**
     * Set in init so every row this presenter builds is drawn without shadows.
     */
    init {
        shadowEnabled = false
    }
}
