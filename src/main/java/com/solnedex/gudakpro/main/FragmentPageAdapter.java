/*
 * Serves a pager its pages straight from the two lists given to the constructor: getItem returns
 * the already-built fragment at a position, getCount is the page list's size and getPageTitle
 * reads titles at the same index, so titles needs at least as many entries as pages. Both lists
 * are held by reference, not copied.
 */
package com.solnedex.gudakpro.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of pages with one title each.
 */
public class FragmentPageAdapter extends FragmentStatePagerAdapter {

    private final List<? extends Fragment> pages;
    private final List<String> titles;

    public FragmentPageAdapter(FragmentManager fragmentManager, List<? extends Fragment> pages, List<String> titles) {
        super(fragmentManager);
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
