/*
 * Shows a help-center screen that lists articles from a shared view model, opens a chosen article
 * once the model has cached it, and offers contact support either by an email chooser or by a
 * pushed fragment. onViewCreated calls loadArticles, and a one-shot observer builds the list
 * adapter from the sections that come back. Load errors raise a network error overlay instead, and
 * its retry button runs onNetworkRetry. articleToOpen and errorView are the shared state: a
 * pending article id makes retry reopen that article, and a non-null errorView marks the overlay
 * as shown.
 */
package tv.vhx.support

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NetworkErrorView
import tv.vhx.util.download.observeOnce
import zendesk.support.guide.ViewArticleActivity

class HelpCenterFragment : Fragment() {
    
    /**
     * Holds the id of an article whose caching is in flight or has failed; null means retry
     * reloads the whole list instead.
     */
    private var articleToOpen: Long? = null
    
    /**
     * Scoped to the activity, so the model is shared with other fragments in the same activity and
     * outlives this fragment's view.
     */
    private val model by activityViewModels<HelpCenterViewModel>()
    private var errorView: NetworkErrorView? = null
    
    /**
     * Derived only from errorView, so every path that shows or hides the overlay must also set or
     * clear that field.
     */
    private val isShowingNetworkOverlay: Boolean
        get() {
            return errorView != null
        }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_help_center, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        view.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { 
            // Go back unless an article is pending behind the network error; otherwise dismiss it
            if (articleToOpen == null || !isShowingNetworkOverlay) {
                activity?.onBackPressed()
            } else {
                hideNoNetworkOverlay()
            }
        }

