/*
 * Shows a grid of developed films, with a count of films waiting to redevelop and a countdown to
 * the earliest redevelopment deadline. It also handles selection and deletion of films, image
 * import and back navigation with an optional interstitial ad. Setup runs from onCreateView
 * through setupViews into refreshFilms and setupAdapter. setupAdapter builds a live query whose
 * change listener rebuilds the grid when films appear and shows the empty state when none remain.
 * When the countdown ends, it posts a new refresh half a second later. Two fields act as shared
 * signals across these paths. A null adapter means the grid must be rebuilt, and a null
 * recyclerView means the view is gone, so pending work skips.
 */
package com.solnedex.gudakpro.main.pictures;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.solnedex.gudakpro.billing.BillingHelper.CameraController;
import com.solnedex.gudakpro.model.Film;
import com.solnedex.gudakpro.main.AppPreferences;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.main.DialogHelper;
import com.solnedex.gudakpro.main.FilterHelper;
import com.solnedex.gudakpro.main.MainActivity;
import com.solnedex.gudakpro.main.adapters.FilmAdapter;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.ImagePicker;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.media.ObjectCallback;
import com.solnedex.gudakpro.media.PhotoCallback;
import com.solnedex.gudakpro.media.PictureCallback;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FilmListFragment extends BaseGalleryFragment implements View.OnClickListener, PhotoCallback, GrantedAction {

    /**
     * The live query the adapter shows; its change listener must be removed before it is replaced
     * or the view is destroyed.
     */
    private RealmResults<Film> filmResults;
    private FilmAdapter adapter;
    private ImagePicker importHelper;
    private View emptyView;
    private TextView productionLabel;
    private TextView timerLabel;
    private AdView adView;
    private RecyclerView recyclerView;
    private ImageView trashButton;
    private ImageView expressButton;
    private View rootView;
    private CountDownTimer countDownTimer;
    /**
     * Set on each refreshFilms call; showEmptyState reads its size to pick its message, so a
     * refresh must run before the empty state can be shown.
     */
    private List<Film> waitingFilms;
    /**
     * Shared by reference with the adapter, which reads it to draw markers, while the marker
     * callback below adds and removes films.
     */
    private List<Film> selectedFilms = new ArrayList<Film>();

    /**
     * Purchase listener whose granted action hides the express button and banner and starts the
     * task service.
     */
    public CameraController store;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_film_list, container, false);
        setupViews();
        // Back presses come to run here, which calls goBack.
        galleryActivity.setBackListener(this);

        return rootView;
    }

    private void setupViews() {

        importHelper = new ImagePicker(getContext(), this, this);

        adView = (AdView) (rootView).findViewById(com.solnedex.gudakpro.R.id.banner);
        // The banner loads only when the feature is enabled and no express license is held;
        // otherwise it is hidden and the root gets 20 pixels of top padding instead.
        if (AppPreferences.isFeatureEnabled() && !AppPreferences.hasExpressLicense()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
            (rootView).setPadding(0, 20, 0, 0);
        }
        emptyView = (rootView).findViewById(com.solnedex.gudakpro.R.id.empty_list_view);
        (rootView).findViewById(com.solnedex.gudakpro.R.id.back).setOnClickListener(this);
        (rootView).findViewById(com.solnedex.gudakpro.R.id.import_button).setOnClickListener(this);
        trashButton = (ImageView) (rootView).findViewById(com.solnedex.gudakpro.R.id.trash);
        expressButton = (ImageView) (rootView).findViewById(com.solnedex.gudakpro.R.id.express);
        expressButton.setOnClickListener(this);
        recyclerView = (RecyclerView) (rootView).findViewById(com.solnedex.gudakpro.R.id.recycler_view);
        productionLabel = (TextView) rootView.findViewById(com.solnedex.gudakpro.R.id.films_production_label);
        timerLabel = (TextView) rootView.findViewById(com.solnedex.gudakpro.R.id.films_production_timer);

        setExpressVisibility(View.VISIBLE);

        // Runs before the layout manager is set; when nothing is waiting it may already build the
        // adapter, and the later setupAdapter call replaces it, removing the earlier listener
        // first.
        refreshFilms(true);

        store = MediaUtils.createPurchaseListener(getActivity(), new GrantedAction() {
            public void run() {
                //Remove ads and express button
                setExpressVisibility(View.INVISIBLE);
                adView.setVisibility(View.GONE);
                MediaUtils.startTaskService(getActivity());
            }
        });

        GridLayoutManager mLayoutManager;
        // Four columns in landscape, two in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = new GridLayoutManager(getContext(), 4);
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), 2);
        }

        recyclerView.setLayoutManager(mLayoutManager);
        setupAdapter();
        galleryActivity.setRefreshListener(new GrantedAction() {
            public void run() {
                // Clearing the adapter lets refreshFilms, or the check below when films are waiting,
                // rebuild it from a new query.
                adapter = null;
                refreshFilms(true);
                if (recyclerView != null && adapter == null) {
                    setupAdapter();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and clearing the reference lets pending handlers see the null and
        // skip work after the view is gone. The results' listener goes too, as it holds this fragment.
        removeResultsListener();
        recyclerView.setAdapter(null);
        recyclerView.destroyDrawingCache();
        recyclerView = null;
        super.onDestroyView();
    }

    /**
     * When keepExpectedDates is false, each waiting film's expected date is reset in a transaction and the
     * task service is restarted before the timer is redrawn.
     */
    private void refreshFilms(final boolean keepExpectedDates) {
        // Films ready to redevelop; a non-empty list drives the label, the timer and, on request,
        // the reset of expected dates.
        waitingFilms = galleryActivity.dataManager.findReadyToRedevelop();
        if (waitingFilms.size() > 0) {
            productionLabel.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            // For three waiting films the label reads "3 " followed by the films_waiting string.
            String label = waitingFilms.size() + " " + getString(R.string.films_waiting);
            productionLabel.setText(label);

            if (!keepExpectedDates) {
                // All resets run inside one data manager transaction, and the task service is
                // started after it.
                galleryActivity.dataManager.runInTransaction(new GrantedAction() {
                    public void run() {
                        for (Film film : waitingFilms) {
                            film.resetExpectedDate();
                        }
                    }
                });

                MediaUtils.startTaskService(galleryActivity);
            }

            // Safe to call here because the list is known to be non-empty in this branch.
            Date earliestDate = findEarliestDate(waitingFilms);

            Long timeDifference = MediaUtils.computeRemainingTime(earliestDate.getTime(), 0L);
            // Any running timer is cancelled first, so repeated refreshes leave only one countdown
            // updating the label.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = MediaUtils.startCountdown(galleryActivity, timerLabel, timeDifference, com.solnedex.gudakpro.R.string.next_film, null, new GrantedAction() {
                public void run() {
                    // On finish, a refresh is posted 500 ms later. It is skipped once the view is
                    // destroyed, and the refresh also waits for an attached activity, so a timer
                    // ending after teardown does no view work.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView != null) {
                                if (adapter == null) {
                                    setupAdapter();
                                }
                                if (getActivity() != null) {
                                    refreshFilms(true);
                                }
                            }
                        }
                    }, 500L);
                }
            });
        } else {
            productionLabel.setVisibility(View.INVISIBLE);
            timerLabel.setVisibility(View.INVISIBLE);
            // With no waiting films, both labels are hidden and the grid is built only if no
            // adapter exists yet.
            if (galleryActivity != null && recyclerView != null && adapter == null) {
                setupAdapter();
            }
        }
    }

    @Override
    public void onResume() {
        // The data manager is reopened when closed, since refreshFilms queries it straight after.
        if (galleryActivity != null && !galleryActivity.dataManager.isOpen()) {
            galleryActivity.dataManager.reopen();
        }
        refreshFilms(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        // The countdown stops while paused; onResume's refresh starts a new one.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onPause();
    }

    /**
     * Returns the smallest redevelopment deadline; on ties the first one found is kept. For
     * deadlines 10:00, 09:30 and 11:00 it returns 09:30. The list must be non-empty, as the first
     * element seeds the search.
     */
    private Date findEarliestDate(List<Film> waitingFilms) {
        Date earliest = waitingFilms.get(0).getRedevelopmentDeadline();
        for (Film f : waitingFilms) {
            earliest = earliest.compareTo(f.getRedevelopmentDeadline()) > 0 ? f.getRedevelopmentDeadline() : earliest;
        }
        return earliest;
    }

    private void setupAdapter() {
        // Dropping the old listener first keeps repeated calls from stacking listeners on old
        // queries.
        removeResultsListener();
        filmResults = galleryActivity.dataManager.findDevelopedFilms();

        filmResults.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Film>>() {
            @Override
            public void onChange(RealmResults<Film> results, OrderedCollectionChangeSet changeSet) {
                Log.d("On Change Listener", "On change");
                // Changes arriving after the view is destroyed or the activity is gone are
                // ignored.
                if (galleryActivity == null || recyclerView == null) {
                    return;
                }

                // The first developed film to appear after the empty state rebuilds the grid,
                // since showEmptyState left the adapter null.
                if (results.size() > 0 && adapter == null) {
                    setupAdapter();
                }

                if (results.size() == 0) {
                    showEmptyState();
                }
            }
        });

        if (filmResults.size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new FilmAdapter(getContext(), filmResults, selectedFilms, new PictureCallback() {
                public void onFilmSelected(Long filmId, Long filmDate, String coverPath, Boolean waiting) {
                    // The selection and back listener are cleared before switching. The last
                    // argument marks whether the opened film is the current one.
                    selectedFilms.clear();
                    galleryActivity.setBackListener(null);

                    showFragment(PictureListFragment.newInstance(filmId, filmDate, coverPath, filmId.equals(AppPreferences.getCurrentFilmId())), true);
                }
            }, new ObjectCallback() {
                public void onValue(Object object) {
                    // Toggles membership. Because contains and remove go through equals, a second
                    // tap on the same film removes it.
                    if (selectedFilms.contains(object)) {
                        selectedFilms.remove(object);
                    } else {
                        selectedFilms.add((Film) object);
                    }

                    // The trash button shows while anything is selected and hides the express
                    // button. Once the selection is empty, hideTrashButton reverses both.
                    if (selectedFilms.size() == 0) {
                        hideTrashButton();
                    } else {
                        trashButton.setImageResource(R.drawable.trashcan);
                        trashButton.setVisibility(View.VISIBLE);
                        trashButton.setOnClickListener(FilmListFragment.this);
                        setExpressVisibility(View.INVISIBLE);
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            emptyView.setVisibility(View.GONE);
        } else {
            showEmptyState();
        }
    }

    private void removeResultsListener() {
        // Listeners are only removed while the data manager is open.
        if (filmResults != null && galleryActivity.dataManager.isOpen()) {
            filmResults.removeAllChangeListeners();
        }
    }

    private void showEmptyState() {
        // No adapter while empty, so the first developed film that appears builds the grid again.
        adapter = null;
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(com.solnedex.gudakpro.R.id.empty_list_text)).setText(
                waitingFilms.size() == 0 ? com.solnedex.gudakpro.R.string.no_finished_films : com.solnedex.gudakpro.R.string.no_developed_films);
    }

    private void hideTrashButton() {
        trashButton.setImageResource(R.drawable.trashcan);
        trashButton.setVisibility(View.INVISIBLE);
        trashButton.setOnClickListener(null);
        setExpressVisibility(View.VISIBLE);
    }

    private void setExpressVisibility(int visibility) {
        expressButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
            case R.id.trash:
                // Deletion runs only on confirm. Each selected film except the current one has its
                // pictures deleted and then itself, all in one transaction. The current film stays
                // and shows a toast instead. The selection is then cleared either way.
                DialogHelper.showRemoveFilmDialog(getContext(), new GrantedAction() {
                    public void run() {
                        GrantedAction deleteSelected = new GrantedAction() {
                            public void run() {
                                for (Film selectedFilm : selectedFilms) {
                                    if (selectedFilm.getCreationMillis().equals(AppPreferences.getCurrentFilmId())) {
                                        Toast.makeText(getContext(), R.string.removing_current_film, Toast.LENGTH_SHORT).show();
                                    } else {
                                        galleryActivity.dataManager.deletePicturesOfFilm(selectedFilm.getCreationMillis());
                                        selectedFilm.deleteFromRealm();
                                    }
                                }
                                selectedFilms.clear();
                                recyclerView.getAdapter().notifyDataSetChanged();
                                hideTrashButton();
                            }
                        };

                        galleryActivity.dataManager.runInTransaction(deleteSelected);

                        // If deletion left no developed films, setupAdapter finds the query empty
                        // and shows the empty state.
                        if (filmResults.size() == 0) {
                            setupAdapter();
                        }
                    }
                }, new GrantedAction() {

                    // Cancelling leaves the selection and trash button as they were.
                    public void run() {
                    }
                });
                break;
            case R.id.import_button:
                // Import needs the express license; without it the purchase dialog is shown
                // instead.
                if (AppPreferences.hasExpressLicense()) {
                    importHelper.pickImage();
                } else {
                    DialogHelper.showPurchaseDialog(galleryActivity);
                }
                break;
            case R.id.express:
                // Confirming settings refreshes with keepExpectedDates false, so waiting films get
                // their expected dates reset and the task service restarts.
                DialogHelper.showSettingsDialog(galleryActivity, new GrantedAction() {
                    public void run() {
                        refreshFilms(false);
                    }
                }, null);
                break;
        }
    }

    private void goBack() {
        // The back listener is cleared and the countdown cancelled before leaving.
        galleryActivity.setBackListener(null);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The interstitial shows only when it is loaded, the ad interval has elapsed and no
        // express license is held. Otherwise back goes to the activity's own handling.
        if (galleryActivity.interstitialAd.isLoaded() && AppPreferences.isAdTimeElapsed() && !AppPreferences.hasExpressLicense() && galleryActivity.getApplicationContext() != null) {
            galleryActivity.interstitialAd.show();
            galleryActivity.interstitialAd.setAdListener(new AdListener() {
                // After the ad closes, the next ad time is scheduled and the main activity is
                // opened if the activity is still there.
                public void onAdClosed() {
                    AppPreferences.scheduleAdTime();
                    if (galleryActivity != null && galleryActivity.getApplicationContext() != null) {
                        openMainActivity();
                    }
                }
            });
        } else {
            galleryActivity.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results the image picker does not handle are passed on to the base fragment.
        if (!importHelper.onRequestPermissionsResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        importHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoLoaded(final Bitmap bitmap, final ExifInterface exif) {

        int rotation;
        // Maps the EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives
        // 180, ROTATE_270 gives 270. Every other value, including a missing tag, gives 0.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }

        Log.d("Import", "Image  Selected");
        // Copied into a final local so the background runnable can read it.
        final int degrees = rotation;
        // The transform and save run on the background handler. The success toast comes back to the UI
        // thread.
        galleryActivity.getBackgroundHandler().post(new Runnable() {
            public void run() {

                Log.d("Import", "Start Processing");
                Bitmap rotated = FilterHelper.applyJniTransform(degrees, bitmap, false);
                GrantedAction onSaved = new GrantedAction() {
                    public void run() {
                        if (galleryActivity != null) {
                            galleryActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getContext(), R.string.import_successful, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                };
                // Saves the rotated bitmap with the original EXIF data; onSaved shows the success
                // toast only if the activity is still present.
                MainActivity.savePicture(rotated, galleryActivity, galleryActivity.dataManager, null, onSaved, exif, null);
                Log.d("Import", "End Processing");
            }
        });

    }

    private void openMainActivity() {
        Intent mainActivity = new Intent(getActivity(), MainActivity.class);
        startActivity(mainActivity);
    }

    /**
     * Serves as the back listener set in onCreateView, so a back press runs goBack.
     */
    @Override
    public void run() {
        goBack();
    }
}
