/*
 * Typed references to a player container: the player view and its close button, plus the collapsed
 * thumbnail, title, subtitle, close button and info container. bind finds the seven children by id
 * one after another and stops at the first one that is absent. Otherwise it builds the binding
 * around the root FrameLayout. There is no inflate here, so the view must already be inflated.
 */
package tv.vhx.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;
import tv.vhx.video.player.PlayerView;

public final class VideoDetailsPlayerContainerBinding implements ViewBinding {
    /**
     * Typed as FrameLayout, and bind casts the given view to it.
     */
    private final FrameLayout rootView;

    public final PlayerView playerView;

    public final ImageView videoCloseButton;

    public final ImageView videoThumbnailCollapsed;

    public final TextView collapsedTitle;

    public final TextView collapsedSubtitle;

    public final ImageView collapsedCloseButton;

    /**
     * Any ViewGroup subclass found under collapsed_info_container satisfies the lookup.
     */
    public final ViewGroup collapsedInfoContainer;

    private VideoDetailsPlayerContainerBinding(FrameLayout rootView, PlayerView playerView, ImageView videoCloseButton,
            ImageView videoThumbnailCollapsed, TextView collapsedTitle, TextView collapsedSubtitle,
            ImageView collapsedCloseButton, ViewGroup collapsedInfoContainer) {
        this.rootView = rootView;
        this.playerView = playerView;
        this.videoCloseButton = videoCloseButton;
        this.videoThumbnailCollapsed = videoThumbnailCollapsed;
        this.collapsedTitle = collapsedTitle;
        this.collapsedSubtitle = collapsedSubtitle;
        this.collapsedCloseButton = collapsedCloseButton;
        this.collapsedInfoContainer = collapsedInfoContainer;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * Looks up the children in order and returns a binding only if all are found.
     */
    public static VideoDetailsPlayerContainerBinding bind(View view) {
        // missingId is reassigned before each of the seven lookups. When one lookup returns null,
        // it still holds that view's id for the message.
        int missingId = R.id.player_view;
        PlayerView playerView = ViewBindings.findChildViewById(view, missingId);
        if (playerView != null) {
            missingId = R.id.video_close_button;
            ImageView videoCloseButton = ViewBindings.findChildViewById(view, missingId);
            if (videoCloseButton != null) {
                missingId = R.id.video_thumbnail_collapsed;
                ImageView videoThumbnailCollapsed = ViewBindings.findChildViewById(view, missingId);
                if (videoThumbnailCollapsed != null) {
                    missingId = R.id.collapsed_title;
                    TextView collapsedTitle = ViewBindings.findChildViewById(view, missingId);
                    if (collapsedTitle != null) {
                        missingId = R.id.collapsed_subtitle;
                        TextView collapsedSubtitle = ViewBindings.findChildViewById(view, missingId);
                        if (collapsedSubtitle != null) {
                            missingId = R.id.collapsed_close_button;
                            ImageView collapsedCloseButton = ViewBindings.findChildViewById(view, missingId);
                            if (collapsedCloseButton != null) {
                                missingId = R.id.collapsed_info_container;
                                ViewGroup collapsedInfoContainer = ViewBindings.findChildViewById(view, missingId);
                                if (collapsedInfoContainer != null) {
                                    // The cast runs only after all seven views are found. A root
                                    // that is not a FrameLayout then throws ClassCastException
                                    // rather than the missing-view error.
                                    return new VideoDetailsPlayerContainerBinding((FrameLayout) view, playerView, videoCloseButton,
                                            videoThumbnailCollapsed, collapsedTitle, collapsedSubtitle, collapsedCloseButton,
                                            collapsedInfoContainer);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Names only the first absent view. For example, if both the title and the subtitle are
        // missing, the message ends in id/collapsed_title.
        throw new NullPointerException(String.format("Missing required view with ID: %s", view.getResources().getResourceName(missingId)));
    }
}
