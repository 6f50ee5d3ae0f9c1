/*
 * Lists one film's pictures in a grid, switches between processed and original images, and lets
 * the user select pictures to save or delete, or ask for the whole film to be redeveloped. The
 * pictures come from a Realm query by film id. The adapter is handed the same selectedPictures
 * list the fragment edits, so clearing that list and calling notifyDataSetChanged clears the
 * selection marks. A tap opens PictureSwipeFragment at that picture with the current view mode.
 * The selection callback adds or removes a picture and swaps the state label with the trash and
 * save buttons.
 */
package com.solnedex.gudakpro.main.pictures;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;
import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.KeyedCallback;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.media.ObjectCallback;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.main.DialogHelper;
import com.solnedex.gudakpro.main.adapters.PictureAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PictureListFragment extends BaseGalleryFragment implements View.OnClickListener {

    private RecyclerView recyclerView;

    /**
     * Shared with PictureAdapter, which reads it to mark the selected cells. It is cleared after
     * save, delete, or opening a picture.
     */
    private List<Picture> selectedPictures = new ArrayList<>();
    private ImageView trashButton;
    private View rootView;
    private TextView stateText;
    private View saveButton;
    /**
     * Starts true and is flipped twice on create (once before and once inside toggleProcessed),
     * ending true with the label and adapter in sync.
     */
    private Boolean showProcessed = true;
    private PictureAdapter pictureAdapter;
    private RealmResults<Picture> pictureResults;
    private TextView dateLabel;
    private AdView bannerAd;

    /**
     * The film date in milliseconds; initViews turns it into a Date for the label.
     */
    private Long getFilmDate() {
        return getArguments() != null ? getArguments().getLong("KEY_FILM_DATE") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_picture_list, container, false);

        initViews();

        // Pre-flips the flag so that toggleProcessed flips it back: true becomes false and then
        // true again, which also sets the label to "show original" and pushes the mode to the
        // adapter.
        showProcessed = !showProcessed;
        toggleProcessed();

        return rootView;
    }

    private void initViews() {
        bannerAd = (AdView) rootView.findViewById(R.id.banner);

        // No ad is shown when the feature is off or an express license is held; in that case the
        // root view gets a 20 px top padding.
        if (!AppPreferences.isFeatureEnabled() || AppPreferences.hasExpressLicense()) {
            bannerAd.setVisibility(View.GONE);
            rootView.setPadding(0, 20, 0, 0);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
            bannerAd.setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.back)
                .setOnClickListener(this);

        trashButton = (ImageView) rootView.findViewById(R.id.trash);

        stateText = (TextView) rootView.findViewById(R.id.state);

        rootView.findViewById(R.id.redevelop)
                .setOnClickListener(this);

        saveButton = rootView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        // The redevelop button is hidden, but keeps its space, for an active film.
        if (isActive()) {
            rootView.findViewById(R.id.redevelop).setVisibility(View.INVISIBLE);
        }

        stateText.setOnClickListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        dateLabel = (TextView) rootView.findViewById(R.id.films_production_label);
        dateLabel.setText(MediaUtils.formatDate(new Date(getFilmDate())));

        // Four columns in landscape and two otherwise.
        int spanCount;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 4;
        } else {
            spanCount = 2;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.VISIBLE);

        // The first callback opens the swipe pager at the tapped picture's id and clears any
        // selection first. The second callback toggles the picture in or out of the selection.
        pictureAdapter = new PictureAdapter(getContext(), queryPictures(), selectedPictures, new KeyedCallback<String>() {
            @Override
            public void onKeyed(Long key, String url) {

                selectedPictures.clear();
                showFragment(PictureSwipeFragment.newInstance(key, getFilmId(), getFilmUrl(), showProcessed), true);
            }
        }, new ObjectCallback() {
            @Override
            public void onValue(Object picture) {
                if (selectedPictures.contains(picture)) {
                    selectedPictures.remove(picture);
                } else {
                    selectedPictures.add((Picture) picture);
                }

                // An empty selection hides the trash and save buttons and shows the state label
                // again; a non-empty one shows the buttons.
                if (selectedPictures.size() == 0) {
                    updateActionButtons(true);
                    stateText.setVisibility(View.VISIBLE);
                } else {
                    updateActionButtons(false);
                }
            }
        });

        recyclerView.setAdapter(pictureAdapter);
    }

    /**
     * hide=true also detaches the click listeners, and hide=false attaches them again, so the
     * buttons only react while a selection exists.
     */
    private void updateActionButtons(boolean hide) {
        if (hide) {
            trashButton.setImageResource(R.drawable.trashcan);
            trashButton.setVisibility(View.INVISIBLE);
            trashButton.setOnClickListener(null);

            saveButton.setVisibility(View.INVISIBLE);
            saveButton.setOnClickListener(null);
            stateText.setVisibility(View.VISIBLE);
        } else {
            trashButton.setImageResource(R.drawable.trashcan);
            trashButton.setVisibility(View.VISIBLE);
            trashButton.setOnClickListener(this);

            stateText.setVisibility(View.INVISIBLE);

            saveButton.setVisibility(View.VISIBLE);
            saveButton.setOnClickListener(this);
        }

    }

    /**
     * Removes the change listeners from the previous result set before replacing it, so that old
     * listeners do not stay attached.
     */
    private RealmResults<Picture> queryPictures() {
        if (pictureResults != null) {
            pictureResults.removeAllChangeListeners();
        }

        pictureResults = galleryActivity.dataManager.findPicturesByFilmId(getFilmId());
        return pictureResults;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                galleryActivity.onBackPressed();
                break;
            case R.id.redevelop:
                // Redevelops only after confirmation; the second action is empty, so cancelling
                // does nothing.
                DialogHelper.showConfirmDialogWithButton(getContext(), new GrantedAction() {
                    @Override
                    public void run() {
                        redevelopFilm();
                    }
                }, new GrantedAction() {
                    @Override
                    public void run() {
                    }
                }, R.string.redevelop, R.string.redevelop_confirm_message, R.string.redevelop);
                break;
            case R.id.state:
                onStateTapped();
                break;
            case R.id.save:
                // Each selected picture is saved, then the selection is cleared and the grid is
                // redrawn without marks.
                for (Picture picture : selectedPictures) {

                    // Saves the file matching the current view mode: the file path when
                    // showProcessed, otherwise the name.
                    MediaUtils.saveToGallery(showProcessed ? picture.getFilePath() : picture.getName(), getActivity(), false, true);
                }
                updateActionButtons(true);
                selectedPictures.clear();
                recyclerView.getAdapter().notifyDataSetChanged();

                break;
            case R.id.trash:
                DialogHelper.showRemovePictureDialog(getContext(), new GrantedAction() {
                    @Override
                    public void run() {

                        final List<String> deletedPaths = new ArrayList<String>();
                        final Long thisFilmId = getFilmId();
                        final Long currentFilmId = AppPreferences.getCurrentFilmId();

                        // Runs in one transaction: for each selected picture it deletes the file
                        // at its file path and the Realm object. The original stored under the
                        // name is not touched.
                        galleryActivity.dataManager.runInTransaction(new GrantedAction() {
                            @Override
                            public void run() {
                                for (Picture selected : selectedPictures) {
                                    deletedPaths.add(selected.getFilePath());
                                    PictureDetailsFragment.deleteFile(selected.getFilePath());
                                    selected.deleteFromRealm();
                                }

                                updateActionButtons(true);

                                // Example: deleting the cover picture of a three-picture film
                                // makes thisIsDeleted true. The summary is then refreshed and the
                                // new cover URL is cached so that getFilmUrl returns it. The
                                // summary is also refreshed when the film is emptied and is not
                                // the current film.
                                final boolean isActualFilmFullyEmpty = pictureResults.size() == 0 && !thisFilmId.equals(currentFilmId);
                                final boolean thisIsDeleted = deletedPaths.contains(getFilmUrl());

                                if (isActualFilmFullyEmpty) {
                                    cachedFilmUrl = galleryActivity.dataManager.refreshSummary(getFilmId());
                                } else if (thisIsDeleted) {
                                    cachedFilmUrl = galleryActivity.dataManager.refreshSummary(getFilmId());
                                }
                                deletedPaths.clear();
                                selectedPictures.clear();
                                recyclerView.getAdapter().notifyDataSetChanged();
                                // Once the film has no pictures left, the screen switches to the
                                // film list.
                                if (pictureResults.size() == 0) {
                                    showFragment(new FilmListFragment(), false);
                                }
                            }
                        });


                    }
                }, null);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the finished and redeveloped flags and stamps the redevelopment start date. It then
     * starts the task service and returns to the film list.
     */
    private void redevelopFilm() {
        final Film film = galleryActivity.dataManager.findFilmById(getFilmId());
        galleryActivity.dataManager.runInTransaction(new GrantedAction() {
            @Override
            public void run() {
                film.setFinished(false);
                film.setRedeveloped(false);
                film.setRedevelopmentInitDate(new Date());
            }
        });

        MediaUtils.startTaskService(getActivity());

        showFragment(new FilmListFragment(), false);
    }

    /**
     * The label names the other mode, so showing processed pictures offers "show original".
     */
    private void toggleProcessed() {
        showProcessed = !showProcessed;

        if (showProcessed) {
            stateText.setText(R.string.show_original);
        } else {
            stateText.setText(R.string.show_processed);
        }

        pictureAdapter.setShowProcessed(showProcessed);
        pictureAdapter.notifyDataSetChanged();
    }

    public static BaseGalleryFragment newInstance(Long filmId, Long filmDate, String url, Boolean active) {
        Bundle args = new Bundle();
        args.putLong("KEY_FILM_ID", filmId);
        args.putLong("KEY_FILM_DATE", filmDate);
        args.putString("KEY_FILM_URL", url);
        args.putBoolean("KEY_FILM_IS_ACTIVE", active);

        final PictureListFragment fragment = new PictureListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Long getFilmId() {
        return getArguments() != null ? getArguments().getLong("KEY_FILM_ID") : null;
    }

    public Boolean isActive() {
        return getArguments() != null ? getArguments().getBoolean("KEY_FILM_IS_ACTIVE") : null;
    }

    /**
     * Set after a delete refreshes the film summary; when non-null it overrides the URL passed in
     * the arguments.
     */
    private String cachedFilmUrl;

    public String getFilmUrl() {

        return cachedFilmUrl != null ? cachedFilmUrl : getArguments() != null ? getArguments().getString("KEY_FILM_URL") : null;
    }

    /**
     * Without an express license, the invite dialog is shown instead of switching the view mode.
     */
    private void onStateTapped() {
        if (AppPreferences.hasExpressLicense()) {
            toggleProcessed();
        } else {
            DialogHelper.showInviteDialog(galleryActivity);
        }
    }

    // Purchase listener that switches the shown picture state when triggered
    BillingHelper.CameraController dialogHandle =
            MediaUtils.createPurchaseListener(getActivity(), new GrantedAction() {
                @Override
                public void run() {
                    toggleProcessed();
                }
            });

    /**
     * Detaches the Realm listeners and the adapter when the view is torn down.
     */
    @Override
    public void onDestroyView() {
        if (pictureResults != null) {
            pictureResults.removeAllChangeListeners();
        }
        super.onDestroyView();
        recyclerView.setAdapter(null);
    }
}
