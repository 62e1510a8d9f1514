/*
 * Typed references to the views of the fragment_video_detail layout. inflate builds the layout and
 * hands it to bind. bind throws an exception naming the first required child it cannot find.
 */
package tv.vhx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import tv.vhx.R;
import tv.vhx.video.VideoDetailTabLayout;

public final class FragmentVideoDetailBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final ConstraintLayout container;

    public final VideoDetailTabLayout tabLayout;

    public final View videoDetailLoading;

    public final ViewPager2 viewPager;

    /**
     * container and rootView are the same object, since the root is the layout's container.
     */
    private FragmentVideoDetailBinding(ConstraintLayout rootView, VideoDetailTabLayout tabLayout, View videoDetailLoading,
            ViewPager2 viewPager) {
        this.rootView = rootView;
        this.container = rootView;
        this.tabLayout = tabLayout;
        this.videoDetailLoading = videoDetailLoading;
        this.viewPager = viewPager;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * The layout is inflated detached and then added by hand, so bind receives the layout's root.
     * Inflating with attach set to true would return the parent instead.
     */
    public static FragmentVideoDetailBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_video_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root is the layout's ConstraintLayout ("container"); the other views are looked up in order.
     */
    public static FragmentVideoDetailBinding bind(View view) {
        // missingId is set before each lookup so the exception below names the view that was not
        // found.
        int missingId = R.id.tab_layout;
        VideoDetailTabLayout tabLayout = ViewBindings.findChildViewById(view, missingId);
        if (tabLayout != null) {
            missingId = R.id.video_detail_loading;
            View videoDetailLoading = ViewBindings.findChildViewById(view, missingId);
            if (videoDetailLoading != null) {
                missingId = R.id.view_pager;
                ViewPager2 viewPager = ViewBindings.findChildViewById(view, missingId);
                if (viewPager != null) {
                    // A root that is not a ConstraintLayout throws ClassCastException here instead
                    // of the missing-view error.
                    return new FragmentVideoDetailBinding((ConstraintLayout) view, tabLayout, videoDetailLoading, viewPager);
                }
            }
        }
        // getResourceName renders the id in package:id/entry form, for example ending in
        // id/view_pager.
        throw new NullPointerException(String.format("Missing required view with ID: %s", view.getResources().getResourceName(missingId)));
    }
}
