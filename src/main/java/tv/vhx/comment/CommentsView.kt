/*
 * Builds a vertical layout with a comment RecyclerView above a CommentBox, driven by assigning
 * state. Setting state moves the comments observer when the source changes, refreshes the source
 * when it becomes active or changes, and redraws the box. A post stores its text in draft and
 * postedText. The draft is cleared once an incoming list holds a comment the user owns with
 * exactly that content. Comment taps, option choices, posts and permission requests all go to the
 * current state's onAction.
 */
package tv.vhx.comment

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.controllers.CommentsController

/**
 * A list of comments, or of one comment and its replies, with the box to write a new one. A tap on
 * a comment selects it; its options button opens the options sheet. Every choice goes to the
 * state's onAction. The box keeps its text until the posted comment shows in the list.
 */
class CommentsView(context: Context) : LinearLayout(context) {

    data class State(
        val source: CommentsController.Source,
        val isActive: Boolean = true,
        val hasPermissionToComment: Boolean,
        val isPosting: Boolean = false,
        val onAction: (CommentsAction) -> Unit = {}
    )

    sealed class CommentsAction {
        class Delete(val comment: Comment) : CommentsAction()
        class Copy(val comment: Comment) : CommentsAction()
        class Post(val content: String) : CommentsAction()
        class Report(val comment: Comment) : CommentsAction()
        class RequestPermission(val onPermissionGranted: () -> Unit) : CommentsAction()
        object Dismiss : CommentsAction()
        class Selected(val comment: Comment) : CommentsAction()
    }

    private val adapter = CommentsAdapter()
    private val commentBox = CommentBox(context)
    private var draft = ""
    private var postedText: String? = null
    /**
     * This observer is registered with observeForever, so no lifecycle stops it. The setter
     * removes it only when a different source is set.
     */
    private val commentsObserver = Observer<List<Comment>> { comments ->
        adapter.comments = comments
        adapter.notifyDataSetChanged()
        // The match must be exact. For example, posting "Nice" clears the box only once a comment
        // owned by the user with content "Nice" arrives; until then the text stays.
        if (postedText != null && comments.any { it.currentUserIsOwner && it.content == postedText }) {
            draft = ""
            postedText = null
            state?.let { renderBox(it) }
        }
    }

    var state: State? = null
        set(value) {
            val previous = field
            // Assigning null is ignored and keeps the current state.
            field = value ?: return
            // Sources are compared by identity, so a new source object moves the observer even if
            // it is equal to the old one.
            if (previous?.source !== value.source) {
                previous?.source?.comments?.removeObserver(commentsObserver)
                value.source.comments.observeForever(commentsObserver)
            }
            // The source is refreshed only when it is new or has just become active. For example,
            // going from inactive to active on the same source refreshes it, while a change to
            // isPosting alone does not.
            if (value.isActive && (previous?.source !== value.source || previous?.isActive != true)) value.source.refresh()
            renderBox(value)
        }

    init {
        orientation = VERTICAL
        addView(RecyclerView(context).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(commentBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * The box is redrawn from draft each time. Its callback captures this state, so actions go to
     * the onAction current at render time.
     */
    private fun renderBox(state: State) {
        commentBox.render(
            CommentBox.State(
                isVisible = state.isActive,
                text = draft,
                hasPermissionToComment = state.hasPermissionToComment,
                replyMode = state.source.parentComment != null,
                isPosting = state.isPosting,
                onAction = { action ->
                    when (action) {
                        is CommentBox.CommentBoxAction.Post -> {
                            // draft keeps the text in the box when the box is redrawn while the
                            // post is in flight.
                            draft = action.content
                            postedText = action.content
                            state.onAction(CommentsAction.Post(action.content))
                        }
                        is CommentBox.CommentBoxAction.RequestPermission ->
                            state.onAction(CommentsAction.RequestPermission(action.onPermissionGranted))
                    }
                }
            )
        )
    }

    private fun showOptions(comment: Comment) {
        var host = context
        // Unwraps ContextWrapper layers until an activity is found. If none is found, the sheet
        // gets a null fragment manager.
        while (host !is FragmentActivity && host is ContextWrapper) host = host.baseContext
        CommentOptionsBottomSheetDialog(comment, (host as? FragmentActivity)?.supportFragmentManager).apply {
            itemSelectedListener = { option ->
                when (option) {
                    is CommentOptionsBottomSheetDialog.CommentOption.Copy -> state?.onAction?.invoke(CommentsAction.Copy(option.comment))
                    is CommentOptionsBottomSheetDialog.CommentOption.Delete -> state?.onAction?.invoke(CommentsAction.Delete(option.comment))
                    is CommentOptionsBottomSheetDialog.CommentOption.Report -> state?.onAction?.invoke(CommentsAction.Report(option.comment))
                    is CommentOptionsBottomSheetDialog.CommentOption.Edit -> Unit
                }
            }
        }.show()
    }

    private inner class CommentsAdapter : RecyclerView.Adapter<CommentHolder>() {
        var comments: List<Comment> = emptyList()

        override fun getItemCount() = comments.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CommentHolder(LinearLayout(parent.context))

        override fun onBindViewHolder(holder: CommentHolder, position: Int) = holder.bind(comments[position])
    }

    /**
     * The row is built in code: author, content and reply count are stacked on the left, and the
     * options button is on the right.
     */
    private inner class CommentHolder(private val row: LinearLayout) : RecyclerView.ViewHolder(row) {
        private val author = TextView(row.context).apply { setTypeface(typeface, Typeface.BOLD) }
        private val content = TextView(row.context)
        private val replies = TextView(row.context)
        private val options = TextView(row.context).apply { setText(R.string.item_details_comments_options_button) }

        init {
            // Set here because the row LinearLayout is created without layout params.
            row.layoutParams = RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // These padding values are raw pixels.
            row.setPadding(24, 16, 24, 16)
            val texts = LinearLayout(row.context).apply {
                orientation = VERTICAL
                addView(author)
                addView(content)
                addView(replies)
            }
            row.addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(options)
        }

        fun bind(comment: Comment) {
            author.text = comment.author
            content.text = comment.content
            // The replies line shows only when there is at least one reply.
            replies.text = context.getString(R.string.item_details_comments_replies_text, comment.repliesCount)
            replies.visibility = if (comment.repliesCount > 0) View.VISIBLE else View.GONE
            // The listeners read state when clicked, so they use the onAction current at that
            // moment.
            row.setOnClickListener { state?.onAction?.invoke(CommentsAction.Selected(comment)) }
            options.setOnClickListener { showOptions(comment) }
        }
    }
}
