/*
 * Typed references to the buy, rent and terms views of a purchase details layout. They are built
 * only by bind from an already inflated view, since this binding has no inflate of its own.
 */
package tv.vhx.databinding;

import android.view.View;
import android.widget.TextView;
import tv.vhx.ui.subscription.TvIasActionView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tv.vhx.R;

public final class TvPurchaseDetailsLayoutBinding implements ViewBinding {
    /**
     * Kept as a plain View, because bind stores whatever view it is given with no cast.
     */
    private final View rootView;

    public final TvIasActionView buyButton;

    public final TvIasActionView rentButton;

    public final TextView termsOfService;

    private TvPurchaseDetailsLayoutBinding(View rootView, TvIasActionView buyButton, TvIasActionView rentButton, TextView termsOfService) {
        this.rootView = rootView;
        this.buyButton = buyButton;
        this.rentButton = rentButton;
        this.termsOfService = termsOfService;
    }

    @Override
    public View getRoot() {
        return this.rootView;
    }

    /**
     * Returns a binding only if every view is found; else names the first missing one.
     */
    public static TvPurchaseDetailsLayoutBinding bind(View view) {
        int missingId;
        // Each lookup first records its id in missingId, so a failure reports whichever of the
        // buy, rent or terms views was absent.
        missingId = R.id.buy_button;
        TvIasActionView buyButton = (TvIasActionView) ViewBindings.findChildViewById(view, R.id.buy_button);
        if (buyButton != null) {
            missingId = R.id.rent_button;
            TvIasActionView rentButton = (TvIasActionView) ViewBindings.findChildViewById(view, R.id.rent_button);
            if (rentButton != null) {
                missingId = R.id.terms_of_service;
                TextView termsOfService = (TextView) ViewBindings.findChildViewById(view, R.id.terms_of_service);
                if (termsOfService != null) {
                    return new TvPurchaseDetailsLayoutBinding(view, buyButton, rentButton, termsOfService);
                }
            }
        }
        // Reached only when a lookup returned null. For example, a missing rent button gives a
        // message ending in id/rent_button.
        throw new NullPointerException(String.format("Missing required view with ID: %s", view.getResources().getResourceName(missingId)));
    }
}
