/*
 * Shows a grid of developed films, a countdown to the next film waiting to be redeveloped, and
 * buttons to delete selected films, open settings, import a gallery image or return to the camera.
 * setup wires the views, then refreshFragmentData counts the waiting films and starts the
 * countdown, and setListData builds the adapter over a live Realm result with a change listener.
 * The adapter field also works as a flag: null means the grid must be rebuilt, and the change
 * listener, the countdown's end and the activity's refresh listener rebuild only in that case.
 * selectedItems is shared with the adapter and decides whether the trash or the express button
 * shows. Imported images are rotated according to their EXIF orientation and saved on the
 * activity's background handler.
 */
package com.solnedex.gudakpro.main.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.main.DialogHelper;
import com.solnedex.gudakpro.main.FilterHelper;
import com.solnedex.gudakpro.main.MainActivity;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.main.adapters.FilmAdapter;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.utils.IMultimediaPicker;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.ObjectCallback;
import com.solnedex.gudakpro.media.PictureCallback;
import com.solnedex.gudakpro.utils.PicturesPicker;
import com.solnedex.gudakpro.media.MediaUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * OnClickListener handles the four buttons, IMultimediaPicker receives images from PicturesPicker,
 * and GrantedAction lets the fragment itself serve as the activity's back listener through run.
 */
