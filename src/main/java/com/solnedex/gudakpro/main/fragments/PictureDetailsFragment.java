/*
 * Shows one picture full screen in a zoomable view and lets the user delete, share, save or rotate
 * it. Every input arrives through the argument bundle built by newInstance and is read back by the
 * getters, so the fragment keeps no picture data of its own apart from the rotation count. One
 * click handler drives two toolbar modes: the default one and a rotate mode that swaps in the
 * unfiltered file and the left, right, cancel and done buttons, with setDefaultUi returning to the
 * first. Confirming a rotation that is not upright starts redevelop on the activity's background
 * handler, which rewrites both image files, updates the picture record and posts view changes back
 * to the main thread.
 */
package com.solnedex.gudakpro.main.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.main.DialogHelper;
import com.solnedex.gudakpro.main.FilterHelper;
import com.solnedex.gudakpro.model.Picture;
import com.solnedex.gudakpro.scaleView.ImageSource;
import com.solnedex.gudakpro.scaleView.SubsamplingScaleImageView;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.MediaUtils;

import java.io.File;
import java.util.Date;

/**
 * Serves as the click listener for all nine buttons wired in setup, so every button id handled in
 * onClick must also be looked up there.
 */
public class PictureDetailsFragment extends BaseGalleryFragment implements View.OnClickListener {

    /**
     * Bundle keys: newInstance writes all eight and each getter reads one back.
     */
    private static final String KEY_PICTURE_DATE = "KEY_PICTURE_DATE";
    private static final String KEY_PICTURE_URL = "KEY_PICTURE_URL";
    private static final String KEY_PICTURE_ID = "KEY_PICTURE_ID";
    private static final String KEY_PICTURE_IS_LAST = "KEY_PICTURE_IS_LAST";
    private static final String KEY_PICTURE_URL_WITH_FILTER = "KEY_PICTURE_URL_WITH_FILTER";
    private static final String KEY_PICTURE_URL_NO_FILTER = "KEY_PICTURE_URL_NO_FILTER";
    private static final String KEY_PICTURE_IS_COVER = "KEY_PICTURE_IS_COVER";
    private static final String KEY_FILM_ID = "KEY_FILM_ID";

    /**
     * Set in onCreateView before setup runs, since setup finds every button through it.
     */
    private View mainView;

