/*
 * Typed references to a product's details button, item text, thumbnail and title, made by bind
 * from an inflated view. bind looks the four children up one after another and stops at the first
 * one that is missing.
 */
package tv.vhx.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class TvPurchaseProductDetailsLayoutBinding implements ViewBinding {
    private final View rootView;

    /**
     * The button is typed as a plain View, so its lookup accepts any view class under that id.
     */
    public final View productDetailsButton;

    public final TextView productItems;

    public final ImageView productThumbnail;

    public final TextView productTitle;

    private TvPurchaseProductDetailsLayoutBinding(View rootView, View productDetailsButton, TextView productItems, ImageView productThumbnail, TextView productTitle) {
        this.rootView = rootView;
        this.productDetailsButton = productDetailsButton;
        this.productItems = productItems;
        this.productThumbnail = productThumbnail;
        this.productTitle = productTitle;
    }

    @Override
    public View getRoot() {
        return this.rootView;
    }

    /**
     * Returns a binding only if every view is found; else names the first missing one.
     */
    public static TvPurchaseProductDetailsLayoutBinding bind(View view) {
        int missingId;
        // missingId moves to each id before its lookup, so the exception below reports the first
        // absent child in the order button, items, thumbnail, title.
        missingId = R.id.product_details_button;
        View productDetailsButton = (View) ViewBindings.findChildViewById(view, R.id.product_details_button);
        if (productDetailsButton != null) {
            missingId = R.id.product_items;
            TextView productItems = (TextView) ViewBindings.findChildViewById(view, R.id.product_items);
            if (productItems != null) {
                missingId = R.id.product_thumbnail;
                ImageView productThumbnail = (ImageView) ViewBindings.findChildViewById(view, R.id.product_thumbnail);
                if (productThumbnail != null) {
                    missingId = R.id.product_title;
                    TextView productTitle = (TextView) ViewBindings.findChildViewById(view, R.id.product_title);
                    if (productTitle != null) {
                        // The root is stored as given, without a cast, so it may be any View.
                        return new TvPurchaseProductDetailsLayoutBinding(view, productDetailsButton, productItems, productThumbnail, productTitle);
                    }
                }
            }
        }
        // For example, a layout with a button and items but no thumbnail fails here naming
        // product_thumbnail, even if the title is also missing.
        throw new NullPointerException(String.format("Missing required view with ID: %s", view.getResources().getResourceName(missingId)));
    }
}