public class FilmListFragment extends BaseGalleryFragment implements View.OnClickListener, IMultimediaPicker, GrantedAction {
    private View mainView;
    private TextView mProductionLabel;
    private TextView mProductionTimer;
    private AdView mAdView;
    private ImageView mTrash;
    private ImageView mExpress;
    private RecyclerView mRecyclerView;
    private View mEmptyListView;
    /**
     * Recomputed on every refresh; setEmptyList reads it to choose its message, so it must be
     * assigned before the list can be found empty.
     */
    private List<Film> filmsInProduction;
    private RealmResults<Film> filmList;
    /**
     * The same list object is handed to the adapter, so toggling entries here is what the adapter
     * sees as the selection.
     */
    private List<Film> selectedItems = new ArrayList<>();
    private PicturesPicker picturesPicker;
    private FilmAdapter adapter;
    /**
     * Only one countdown is kept: it is cancelled before being replaced, on pause and when leaving
     * for the camera.
     */
    private CountDownTimer timer;
    /**
     * Once a purchase completes, its action hides the express button and the banner and starts the
     * task service.
     */
    public BillingHelper.CameraController mPurchaseFinishedListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_film_list, container, false);

        setup();

        // Registering this fragment makes a back press call run, which goes through goBackToCamera
        // and its interstitial logic.
        galleryActivity.setBackListener(this);
        return mainView;
    }

    private void setup() {
        picturesPicker = new PicturesPicker(getContext(), this, this);

        mAdView = (AdView) mainView.findViewById(R.id.banner);
        // Banner ads load only when the feature is enabled and no express license is owned;
        // otherwise the banner is removed and the root gets 20 pixels of top padding in its place.
        if (AppPreferences.isFeatureEnabled() && !AppPreferences.hasExpressLicense()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
            mainView.setPadding(0, 20, 0, 0);
        }
        mEmptyListView = mainView.findViewById(R.id.empty_list_view);

        mainView.findViewById(R.id.back).setOnClickListener(this);
        mainView.findViewById(R.id.import_button).setOnClickListener(this);
        mTrash = (ImageView) mainView.findViewById(R.id.trash);
        mExpress = (ImageView) mainView.findViewById(R.id.express);
        mExpress.setOnClickListener(this);
        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
        mProductionLabel = (TextView) mainView.findViewById(R.id.films_production_label);
        mProductionTimer = (TextView) mainView.findViewById(R.id.films_production_timer);

        // The express button starts visible and is hidden only while at least one film is
        // selected.
        showExpressButton(View.VISIBLE);

        // Passing true keeps the stored redevelopment deadlines; only the settings dialog passes
        // false to reset them.
        refreshFragmentData(true);

        mPurchaseFinishedListener = MediaUtils.createPurchaseListener(getActivity(), new GrantedAction() {
            @Override
            public void run() {
                showExpressButton(View.INVISIBLE);
                mAdView.setVisibility(View.GONE);
                MediaUtils.startTaskService(getActivity());
            }
        });

        // Four columns in landscape, two in any other orientation.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(),
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 2));
        mRecyclerView.setLayoutManager(mLayoutManager);
        // setListData first removes the previous change listeners, so calling it again here does
        // not stack a second listener on the results.
        setListData();
        // Nulling the adapter makes the next rebuild check recreate the grid, whether that check
        // runs in the no-waiting-films branch, after the countdown ends or in the change listener.
        galleryActivity.setRefreshListener(new GrantedAction() {
            @Override
            public void run() {
                adapter = null;
                refreshFragmentData(true);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The adapter and Realm listeners are detached before the view goes, and mRecyclerView is
        // nulled so the change listener and the delayed countdown refresh skip UI work afterwards.
        mRecyclerView.setAdapter(null);
        mRecyclerView.destroyDrawingCache();
        removeChangeListeners();
        mRecyclerView = null;
        super.onDestroyView();
    }

    /**
     * Example: with three waiting films the label reads "3 " followed by the films_waiting string,
     * and the countdown targets the earliest of their three deadlines.
     */
    private void refreshFragmentData(boolean dontRecalalculateDevelopmentDate) {
        filmsInProduction = galleryActivity.dataManager.findReadyToRedevelop();
        if (filmsInProduction.size() > 0) {
            mProductionLabel.setVisibility(View.VISIBLE);
            mProductionTimer.setVisibility(View.VISIBLE);
            String productionString = filmsInProduction.size() + " " + getString(R.string.films_waiting);
            mProductionLabel.setText(productionString);

            // The reset runs inside a transaction and before the nearest deadline is read, so the
            // countdown is built from the new dates; the task service is then restarted with them.
            if (!dontRecalalculateDevelopmentDate) {
                galleryActivity.dataManager.runInTransaction(new GrantedAction() {
                    @Override
                    public void run() {
                        for (Film item : filmsInProduction)
                            item.resetExpectedDate();
                    }
                });
                MediaUtils.startTaskService(galleryActivity);
            }

            // Safe to read index 0 here because this branch runs only when at least one film is
            // waiting.
            Date firstDelayDate = getNearestDateWithDelay(filmsInProduction);
            long delay = MediaUtils.computeRemainingTime(firstDelayDate.getTime(), 0L);
            // Cancelling first keeps two countdowns from writing to the same timer label.
            if (timer != null) timer.cancel();
            timer = MediaUtils.startCountdown(galleryActivity, mProductionTimer,delay, R.string.next_film, null, new GrantedAction() {
                @Override
                public void run() {
                    // Refresh shortly after the countdown ends, when the next film is developed
                    Handler handler = new Handler();
                    // The 500 ms wait gives the data time to change after the deadline passes; the
                    // null checks cover a view or activity that was destroyed during the wait.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mRecyclerView != null) {
                                if (adapter == null)
                                    setListData();
                                if (getActivity() != null) {
                                    refreshFragmentData(true);
                                }
                            }
                        }
                    }, 500);
                }
            });
        } else {
            mProductionLabel.setVisibility(View.INVISIBLE);
            mProductionTimer.setVisibility(View.INVISIBLE);
            // With nothing waiting, the grid is rebuilt only when the adapter was cleared, leaving
            // an existing grid untouched.
            if (galleryActivity != null && mRecyclerView != null)
                if (adapter == null)
                    setListData();
        }
    }

    @Override
    public void onResume() {
        // The data manager is reopened if needed before refreshFragmentData queries it.
        if (galleryActivity != null && !galleryActivity.dataManager.isOpen())
            galleryActivity.dataManager.reopen();
        refreshFragmentData(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        // The countdown is stopped while paused; onResume starts a fresh one through
        // refreshFragmentData.
        if (timer != null) timer.cancel();
        super.onPause();
    }

    /**
     * Linear scan for the earliest deadline; the list must not be empty, and ties keep the earlier
     * entry. Example: deadlines 10:00, 9:30 and 11:00 give 9:30.
     */
    private Date getNearestDateWithDelay(List<Film> list) {
        Date nearestDate = list.get(0).getRedevelopmentDeadline();
        for (Film item : list) {
            if (nearestDate.compareTo(item.getRedevelopmentDeadline()) > 0)
                nearestDate = item.getRedevelopmentDeadline();
        }
        return nearestDate;
    }


    private void setListData() {
        removeChangeListeners();
        filmList = galleryActivity.dataManager.findDevelopedFilms();
        // The listener only switches between the grid and the empty view: it rebuilds when results
        // appear with no adapter, and shows the empty view when none remain.
        filmList.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Film>>() {
            @Override
            public void onChange(RealmResults<Film> object, OrderedCollectionChangeSet changeSet) {
                Log.d("On Change Listener", "On change");
                if (galleryActivity != null) {
                    if (mRecyclerView != null) {
                        // Calling setListData from inside the listener replaces filmList and this
                        // listener with new ones.
                        if (object.size() > 0 && adapter == null)
                            setListData();
                        if (object.size() == 0)
                            setEmptyList();
                    }
                }
            }
        });
        if (filmList.size() != 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            adapter = new FilmAdapter(getContext(), filmList, selectedItems,
                    new PictureCallback() {
                        @Override
                        public void onFilmSelected(Long id, Long date, String url, Boolean active) {
                            // The selection is cleared and the back listener released before the
                            // film's pictures open; the last argument tells the next fragment
                            // whether this is the film currently in the camera.
                            selectedItems.clear();
                            galleryActivity.setBackListener(null);
                            showFragment(PictureListFragment.newInstance(id, date, url, id.equals(AppPreferences.getCurrentFilmId())), true);
                        }
                    },
                    new ObjectCallback() {
                        @Override
                        public void onValue(Object object) {
                            // Tapping a film toggles it. Example: tapping the same film twice
                            // leaves the selection empty, which hides the trash and brings the
                            // express button back.
                            if (selectedItems.contains(object))
                                selectedItems.remove(object);
                            else
                                selectedItems.add((Film) object);

                            // Any non-empty selection shows the trash and hides the express
                            // button, so the two never show together from this callback.
                            if (selectedItems.size() == 0)
                                setEmptyTrash();
                            else {
                                mTrash.setImageResource(R.drawable.trashcan);
                                mTrash.setVisibility(View.VISIBLE);
                                mTrash.setOnClickListener(FilmListFragment.this);
                                showExpressButton(View.INVISIBLE);
                            }
                        }
                    });
            mRecyclerView.setAdapter(adapter);
            mEmptyListView.setVisibility(View.GONE);
        } else {
            setEmptyList();
        }
    }

    private void removeChangeListeners() {
        // Listeners are removed only while the data manager is open; with it closed, this step is
        // skipped.
        if (filmList != null && galleryActivity.dataManager.isOpen())
            filmList.removeAllChangeListeners();
    }

    private void setEmptyList() {
        // Clearing the adapter lets the change listener rebuild the grid once a film appears.
        adapter = null;
        mRecyclerView.setVisibility(View.GONE);
        mEmptyListView.setVisibility(View.VISIBLE);
        // With nothing waiting the text says no films are finished; otherwise it says none are
        // developed yet, since some are still pending.
        if (filmsInProduction.size() == 0)
            ((TextView) mainView.findViewById(R.id.empty_list_text)).setText(R.string.no_finished_films);
        else
            ((TextView) mainView.findViewById(R.id.empty_list_text)).setText(R.string.no_developed_films);
    }


    private void setEmptyTrash() {
        mTrash.setImageResource(R.drawable.trashcan);
        mTrash.setVisibility(View.INVISIBLE);
        mTrash.setOnClickListener(null);
        showExpressButton(View.VISIBLE);
    }

    private void showExpressButton(int visible) {
        mExpress.setVisibility(visible);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                goBackToCamera();
                break;
            case R.id.express:
                // Confirming the settings dialog refreshes with false, so every waiting film's
                // deadline is recalculated and the countdown restarted.
                DialogHelper.showSettingsDialog(galleryActivity, new GrantedAction() {
                    @Override
                    public void run() {
                        refreshFragmentData(false);
                    }
                }, null);
                break;
            case R.id.import_button:
                // Importing requires the express license; without it the purchase dialog opens
                // instead of the picker.
                if (!AppPreferences.hasExpressLicense())
                    DialogHelper.showPurchaseDialog(galleryActivity);
                else
                    picturesPicker.getImageFromGallery();
                break;
            case R.id.trash:
                DialogHelper.showRemoveFilmDialog(getContext(),
                        new GrantedAction() {
                            @Override
                            public void run() {
                                // All deletions run in one transaction; each film's pictures are
                                // deleted before the film itself, and the film currently in the
                                // camera is kept, with a toast for each such film.
                                galleryActivity.dataManager.runInTransaction(new GrantedAction() {
                                    @Override
                                    public void run() {
                                        // The film currently loaded in the camera cannot be removed
                                        for (Film item : selectedItems)
                                            if (!item.getCreationMillis().equals(AppPreferences.getCurrentFilmId())) {
                                                galleryActivity.dataManager.deletePicturesOfFilm(item.getCreationMillis());
                                                item.deleteFromRealm();
                                            } else
                                                Toast.makeText(getContext(), R.string.removing_current_film, Toast.LENGTH_SHORT).show();
                                        selectedItems.clear();
                                        mRecyclerView.getAdapter().notifyDataSetChanged();
                                        setEmptyTrash();
                                    }
                                });
                                // Runs after the transaction; if no developed films remain,
                                // setListData switches to the empty view.
                                if (filmList.size() == 0) setListData();
                            }
                        }, new GrantedAction() {
                            @Override
                            public void run() {

                            }
                        });
                break;
        }
    }

    private void goBackToCamera() {
        galleryActivity.setBackListener(null);
        if (timer != null) timer.cancel();
        // The interstitial shows only when loaded, when the ad interval has elapsed and no license
        // is owned; after it closes the next ad time is scheduled and MainActivity is started
        // directly, while every other case uses a plain back press.
        if (galleryActivity.interstitialAd.isLoaded() && AppPreferences.isAdTimeElapsed() && !AppPreferences.hasExpressLicense() && galleryActivity.getApplicationContext() != null) {
            galleryActivity.interstitialAd.show();
            galleryActivity.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    AppPreferences.scheduleAdTime();
                    if (galleryActivity != null && galleryActivity.getApplicationContext() != null)
                        goToMainActivity();
                }
            });
        } else galleryActivity.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The picker consumes the permission results it requested; any other result goes to the
        // superclass.
        if (!picturesPicker.onRequestPermissionResult(requestCode, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded so the picker can recognise its own gallery request.
        picturesPicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleSelectedImage(final Bitmap selectedImage, final ExifInterface oldExif) {
        // A missing orientation tag counts as normal, and only the 90, 180 and 270 rotations map
        // to angles; any other value, including mirrored ones, leaves the rotation at 0.
        int orientation = oldExif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int rotationDegrees = 0;

        // Map EXIF orientation values to rotation angles
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;
        }
        Log.d("Import", "Image  Selected");
        final int finalRotationDegrees = rotationDegrees;
        // The transform and save run on the activity's background handler to keep them off the UI
        // thread; the success toast is posted back to the UI thread.
        galleryActivity.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Log.d("Import", "Start Processing");
                MainActivity.savePicture(FilterHelper.applyJniTransform(finalRotationDegrees, selectedImage, false),
                        galleryActivity, galleryActivity.dataManager, null,
                        new GrantedAction() {
                    @Override
                    public void run() {
                        if (galleryActivity != null)
                            galleryActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   Toast.makeText(getContext(), R.string.import_successful, Toast.LENGTH_SHORT).show();
                                }
                            });
                    }
                }, oldExif, null);
                Log.d("Import", "End Processing");
            }
        });
    }

    private void goToMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
    }

    /**
     * Invoked through the GrantedAction interface, as by the back listener registered in
     * onCreateView, and always leads back towards the camera.
     */
    @Override
    public void run() {
        goBackToCamera();
    }
}