    private View mTrash;
    private View mShare;
    private View mBack;
    private SubsamplingScaleImageView photoView;
    private View mCancel;
    private View mDone;
    private View mSave;
    private View mRotate;
    private View mRotateLeft;
    private View mRotateRight;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mainView = inflater.inflate(R.layout.fragment_picture_details, container, false);
        setup();
        return mainView;
    }

    /**
     * Looks up and wires the buttons, then loads the displayed picture; it needs arguments holding
     * KEY_PICTURE_URL, since a null path makes new File throw.
     */
    private void setup() {
        String pictureURL = getPictureURL();

        mTrash = mainView.findViewById(R.id.trash);
        mTrash.setOnClickListener(this);

        mShare = mainView.findViewById(R.id.share);
        mShare.setOnClickListener(this);

        mBack = mainView.findViewById(R.id.back);
        mBack.setOnClickListener(this);


        mCancel = mainView.findViewById(R.id.cancel);
        mCancel.setOnClickListener(this);
        mDone = mainView.findViewById(R.id.done);
        mDone.setOnClickListener(this);
        mSave = mainView.findViewById(R.id.save);
        mSave.setOnClickListener(this);
        mRotate = mainView.findViewById(R.id.rotate);
        mRotate.setOnClickListener(this);
        mRotateRight = mainView.findViewById(R.id.rotate_right);
        mRotateRight.setOnClickListener(this);
        mRotateLeft = mainView.findViewById(R.id.rotate_left);
        mRotateLeft.setOnClickListener(this);

        photoView = (SubsamplingScaleImageView) mainView.findViewById(R.id.photo_view);
        Uri imageURI = Uri.fromFile(new File(pictureURL));
        photoView.setImage(ImageSource.uri(imageURI));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field lets the main-thread posts from redevelop see that the view is gone
        // and skip it.
        if (photoView != null) {
            photoView.recycle();
            photoView = null;
        }
    }

    @Override
    public void onPause() {
        // onPause hides these four buttons and onResume shows them again, whatever mode the
        // toolbar was in.
        mTrash.setVisibility(View.INVISIBLE);
        mSave.setVisibility(View.INVISIBLE);
        mShare.setVisibility(View.INVISIBLE);
        mBack.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    public void onResume() {
        mTrash.setVisibility(View.VISIBLE);
        mSave.setVisibility(View.VISIBLE);
        mShare.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.VISIBLE);
        super.onResume();
    }

    @Override
    protected boolean isRootScreen() {
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.trash:
                // removeFile runs only when the dialog calls the GrantedAction.
                DialogHelper.showRemovePictureDialog(getContext(), new GrantedAction() {
                    @Override
                    public void run() {
                        removeFile();
                    }
                }, null);
                break;
            case R.id.share:
                shareFile();
                break;
            case R.id.back:
                back();
                break;
            case R.id.rotate:
                // Rotate mode hides the default buttons and shows cancel plus both turn buttons;
                // Done stays hidden until the rotation is not a multiple of 360.
                mShare.setVisibility(View.GONE);
                mSave.setVisibility(View.GONE);
                mBack.setVisibility(View.GONE);
                mTrash.setVisibility(View.GONE);

                mCancel.setVisibility(View.VISIBLE);

                mRotate.setVisibility(View.GONE);
                mRotateRight.setVisibility(View.VISIBLE);
                mRotateLeft.setVisibility(View.VISIBLE);
                rotation = 0;

                // The unfiltered file is shown because it is the file redevelop rotates and
                // filters again.
                Uri imageURI = Uri.fromFile(new File(getPictureURLNoFilter()));
                photoView.setImage(ImageSource.uri(imageURI));
                break;
            case R.id.cancel:
                setDefaultUi();
                // Cancel goes back to the displayed URL. The view is turned upright again, and
                // the rotation count restarts at 0 when rotate mode is entered next.
                Uri displayedUri = Uri.fromFile(new File(getPictureURL()));
                photoView.setImage(ImageSource.uri(displayedUri));
                break;
            case R.id.done:
                // Rotations that are whole turns skip the rewrite: four right taps give 360, and
                // 360 % 360 == 0, so only the toolbar is reset.
                if (rotation % 360 != 0) redevelop();
                setDefaultUi();
                break;
            case R.id.save:
                MediaUtils.saveToGallery(getPictureURL(), getActivity(), true, true);
                break;
            case R.id.rotate_left:
                // The count is never wrapped. One left tap gives -90, and in Java -90 % 360 is
                // -90, not 0, so Done appears; four left taps give -360 % 360 == 0 and hide it
                // again.
                rotation = rotation - 90;
                // View.setRotation turns the whole view about its pivot; the files are not changed
                // until Done runs redevelop.
                photoView.setRotation(rotation);
                if (rotation % 360 == 0) mDone.setVisibility(View.GONE);
                else mDone.setVisibility(View.VISIBLE);

                break;
            case R.id.rotate_right:
                rotation = rotation + 90;
                photoView.setRotation(rotation);
                if (rotation % 360 == 0) mDone.setVisibility(View.GONE);
                else mDone.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The rotation in degrees, changed in steps of 90 by the rotate buttons and reset to 0 when
     * rotate mode starts.
     */
    private int rotation = 0;

    /**
     * Restores the default toolbar and turns the view upright; it leaves rotation and the loaded
     * image alone, so each caller decides which file to show.
     */
    private void setDefaultUi() {
        mRotate.setVisibility(View.VISIBLE);
        mShare.setVisibility(View.VISIBLE);
        mSave.setVisibility(View.VISIBLE);
        mBack.setVisibility(View.VISIBLE);
        mTrash.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.GONE);
        mDone.setVisibility(View.GONE);
        mRotateRight.setVisibility(View.GONE);
        mRotateLeft.setVisibility(View.GONE);
        photoView.setRotation(0);
    }

    // Rotates the unfiltered picture and re-applies the filter on the background handler.
    private void redevelop() {
        // The toast and the copy of rotation happen on the main thread before the job is posted.
        Toast.makeText(getContext(), R.string.redevelopment_start, Toast.LENGTH_SHORT).show();
        Log.d("Redevelopment", "Start");
        // Copied into a final local so the anonymous Runnable can read it.
        final int turn = rotation;
        galleryActivity.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                final Context context = galleryActivity.getApplicationContext();

                // This repository instance belongs to the background thread and is closed at the
                // end of this runnable.
                final FilmRepository localRealm = galleryActivity.dataManager.openAnotherThread();
                Log.d("Redevelopment", "Start Processing");
                // photoView is set to null in onDestroyView, so this check, run on the main thread,
                // skips the view once it has been torn down.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (photoView != null) {
                            photoView.setImage(ImageSource.resource(R.drawable.developing_placeholder));
                        }
                    }
                });

                // The placeholder is decoded here and written over the filtered file, so until the
                // final filtered save that path holds the placeholder image.
                Bitmap placeHolderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.developing_placeholder);

                final Picture picture = localRealm.findPictureById(getPictureId());
                MediaUtils.saveBitmapToPath(getPictureURLWithFilter(), placeHolderBitmap);

                localRealm.runInTransaction(new GrantedAction() {
                    @Override
                    public void run() {
                        picture.setFinishedDate(new Date());
                    }
                });

                // Steps run in order: decode the unfiltered file, rotate it, overwrite the
                // unfiltered file, then filter the rotated pixels with the creation date and
                // overwrite the filtered file.
                final Bitmap unfiltered = MediaUtils.decodeFile(getPictureURLNoFilter());

                // The rotation is the one captured when Done was tapped.
                final Bitmap rotated = FilterHelper.applyJniTransform(turn, unfiltered, false);
                MediaUtils.saveBitmapToPath(getPictureURLNoFilter(), rotated);
                MediaUtils.saveBitmapToPath(getPictureURLWithFilter(), FilterHelper.applyFilter(context, rotated, getCreationDate()));
                // Only the source bitmap is recycled, after both saves. rotated was still needed for
                // the filtered save.
                unfiltered.recycle();

                // Checked because the activity may be gone by the time the slow work ends.
                if (galleryActivity != null)
                    galleryActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.redevelopment_successfull, Toast.LENGTH_SHORT).show();
                        }
                    });

                localRealm.runInTransaction(new GrantedAction() {
                    @Override
                    public void run() {
                        picture.setFinishedDate(new Date());
                    }
                });

                final Uri developedUri;
                // The view goes back to the kind of file that was displayed: if the displayed URL
                // equals the unfiltered path, the rotated unfiltered file is shown, otherwise the
                // new filtered file.
                if (getPictureURL().equals(getPictureURLNoFilter())) {
                    developedUri = Uri.fromFile(new File(getPictureURL()));
                } else {
                    developedUri = Uri.fromFile(new File(getPictureURLWithFilter()));
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (photoView != null) {
                            photoView.setImage(ImageSource.uri(developedUri));
                        }
                    }
                });

                Log.d("Redevelopment", "End Processing");

                localRealm.close();
            }
        });
    }

    /**
     * Hands navigation to the activity's own back handling.
     */
    private void back() {
        galleryActivity.onBackPressed();
    }


    /**
     * Deletes the picture record and then its file; if it was the last picture the film is
     * deleted, else if it was the cover the film summary is refreshed, inside one transaction.
     * With no activity nothing happens.
     */
    private void removeFile() {
        if (galleryActivity != null) {
            galleryActivity.dataManager.deletePicture(getPictureId());
            removeFileFromOS(getPictureURL());
            // A picture that is both last and cover only triggers deleteFilm, since the cover case
            // is an else-if.
            if (isLastPicture() || isAlbumCover()) {
                galleryActivity.dataManager.runInTransaction(new GrantedAction() {
                    @Override
                    public void run() {
                        if (isLastPicture()) {
                            galleryActivity.dataManager.deleteFilm(getFilmId());
                        } else if (isAlbumCover()) {
                            galleryActivity.dataManager.refreshSummary(getFilmId());
                        }
                    }
                });
            }
            // The film no longer exists after its last picture goes, so the film list is shown
            // instead of going back.
            if (isLastPicture())
                showFragment(new FilmListFragment(), false);
            else back();
        }
    }

    /**
     * Static so other code can delete a file by path; for a missing file File.delete returns false
     * and no error is raised.
     */
    public static void removeFileFromOS(String path) {
        File photo = new File(path);
        photo.delete();
    }


    /**
     * The stream URI comes from MediaUtils.getFileUri. The share event is logged after the chooser
     * starts, whether or not a target is picked.
     */
    private void shareFile() {
        Intent share = new Intent(Intent.ACTION_SEND);
        // The chooser offers targets that accept JPEG images, with the file passed as
        // EXTRA_STREAM.
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, MediaUtils.getFileUri(galleryActivity, getPictureURL()));
        startActivity(Intent.createChooser(share, getString(R.string.share)));

        Answers.getInstance().logShare(new ShareEvent());
    }


    /**
     * pictureId and filmId are unboxed by putLong, so passing null for either throws
     * NullPointerException; creationDate is stored as a Serializable.
     */
    public static PictureDetailsFragment newInstance(String pictureUrl, Long pictureId, boolean isAlbumCover, Long filmId, boolean isLastPicture, String pictureURLWithFilter, String pictureURLNoFilter, Date creationDate) {

        final Bundle bundle = new Bundle();
        bundle.putLong(KEY_PICTURE_ID, pictureId);
        bundle.putString(KEY_PICTURE_URL, pictureUrl);
        bundle.putBoolean(KEY_PICTURE_IS_COVER, isAlbumCover);
        bundle.putLong(KEY_FILM_ID, filmId);
        bundle.putBoolean(KEY_PICTURE_IS_LAST, isLastPicture);
        bundle.putString(KEY_PICTURE_URL_WITH_FILTER, pictureURLWithFilter);
        bundle.putString(KEY_PICTURE_URL_NO_FILTER, pictureURLNoFilter);
        bundle.putSerializable(KEY_PICTURE_DATE, creationDate);

        final PictureDetailsFragment fragment = new PictureDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Each getter returns null when the fragment has no arguments, and otherwise the stored value.
     */
    public String getPictureURLNoFilter() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_URL_NO_FILTER) : null;
    }

    public String getPictureURLWithFilter() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_URL_WITH_FILTER) : null;
    }

    public Date getCreationDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable(KEY_PICTURE_DATE) : null;
    }

    public String getPictureURL() {
        return getArguments() != null ? getArguments().getString(KEY_PICTURE_URL) : null;
    }

    /**
     * Bundle.getLong gives 0 when the key is absent.
     */
    public Long getPictureId() {
        return getArguments() != null ? getArguments().getLong(KEY_PICTURE_ID) : null;
    }

    /**
     * Bundle.getBoolean gives false when the key is absent.
     */
    public Boolean isAlbumCover() {
        return getArguments() != null ? getArguments().getBoolean(KEY_PICTURE_IS_COVER) : null;
    }

    public Boolean isLastPicture() {
        return getArguments() != null ? getArguments().getBoolean(KEY_PICTURE_IS_LAST) : null;
    }

    public Long getFilmId() {
        return getArguments() != null ? getArguments().getLong(KEY_FILM_ID) : null;
    }

}
