/*
 * Typed reference to the label inside a more-options button layout, made by bind from an already
 * inflated view.
 */
package tv.vhx.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class TvPurchaseMoreOptionsButtonBinding implements ViewBinding {
    /**
     * Any View type is accepted as root, since it is stored without a cast.
     */
    private final View rootView;

    public final TextView moreOptionsLabel;

    private TvPurchaseMoreOptionsButtonBinding(View rootView, TextView moreOptionsLabel) {
        this.rootView = rootView;
        this.moreOptionsLabel = moreOptionsLabel;
    }

    @Override
    public View getRoot() {
        return this.rootView;
    }

    /**
     * Returns a binding only if every view is found; else names the first missing one.
     */
    public static TvPurchaseMoreOptionsButtonBinding bind(View view) {
        int missingId;
        // Only one id is looked up, so missingId never changes.
        missingId = R.id.more_options_label;
        TextView moreOptionsLabel = (TextView) ViewBindings.findChildViewById(view, R.id.more_options_label);
        if (moreOptionsLabel != null) {
            return new TvPurchaseMoreOptionsButtonBinding(view, moreOptionsLabel);
        }
        // Reached only when the label is absent, so the message names more_options_label.
        throw new NullPointerException(String.format("Missing required view with ID: %s", view.getResources().getResourceName(missingId)));
    }
}
