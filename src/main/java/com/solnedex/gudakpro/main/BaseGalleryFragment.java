package com.solnedex.gudakpro.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.solnedex.gudakpro.R;

/**
 * Base of the gallery screens: knows its GalleryActivity while attached and swaps screens in the
 * gallery's container.
 */
public class BaseGalleryFragment extends Fragment {

    protected GalleryActivity galleryActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when hosted by any activity other than GalleryActivity.
        galleryActivity = (GalleryActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, showFragment throws NullPointerException.
        galleryActivity = null;
    }

    /**
     * Replaces the shown gallery screen with fragment, optionally so that back returns here;
     * otherwise the older back-stack entries are dropped.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        if (!addToBackStack) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the new screen
            // becomes the root and back leaves the gallery.
            galleryActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = galleryActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * A root screen fills the gallery container; its views are taken apart when its view is
     * destroyed. Pages inside a pager answer false.
     */
    protected boolean isRootScreen() {
        return true;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        // Pager pages answer false, so a page's views are left to the pager.
        if (isRootScreen() && view instanceof ViewGroup) {
            ((ViewGroup) view).removeAllViews();
        }
        super.onDestroyView();
    }
}