        view.findViewById<ImageView>(R.id.contact_support_button)?.let { button ->
            val clickCooldownMillis = TimeUnit.SECONDS.toMillis(1)
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Only disable button in mobile
                    if (Device.isMobile()) {
                        button.isClickable = false
                        button.postDelayed({ button.isClickable = true }, clickCooldownMillis)
                    }
                    
                    openContactSupport(button)
                }
            })
        }
        
        // Every load error routes here and hides the spinner; showNoNetworkOverlay reuses an
        // existing overlay rather than stacking a second one.
        model.getLoadErrorLiveData().observe(viewLifecycleOwner, Observer {
            showNoNetworkOverlay()
            view.findViewById<FrameLayout>(R.id.loadingView)?.visibility = View.GONE
        })
        
        // The idling counter is lowered only inside the sections callback below, so tests stay
        // blocked until the list is built.
        EspressoIdlingResource.increment()
        model.helpCenterSectionsLiveData.observeOnce(viewLifecycleOwner) { categories ->
            view.findViewById<RecyclerView>(R.id.help_center_article_list)?.let { list ->
                list.layoutManager = SafeLinearLayoutManager(context)
            }
            view.findViewById<RecyclerView>(R.id.help_center_article_list)?.adapter = HelpCenterAdapter(categories) { articleId ->
                openArticle(articleId)
            }

            // Hiding the overlay here also clears articleToOpen, so a later retry reloads articles
            // rather than reopening a stale id.
            view.findViewById<FrameLayout>(R.id.loadingView)?.visibility =  View.GONE
            hideNoNetworkOverlay()
            EspressoIdlingResource.decrement()
        }
        // Starts the load only after both observers are registered.
        model.loadArticles()
    }
    
    override fun onResume() {
        super.onResume()
        view?.let { view ->
            if (view.visibility == View.VISIBLE) {
                // The screen event is sent only when the fragment's view is visible.
                AnalyticsClient.sendScreenEvent(Screen.KNOWLEDGE_BASE)
            }
        }
    }
    
    internal fun openContactSupport(@Suppress("UNUSED_PARAMETER") view: View) {
        // The Branded opt-out swaps the in-app contact form for an email chooser. The form
        // fragment goes on the back stack, so Back returns to this list.
        if (Branded.getZendeskOptOut()) {
            startActivity(openFeedbackEmailIntent())
        } else {
            parentFragmentManager.beginTransaction()
                .replace(com.usratv.R.id.container, ContactSupportFragment())
                .addToBackStack("HelpCenterFragment")
                .setReorderingAllowed(true)
                .commit()
        }
    }
    
    /**
     * Sets up the email application and opens it with all required fields
     * pre-filled with static data, allowing the user to send it.
     */
    private fun openFeedbackEmailIntent(): Intent {
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {

            data = Uri.parse("mailto:") // only email apps should handle this

            putExtra(Intent.EXTRA_EMAIL, arrayOf(Branded.getSupportEmail()))

            // The subject joins the app name and version name and is then formatted into a string
            // resource rather than used as is.
            val subject = "${Branded.appName} - Android ${VHXApplication.versionName}"
            putExtra(Intent.EXTRA_SUBJECT, VHXApplication.res.getString(R.string.settings_contact_support_email_title, subject))
            
            // trimMargin strips each line up to its "|", so the body starts with a blank line,
            // then the placeholder message, a separator, and the app, device, version and OS
            // lines.
            val emailBody = """|
              |${VHXApplication.getString(R.string.settings_contact_support_email_placeholder_message)}
              |- - -
              |${Branded.appName}
              |${Build.MANUFACTURER.capitalize()} ${Build.MODEL}
              |${VHXApplication.version}
              |Android ${Build.VERSION.RELEASE}
              """.trimMargin()
            putExtra(Intent.EXTRA_TEXT, emailBody)
        }
        // NEW_TASK is set on the chooser that is returned, not on the inner SENDTO intent.
        return Intent.createChooser(emailIntent, null).also { it.flags = Intent.FLAG_ACTIVITY_NEW_TASK }
    }
    
    internal fun openArticle(articleId: Long) {
        // Stored before any check, so a caching failure leaves the id in place for onNetworkRetry
        // to reopen.
        articleToOpen = articleId

        // If view is destroyed
        view?.findViewById<RecyclerView>(R.id.help_center_article_list) ?: return

        // Show the loading indicator unless the network error is shown
        if (!isShowingNetworkOverlay) {
            // post defers the visibility change to the view's message queue instead of applying it
            // at once.
            view?.findViewById<FrameLayout>(R.id.loadingView)?.post {
                view?.findViewById<FrameLayout>(R.id.loadingView)?.visibility = View.VISIBLE
            }
        }
        
        // Cache the article before opening it
        model.cacheArticle(articleId).observeOnce(viewLifecycleOwner) {
            // On success the overlay is dismissed before launch, and the article opens with its
            // own contact button hidden, using the list's context.
            hideNoNetworkOverlay()
            view?.findViewById<FrameLayout>(R.id.loadingView)?.visibility = View.GONE

            // Open the article
            articleToOpen = null
            ViewArticleActivity.builder(articleId)
                .withContactUsButtonVisible(false)
                .show(view?.findViewById<RecyclerView>(R.id.help_center_article_list)?.context)

        }
    }
    
    @Synchronized
    private fun showNoNetworkOverlay() {
        // Returns silently once the view is gone, so no overlay is created for a destroyed view.
        val container = view?.findViewById<CoordinatorLayout>(R.id.container) ?: return
        val context = view?.findViewById<RecyclerView>(R.id.help_center_article_list)?.context ?: return
        
        // Only one overlay is ever created; repeated errors just call stopLoading on the existing
        // one.
        if (!isShowingNetworkOverlay) {
            errorView = NetworkErrorView(context).also { 
                it.showOnContainer(container)
                it.setOnRetryButtonListener { onNetworkRetry() }
            }
        }
        
        errorView?.stopLoading()
    }
    
    @Synchronized
    private fun hideNoNetworkOverlay() {
        // Clearing articleToOpen here means that dismissing the overlay by any path also drops the
        // pending article.
        errorView?.dismiss()
        errorView = null
        articleToOpen = null
    }
    
    private fun onNetworkRetry() {
        // Shows loading on the overlay, then retries either the pending article or the full list.
        errorView?.startLoading()
        
        // Retry loading the selected article if available
        articleToOpen?.let { articleId ->
            openArticle(articleId)
        } ?: run {
            // No selected article; retry loading all articles
            model.loadArticles()
        }
    }
}
