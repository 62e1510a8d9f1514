/*
 * Shows the comment thread under one parent comment, as a child fragment that shares its parent
 * fragment's VideoDetailsViewModel. When the view is created, loadVideo reads the current video
 * from that view model and builds a CommentsController from the video and the Comment in the
 * arguments. It then pushes a CommentsView.State, whose setter forwards every later non-null
 * change to the view. The state's onAction lambda sends delete, post and report actions to the
 * controller and copies text to the clipboard, while permission requests go to the owner's
 * onActionCallback. Permission to comment is recomputed whenever the unlocked product ids change.
 */
package tv.vhx.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.disposables.Disposable
import tv.vhx.BaseFragment
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsViewModel

class CommentDetailFragment : BaseFragment() {

    /**
     * The private constructor closes the hierarchy, so Dismiss and RequestPermission are the only
     * actions an owner can receive.
     */
    abstract class Action private constructor() {
        object Dismiss : Action()

        class RequestPermission(val onPermissionGranted: () -> Unit) : Action()
    }

    private var disposable: Disposable? = null
    /**
     * Scoping the view model to the parent fragment makes this fragment share the parent's
     * instance; requireParentFragment throws if the fragment is not hosted as a child.
     */
    private val videoDetailsViewModelDelegate =
        viewModels<VideoDetailsViewModel>(
            ownerProducer = { requireParentFragment() }
        )
    private val videoDetailsViewModel: VideoDetailsViewModel
        get() = videoDetailsViewModelDelegate.value

    /**
     * A non-null value is pushed to the view before it is stored, if the view exists; a null value
     * is stored but leaves the view on its last state.
     */
    internal var state: CommentsView.State? = null
        set(value) {
            value?.let { commentsView?.state = it }
            field = value
        }

    /**
     * This callback is set only by newInstance and is not put in the arguments, so a fragment
     * created any other way keeps this no-op.
     */
    internal var onActionCallback: (action: Action) -> Unit = {}

    /**
     * This is null before onCreateView, after the view is destroyed, or when onCreateView returned
     * no view.
     */
    private val commentsView: CommentsView?
        get() = view as? CommentsView

    /**
     * This is null until the shared view model holds a video context, and then loadVideo builds
     * nothing.
     */
    private val currentVideoContext: ItemContext<OttVideo>?
        get() = videoDetailsViewModel.videoContext.value

    companion object {
        const val TAG = "tv.vhx.comment.CommentDetailFragment"
        const val COMMENT_KEY = "CommentDetailFragment.Comment"
        private const val CONTEXT_PARENT_KEY = "CommentDetailFragment.ContextParent"

        /**
         * to launch this fragment we need to call newInstance providing a Comment object
         */
        fun newInstance(
            comment: Comment,
            contextParent: ContextParent? = null,
            onActionCallback: (action: Action) -> Unit
        ): CommentDetailFragment {
            val fragment = CommentDetailFragment()
            val args = Bundle()
            // A null contextParent is stored as null and read back as null by getContextParent.
            args.putParcelable(COMMENT_KEY, comment)
            args.putParcelable(CONTEXT_PARENT_KEY, contextParent)
            fragment.arguments = args
            fragment.onActionCallback = onActionCallback
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the fragment has no context this returns null, and no view or state is created.
        return context?.let { CommentsView(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The state must exist before the observer runs, because state?.copy on a null state stays
        // null and the observer then changes nothing.
        loadVideo()

        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            val videoContext = currentVideoContext ?: return@observe
            val canComment = AccessController.canComment(videoContext)
            // Example: the state holds false and canComment returns true, so a copy with true is
            // assigned and the setter pushes it to the view; equal values skip the assignment and
            // the redundant view update.
            if (state?.hasPermissionToComment != canComment) {
                state = state?.copy(hasPermissionToComment = canComment)
            }
        }
    }

    private fun loadVideo() {
        currentVideoContext?.item?.let {
            val commentParent = arguments?.getParcelable<Comment>(COMMENT_KEY)
            buildStateFromItem(it, commentParent)
        }
    }

    override fun onStop() {
        super.onStop()
        disposable?.dispose()
    }

    /*********************************************************************************************\
     *                                        PRIVATE METHODS                                      *
    \*********************************************************************************************/

    private fun buildStateFromItem(video: OttVideo, commentParent: Comment?) {
        val itemContext = ItemContext(video, getContextParent())
        // The onAction lambda below captures this controller and commentParent, so every action
        // acts on the thread built here.
        val commentsController = CommentsController(itemContext, commentParent)
        state = CommentsView.State(
            source = commentsController.source,
            isActive = true,
            hasPermissionToComment = AccessController.canComment(itemContext),
            isPosting = false,
            onAction = { commentsAction ->
                when (commentsAction) {
                    is CommentsView.CommentsAction.Delete -> {
                        commentsController.delete(comment = commentsAction.comment) { result ->
                            when (result) {
                                CommentsController.Result.Success -> {
                                    // Deleting the parent comment itself leaves this thread with
                                    // nothing to show, so the fragment navigates back.
                                    if (commentsAction.comment == commentParent) {
                                        activity?.onBackPressed()
                                    }
                                }
                                is CommentsController.Result.Failed -> VHXApplication.showToast(result.reason)
                            }
                        }
                    }
                    is CommentsView.CommentsAction.Copy -> {
                        // The application context is used, so copying works even after the
                        // fragment is detached.
                        val clipboard = VHXApplication.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("Comment", commentsAction.comment.content)
                        clipboard.setPrimaryClip(clip)
                    }
                    is CommentsView.CommentsAction.Post -> {
                        // Posting is cleared in the callback whether the post succeeds or fails;
                        // only failures show a toast.
                        state = state?.copy(isPosting = true)
                        commentsController.post(commentsAction.content) { result ->
                            state = state?.copy(isPosting = false)
                            if (result is CommentsController.Result.Failed) {
                                VHXApplication.showToast(result.reason)
                            }
                        }
                    }
                    is CommentsView.CommentsAction.Report -> {
                        commentsController.report(commentsAction.comment) { result ->
                            if (result is CommentsController.Result.Failed) {
                                VHXApplication.showToast(result.reason)
                            }
                        }
                    }
                    is CommentsView.CommentsAction.RequestPermission -> {
                        // The view's onPermissionGranted lambda is passed on unchanged, so the
                        // owner can run it once permission is granted.
                        onActionCallback.invoke(Action.RequestPermission(commentsAction.onPermissionGranted))
                    }
                    CommentsView.CommentsAction.Dismiss -> activity?.onBackPressed()
                    is CommentsView.CommentsAction.Selected -> {
                        // Nothing to do
                    }
                }
            }
        )
    }

    private fun getContextParent(): ContextParent? {
        return arguments?.getParcelable(CONTEXT_PARENT_KEY)
    }

    /*********************************************************************************************\
     *                                       OVERRIDE METHODS                                      *
    \*********************************************************************************************/

    override fun onBackPressed(): Boolean {
        // Every back press routed here reports Dismiss to the owner before returning false.
        onActionCallback
                .invoke(Action.Dismiss)
        return false
    }
}
