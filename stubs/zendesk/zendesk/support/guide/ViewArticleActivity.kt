/*
 * Stand-in for the Zendesk Guide SDK's article screen, which no registry serves: shows one help
 * center article, title and text, from the article cache or else fetched, with a contact-us button
 * that the builder can hide and that leads back to the screen that opened the article.
 */
package zendesk.support.guide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.text.HtmlCompat
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.support.Article
import zendesk.support.Support

class ViewArticleActivity : Activity() {

    lateinit var titleView: TextView
        private set
    lateinit var bodyView: TextView
        private set
    lateinit var contactUsButton: Button
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (16 * resources.displayMetrics.density).toInt()
        titleView = TextView(this).apply {
            setPadding(padding, padding, padding, 0)
            textSize = 22f
        }
        bodyView = TextView(this).apply { setPadding(padding, padding, padding, padding) }
        contactUsButton = Button(this).apply {
            text = "Contact us"
            visibility = if (intent.getBooleanExtra(EXTRA_CONTACT_US_VISIBLE, true)) View.VISIBLE else View.GONE
            // The contact-us button in this stub only closes the article screen and returns to
            // whichever screen opened it, unlike the Zendesk SDK, whose button opens its own
            // screen for writing a new request.
            setOnClickListener { finish() }
        }
        setContentView(ScrollView(this).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleView)
                addView(bodyView)
                addView(contactUsButton)
            })
        })
        Support.INSTANCE.provider()?.helpCenterProvider()?.getArticle(intent.getLongExtra(EXTRA_ARTICLE_ID, 0), object : ZendeskCallback<Article>() {
            override fun onSuccess(result: Article?) {
                titleView.text = result?.title
                bodyView.text = HtmlCompat.fromHtml(result?.body.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
            }

            override fun onError(error: ErrorResponse?) {
                bodyView.text = error?.reason
            }
        })
    }

    class Builder(private val articleId: Long) {
        private var contactUsButtonVisible = true

        fun withContactUsButtonVisible(visible: Boolean) = apply { contactUsButtonVisible = visible }

        fun show(context: Context?) {
            context?.startActivity(Intent(context, ViewArticleActivity::class.java)
                .putExtra(EXTRA_ARTICLE_ID, articleId)
                .putExtra(EXTRA_CONTACT_US_VISIBLE, contactUsButtonVisible))
        }
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "article_id"
        private const val EXTRA_CONTACT_US_VISIBLE = "contact_us_visible"

        fun builder(articleId: Long) = Builder(articleId)
    }
}
