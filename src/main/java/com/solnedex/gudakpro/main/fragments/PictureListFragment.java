/*
 * Shows the pictures of one film in a grid and lets the user select, save, delete or open them,
 * switch between processed and original images, or send the film back for redevelopment. The film
 * id, date, URL and active flag come from the arguments set by newInstance, and a URL refreshed
 * after a deletion overrides the argument URL. The same selectedItems list is handed to the
 * adapter and changed by its selection callback, which also switches the toolbar between the
 * trash/save buttons and the state toggle. processedState decides both what the adapter shows and
 * whether file paths or names are used when saving or opening the slider. Delete and redevelop run
 * inside dataManager transactions and then return to FilmListFragment.
 */
package com.solnedex.gudakpro.main.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.main.DialogHelper;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.main.adapters.PictureAdapter;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.model.Picture;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.ObjectCallback;
import com.solnedex.gudakpro.media.KeyedCallback;
import com.solnedex.gudakpro.media.MediaUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PictureListFragment extends BaseGalleryFragment implements View.OnClickListener {
    private static final String KEY_FILM_ID = "KEY_FILM_ID";
    private static final String KEY_FILM_DATE = "KEY_FILM_DATE";
    private static final String KEY_FILM_URL = "KEY_FILM_URL";
    private static final String KEY_FILM_IS_ACTIVE = "KEY_FILM_IS_ACTIVE";
    /**
     * Live query result for this film's pictures; its change listeners are cleared before it is
     * replaced and when the view is destroyed.
     */
    private RealmResults<Picture> items;
    private PictureAdapter adapter;
    private View mainView;
    private RecyclerView mRecyclerView;
    private TextView mLabel;
    private ImageView mTrash;
    private AdView mAdView;
    /**
     * Pictures currently ticked in the grid; the same list object is passed to the adapter.
     */
    private List<Picture> selectedItems = new ArrayList<>();
    private TextView mState;
    private String filmUrl;
    private View mSave;
    /**
     * true means processed images are shown; it is read when saving and when opening the slider.
     */
    private Boolean processedState = true;
    private AlertDialog buyDialor;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_picture_list, container, false);
        setup();
        // The flag is inverted here because changeState inverts it again, so the first display
        // always uses true: true becomes false here, then true again, and the toggle is labelled
        // show_original.
        processedState = !processedState;
        changeState();
        return mainView;
    }

    private void setup() {
        mAdView = (AdView) mainView.findViewById(R.id.banner);
        // Ads load only when the feature flag is on and no express license is held; otherwise the
        // banner is removed and 20 px of top padding is added instead.
        if (AppPreferences.isFeatureEnabled() && !AppPreferences.hasExpressLicense()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
            mainView.setPadding(0, 20, 0, 0);
        }

        mainView.findViewById(R.id.back).setOnClickListener(this);
        mTrash = (ImageView) mainView.findViewById(R.id.trash);
        mState = (TextView) mainView.findViewById(R.id.state);
        mainView.findViewById(R.id.redevelop).setOnClickListener(this);
        mSave = mainView.findViewById(R.id.save);
        mSave.setOnClickListener(this);
        // An active film cannot be redeveloped, so its button is hidden but still takes up space.
        if (isActive()) {
            mainView.findViewById(R.id.redevelop).setVisibility(View.INVISIBLE);
        }
        mState.setOnClickListener(this);
        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
        mLabel = (TextView) mainView.findViewById(R.id.films_production_label);
        mLabel.setText(MediaUtils.formatDate(new Date(getFilmDate())));
        // Four columns in landscape and two in any other orientation.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setVisibility(View.VISIBLE);
        adapter = new PictureAdapter(getContext(), getPictureList(), selectedItems, new KeyedCallback<String>() {
            @Override
            public void onKeyed(Long id, String url) {
                // Opening a picture drops any current selection before the slider replaces this
                // screen.
                selectedItems.clear();
                showFragment(PictureSliderFragment.newInstance(id, getFilmId(), getFilmURL(), processedState), true);
            }
        }, new ObjectCallback() {
            @Override
            public void onValue(Object object) {
                // Tapping a picture toggles its membership, so a second tap on the same picture
                // deselects it.
                if (selectedItems.contains(object)) {
                    selectedItems.remove(object);
                } else {
                    selectedItems.add((Picture) object);
                }

                // With nothing selected the toolbar returns to the state toggle; one or more
                // selected pictures bring up trash and save.
                if (selectedItems.size() == 0) {
                    setEmptyTrash(true);
                    mState.setVisibility(View.VISIBLE);
                } else {
                    setEmptyTrash(false);
                }
            }
        });
        mRecyclerView.setAdapter(adapter);

    }

    private Long getFilmDate() {
        return getArguments() != null ? getArguments().getLong(KEY_FILM_DATE):null;
    }

    /**
     * true hides the trash and save buttons and removes their listeners, so hidden buttons cannot
     * be triggered, and shows the state toggle; false shows them and hides the state toggle.
     */
    private void setEmptyTrash(boolean empty) {
        if (empty) {
            mTrash.setImageResource(R.drawable.trashcan);
            mTrash.setVisibility(View.INVISIBLE);
            mTrash.setOnClickListener(null);
            mSave.setVisibility(View.INVISIBLE);
            mSave.setOnClickListener(null);
            mState.setVisibility(View.VISIBLE);
        } else {
            mTrash.setImageResource(R.drawable.trashcan);
            mTrash.setVisibility(View.VISIBLE);
            mTrash.setOnClickListener(this);
            mState.setVisibility(View.INVISIBLE);
            mSave.setVisibility(View.VISIBLE);
            mSave.setOnClickListener(this);
        }


    }

    /**
     * Detaches listeners from the previous result before querying again, so an old result does not
     * keep reporting changes.
     */
    private RealmResults<Picture> getPictureList() {
        if (items != null) {
            items.removeAllChangeListeners();
        }
        items = galleryActivity.dataManager.findPicturesByFilmId(getFilmId());
        return items;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                galleryActivity.onBackPressed();
                break;
            case R.id.redevelop:
                // The second action is the cancel branch and does nothing.
                DialogHelper.showConfirmDialogWithButton(getContext(), new GrantedAction() {
                    @Override
                    public void run() {
                        redevelop();
                    }
                }, new GrantedAction() {
                    @Override
                    public void run() {

                    }
                }, R.string.redevelop, R.string.redevelop_confirm_message, R.string.redevelop);
                break;
            case R.id.state:
                // Switching between processed and original display is gated behind the express
                // license.
                checkForLicense();
                break;
            case R.id.save:
                for (Picture picture : selectedItems) {
                    // The processed state picks the source: the file path when processed images
                    // are shown, the name otherwise.
                    MediaUtils.saveToGallery(processedState?picture.getFilePath():picture.getName(), getActivity(),false, true);
                }
                setEmptyTrash(true);
                selectedItems.clear();
                mRecyclerView.getAdapter().notifyDataSetChanged();
                break;
            case R.id.trash:
                DialogHelper.showRemovePictureDialog(getContext(), new GrantedAction() {
                    @Override
                    public void run() {
                        final List<String> urls = new ArrayList<>();
                        final Long thisFilmID = getFilmId();
                        final Long currentFilm = AppPreferences.getCurrentFilmId();
                        galleryActivity.dataManager.runInTransaction(new GrantedAction() {
                            @Override
                            public void run() {

                                // Files are removed from storage before each record is deleted,
                                // because getFilePath cannot be read from a deleted Realm object.
                                for (Picture item : selectedItems) {
                                    urls.add(item.getFilePath());
                                    PictureDetailsFragment.removeFileFromOS(item.getFilePath());
                                    item.deleteFromRealm();
                                }
                                setEmptyTrash(true);
                                // The summary is recomputed when the film is now empty and is not
                                // the current film, or when one of the deleted paths was the
                                // film's URL; the result replaces the argument URL in getFilmURL.
                                if (items.size() == 0 && !thisFilmID.equals(currentFilm)) {
                                    filmUrl = galleryActivity.dataManager.refreshSummary(getFilmId());
                                } else if (urls.contains(getFilmURL())) {
                                    filmUrl = galleryActivity.dataManager.refreshSummary(getFilmId());
                                }
                                urls.clear();
                                selectedItems.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                // Once the last picture is gone there is nothing left to list, so
                                // the screen goes back to the film list.
                                if (items.size() == 0) {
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
     * Clears the finished and redeveloped flags and stamps a new start date inside one
     * transaction, then starts the task service and returns to the film list.
     */
    private void redevelop() {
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
     * The label names the other mode: processed display shows show_original, original display
     * shows show_processed.
     */
    private void changeState() {
        processedState = !processedState;
        if (processedState) {
            mState.setText(R.string.show_original);
        } else {
            mState.setText(R.string.show_processed);
        }
        adapter.setShowProcessed(processedState);
        adapter.notifyDataSetChanged();
    }

    /**
     * Packs the film id, date, URL and active flag into the arguments; id and date are unboxed
     * here, so both must be non-null.
     */
    public static BaseGalleryFragment newInstance(Long id, Long date, String url, Boolean isActive) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_FILM_ID, id);
        bundle.putLong(KEY_FILM_DATE, date);
        bundle.putString(KEY_FILM_URL, url);
        bundle.putBoolean(KEY_FILM_IS_ACTIVE, isActive);
        PictureListFragment fragment = new PictureListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public Long getFilmId() {
        return getArguments() !=null?getArguments().getLong(KEY_FILM_ID):null;
    }


    public Boolean isActive() {
        return getArguments() != null? getArguments().getBoolean(KEY_FILM_IS_ACTIVE):null;
    }

    public String getFilmURL() {
        // A URL set by refreshSummary after a deletion takes priority over the URL passed in the
        // arguments.
        return filmUrl != null?filmUrl: getArguments() !=null?getArguments().getString(KEY_FILM_URL):null;
    }

    private void checkForLicense() {
        if (AppPreferences.hasExpressLicense()) {
            changeState();
        } else {
            DialogHelper.showPurchaseDialog(galleryActivity);
        }
    }

    /**
     * The dialog is built once and reused; the buy button is disabled when the billing service is
     * not ready, which has to happen after show() because AlertDialog buttons do not exist before
     * then.
     */
    private void showBuyProVersionPopUpDialog() {
        if (buyDialor == null) {
            createBuyDialog();
        }

        buyDialor.show();

        if (!AppPreferences.manager.serviceReady) {
            buyDialor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    private void createBuyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.please_purchase)
                .setTitle(R.string.this_is_pro_version_content)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (AppPreferences.manager != null) {
                                // Ends any pending asynchronous billing operation before a new
                                // purchase flow is started.
                                AppPreferences.manager.flagEndAsync();
                            }

                            // Starts the purchase of the "express" item with request code 10001,
                            // reporting to mPurchaseFinishedListener.
                            AppPreferences.manager.launchPurchaseFlow(getActivity(),
                                    "express",
                                    10001,
                                    mPurchaseFinishedListener,
                                    "DEVELOPER_PAYLOAD_PLACEHOLDER");

                        } catch (BillingHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        buyDialor = builder.create();
    }

    /**
     * Listener built through MediaUtils with an action that flips the display state via
     * changeState.
     */
    BillingHelper.CameraController mPurchaseFinishedListener = MediaUtils.createPurchaseListener(getActivity(), new GrantedAction() {
        @Override
        public void run() {
            changeState();
        }
    });

    @Override
    public void onDestroyView() {
        if (items != null) {
            items.removeAllChangeListeners();
        }
        super.onDestroyView();
        // Detaching the adapter lets the RecyclerView release its adapter once the view is torn
        // down.
        mRecyclerView.setAdapter(null);
    }
}
