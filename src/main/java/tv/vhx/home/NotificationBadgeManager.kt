package tv.vhx.home

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the Lists tab shows its badge: downloads completed since the user last looked.
 */
object NotificationBadgeManager {
    /**
     * New subscribers get the latest value at once, false before any.
     */
    val libraryBadge: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    /**
     * Volatile, so a write from one thread is seen by a later read on another.
     */
    @Volatile
    private var hasNewOfflineContent = false

    /**
     * Sends the badge state again; with refreshNotifications, new offline content has arrived.
     */
    fun getBadgeObservable(tab: HomeTabBarFragment.HomeTabBarItem): Observable<Boolean>? =
        libraryBadge.takeIf { tab == HomeTabBarFragment.HomeTabBarItem.LISTS }

    /**
     * Without refreshNotifications only the current state is sent again; the flag is never cleared
     * here.
     */
    fun updateShowBadgeForLibrary(refreshNotifications: Boolean) {
        if (refreshNotifications) hasNewOfflineContent = true
        libraryBadge.onNext(hasNewOfflineContent)
    }

    /**
     * The flag stays cleared until the next refresh.
     */
    fun onOfflineContentSeen() {
        hasNewOfflineContent = false
        libraryBadge.onNext(false)
    }
}
