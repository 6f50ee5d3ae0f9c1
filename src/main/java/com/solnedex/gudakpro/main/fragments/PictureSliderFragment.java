/*
 * Shows the pictures of one film as swipeable pages, one PictureDetailsFragment per picture, and
 * opens on the picture that was tapped. TabFragment calls setup first, which loads the pictures,
 * and only then builds pages and titles from that list and picks the start page. The arguments
 * carry the picture id, film id, film URL and whether processed images are shown.
 */
package com.solnedex.gudakpro.main.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.model.Picture;

import java.util.ArrayList;
import java.util.List;

public class PictureSliderFragment extends TabFragment {
    private static final String KEY_PICTURE_ID = "KEY_PICTURE_ID";
    private static final String KEY_FILM_ID = "KEY_FILM_ID";
    private static final String KEY_FILM_URL = "KEY_FILM_URL";
    public static final String KEY_PROCESSED_STATE = "KEY_PROCESSED_STATE";
    private List<Picture> pictures;

    @Override
    protected List<String> getTitles() {
        List<String> titles = new ArrayList<>();
        for (Picture picture : pictures) {
            // Each tab title is built from the picture id, e.g. "Picture 7".
            titles.add("Picture "+picture.getId());
        }
        return titles;
    }

    private List<PictureDetailsFragment> fragments;
    @Override
    protected List<PictureDetailsFragment> getFragments() {
        fragments = new ArrayList<>();
        for (Picture picture : pictures) {
            // The shown path follows the processed state, the film-URL flag is true only for the
            // picture whose file path equals the film URL, and the single-picture flag is true
            // when the film has exactly one picture.
            fragments.add(PictureDetailsFragment.newInstance(isProcessedState()?picture.getFilePath():picture.getName(), picture.getId(),
                    getFilmUrl() != null && getFilmUrl().equals(picture.getFilePath()), getFilmId(), pictures.size() == 1, picture.getFilePath(), picture.getName(), picture.getLastModifyDate()));
        }
        return fragments;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void setup() {
        // Must run before getFragments and getTitles, which both iterate this list.
        pictures = AppPreferences.getHelper().findPicturesByFilmId(getFilmId());
    }

    /**
     * Stores the ids with putLong, so pictureId and filmId must be non-null when passed.
     */
    public static BaseGalleryFragment newInstance(Long pictureId, Long filmId, String filmURL, Boolean processedState) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_PICTURE_ID, pictureId);
        bundle.putLong(KEY_FILM_ID, filmId);
        bundle.putString(KEY_FILM_URL, filmURL);
        bundle.putBoolean(KEY_PROCESSED_STATE, processedState);
        PictureSliderFragment fragment = new PictureSliderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    public Long getFilmId() {
        return getArguments() !=null?getArguments().getLong(KEY_FILM_ID):null;
    }

    public String getFilmUrl() {
        return getArguments() !=null?getArguments().getString(KEY_FILM_URL):null;
    }

    public Boolean isProcessedState() {
        return getArguments() != null?getArguments().getBoolean(PictureSliderFragment.KEY_PROCESSED_STATE):null;
    }

    public Long getPictureId() {
        return getArguments() != null?getArguments().getLong(KEY_PICTURE_ID):null;
    }

    @Override
    protected void selectDefaultPage(ViewPager pager) {
        pager.setCurrentItem(getCurrentPictureIndex());
    }

    /**
     * Linear search for the tapped picture; if it is not in the list, for example because it was
     * deleted, the pager starts at page 0.
     */
    private int getCurrentPictureIndex() {
        Long pictureId = getPictureId();
        for(int i = 0; i<pictures.size(); i++) {
            if(pictures.get(i).getId().equals(pictureId)) return i;
        }
        return 0;
    }
}
