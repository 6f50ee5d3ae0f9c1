/*
 * Base class for screens that show a list of child fragments in a ViewPager. onCreateView inflates
 * the layout, calls the setup hook, builds the pager adapter from getFragments and getTitles, then
 * lets subclasses choose the first page through selectDefaultPage. The current page is saved with
 * the instance state and restored in onActivityCreated, which runs after onCreateView and so
 * overrides the default page after recreation.
 */
package com.solnedex.gudakpro.main.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.main.FragmentPageAdapter;

import java.util.List;

public abstract class TabFragment extends BaseGalleryFragment {
    protected View mainView;
    private ViewPager mPager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_tab, container, false);
        // Runs before getFragments and getTitles so subclasses can load the data they page over.
        setup();

        mPager = (ViewPager) mainView.findViewById(R.id.pager);
        // Keeps one page on each side of the current page alive.
        mPager.setOffscreenPageLimit(1);
        TabLayout mTabLayout = (TabLayout) mainView.findViewById(R.id.pager_tab);
        mPager.setAdapter(new FragmentPageAdapter(getChildFragmentManager(), getFragments(), getTitles()));
        selectDefaultPage(mPager);
        return mainView;
    }

    /**
     * Default keeps the first page; subclasses override it to open on a specific item.
     */
    protected void selectDefaultPage(ViewPager pager) {

    }

    protected void setup() {

    }

    protected abstract List<? extends BaseGalleryFragment> getFragments();
    protected abstract List<String> getTitles();

    private final static String FRAGMENT_KEY = "PagerCurrentPosition";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // mPager is set in onCreateView, so saving assumes the view has been created.
        savedInstanceState.putInt(FRAGMENT_KEY, mPager.getCurrentItem());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState!=null)
        {
            int mPagerCurrentPosition = savedInstanceState.getInt(FRAGMENT_KEY);
            // The restored position replaces whatever selectDefaultPage chose during onCreateView.
            mPager.setCurrentItem(mPagerCurrentPosition);
        }
    }
}
