/*
 * Base class for tabbed pager screens. onCreateView inflates fragment_tab and calls loadData. It
 * then builds a FragmentPageAdapter on the child fragment manager from createPages and
 * getPageTitles, and finally calls onPagerReady. The current page index is saved in
 * onSaveInstanceState and restored in onActivityCreated. Because onActivityCreated runs after
 * onCreateView, a restored position replaces the one set in onPagerReady.
 */
package com.solnedex.gudakpro.main.pictures;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.main.FragmentPageAdapter;

import java.util.List;

public abstract class TabPagerFragment extends BaseGalleryFragment {

    protected View rootView;

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tab, container, false);

        loadData();

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Keeps one page alive on each side of the current page.
        viewPager.setOffscreenPageLimit(1);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.pager_tab);

        // Java evaluates the arguments left to right, so createPages runs before getPageTitles.
        // Both must return lists in the same order.
        viewPager.setAdapter(new FragmentPageAdapter(getChildFragmentManager(), createPages(), getPageTitles()));

        onPagerReady(viewPager);
        return rootView;
    }

    /**
     * Hook for subclasses, called once the adapter is set; used for example to pick the starting
     * page.
     */
    protected void onPagerReady(ViewPager viewPager) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //this saves the page number
        outState.putInt("PagerCurrentPosition", viewPager.getCurrentItem());
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // Restore the pager position.
        if(inState != null) {
            final int currentPagerPosition = inState.getInt("PagerCurrentPosition");

            viewPager.setCurrentItem(currentPagerPosition);
        }
    }

    protected abstract List<String> getPageTitles();

    protected abstract List<? extends BaseGalleryFragment> createPages();

    // Called before the pages are created
    protected void loadData() {}
}
