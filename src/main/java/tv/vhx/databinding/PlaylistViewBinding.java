/*
 * Binds a playlist layout's three child views, an action image, a list and a title text, to typed
 * fields. inflate adds the layout under a required parent and then binds that parent, while bind
 * looks each view up in a fixed order and throws on the first one not found.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import java.util.Objects;

import tv.vhx.R;

public final class PlaylistViewBinding implements ViewBinding {
    private final View rootView;

    public final ImageView playlistItemsAction;

    public final RecyclerView playlistRecyclerView;

    public final TextView playlistTitleText;

    /**
     * Private, so every instance comes from bind with all three views already found non-null.
     */
    private PlaylistViewBinding(View rootView, ImageView playlistItemsAction, RecyclerView playlistRecyclerView, TextView playlistTitleText) {
        this.rootView = rootView;
        this.playlistItemsAction = playlistItemsAction;
        this.playlistRecyclerView = playlistRecyclerView;
        this.playlistTitleText = playlistTitleText;
    }

    @Override
    public View getRoot() {
        return this.rootView;
    }

    public static PlaylistViewBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        Objects.requireNonNull(viewGroup, "parent");
        // With a non-null root this overload attaches the inflated views to the parent, so bind
        // must search the parent rather than a returned view.
        layoutInflater.inflate(R.layout.playlist_view, viewGroup);
        return bind(viewGroup);
    }

    public static PlaylistViewBinding bind(View view) {
        // Tracks the id of the child view that is looked up, for the error message
        int missingId = R.id.playlist_items_action;
        ImageView itemsAction = ViewBindings.findChildViewById(view, R.id.playlist_items_action);
        if (itemsAction != null) {
            missingId = R.id.playlist_recycler_view;
            RecyclerView recyclerView = ViewBindings.findChildViewById(view, R.id.playlist_recycler_view);
            if (recyclerView != null) {
                missingId = R.id.playlist_title_text;
                TextView titleText = ViewBindings.findChildViewById(view, R.id.playlist_title_text);
                if (titleText != null) {
                    return new PlaylistViewBinding(view, itemsAction, recyclerView, titleText);
                }
            }
        }
        // Reached when a lookup returns null; if, say, the list is missing, missingId was set to
        // its id and the title lookup never ran.
        throw new NullPointerException(String.format("Missing required view with ID: %s", view.getResources().getResourceName(missingId)));
    }
}
