/*
 * Pages through a film's pictures, one PictureDetailsFragment per picture, opening at the picture
 * that was tapped in the grid. TabPagerFragment calls loadData first, so the picture list is
 * filled before createPages and getPageTitles read it. Each page is given the displayed path
 * chosen by the processed flag, a cover flag, and a last flag.
 */
package com.solnedex.gudakpro.main.pictures;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.solnedex.gudakpro.model.Picture;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.BaseGalleryFragment;

import java.util.ArrayList;
import java.util.List;

public class PictureSwipeFragment extends TabPagerFragment {

    private List<Picture> pictures;
    private List<PictureDetailsFragment> pictureItems;

    @Override
    protected List<String> getPageTitles() {
        final List<String> titles = new ArrayList<>();

        for (Picture picture : pictures) {
            titles.add("Picture " + picture.getId());
        }

        return titles;
    }

    @Override
    protected List<PictureDetailsFragment> createPages() {
        pictureItems = new ArrayList<>();
        for (Picture picture : pictures) {
            // When the processed flag is set, the file path is displayed; otherwise the name is
            // used. Both are passed on as the filtered and original paths.
            PictureDetailsFragment fragment = PictureDetailsFragment.newInstance(getProcessed() ? picture.getFilePath()
                            : picture.getName(),
                    picture.getId(),
                    getFilmUrl() != null && getFilmUrl().equals(picture.getFilePath()),
                    getFilmId(),
                    pictures.size() == 1,
                    picture.getFilePath(),
                    picture.getName(),
                    picture.getLastModifyDate());
            pictureItems.add(fragment);
        }

        return pictureItems;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void loadData() {
        pictures = AppPreferences.getHelper().findPicturesByFilmId(getFilmId());
    }

    public static BaseGalleryFragment newInstance(Long pictureId, Long filmId, String filmUrl, Boolean isProcessed) {
        Bundle args = new Bundle();
        args.putLong("KEY_PICTURE_ID", pictureId);
        args.putLong("KEY_FILM_ID", filmId);
        args.putString("KEY_FILM_URL", filmUrl);
        args.putBoolean("KEY_PROCESSED_STATE", isProcessed);

        final PictureSwipeFragment fragment = new PictureSwipeFragment();
        fragment.setArguments(args);
        return fragment;
    }


    public Long getFilmId() {
        return getArguments() != null ? getArguments().getLong("KEY_FILM_ID") : null;
    }

    public String getFilmUrl() {
        return getArguments() != null ? getArguments().getString("KEY_FILM_URL") : null;
    }


    public Boolean getProcessed() {
        return getArguments() != null ? getArguments().getBoolean("KEY_PROCESSED_STATE") : null;
    }


    public Long getPictureId() {
        return getArguments() != null ? getArguments().getLong("KEY_PICTURE_ID") : null;
    }

    @Override
    protected void onPagerReady(ViewPager viewPager) {
        viewPager.setCurrentItem(findPictureIndex());
    }

    /**
     * Linear search by picture id. When no id matches, it falls back to the first page (index 0).
     */
    private int findPictureIndex() {

        final Long pictureId = getPictureId();
        int i = 0;
        for (; i < pictures.size(); i++) {
            Picture picture = pictures.get(i);
            if (picture.getId().equals(pictureId)) {
                return i;
            }
        }

        return 0;
    }

}
