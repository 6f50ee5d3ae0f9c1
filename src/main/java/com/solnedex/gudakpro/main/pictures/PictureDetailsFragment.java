/*
 * Shows one picture full-screen in a zoomable view, with delete, share, save-to-gallery and a
 * rotate mode. Every input comes from the argument bundle that newInstance builds: the shown path,
 * the filtered and unfiltered paths, the ids, the cover and last flags, and a date. The getters
 * read these values back. In rotate mode the toolbar buttons are swapped, the unfiltered file is
 * shown, and a turn is tracked in 90-degree steps. When Done is pressed with a non-zero net turn,
 * redevelopPicture posts work to the gallery activity's background handler, which rewrites both
 * files and then posts back to the main thread to refresh the view.
 */
package com.solnedex.gudakpro.main.pictures;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.answers.ShareEvent;
import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.model.Picture;
import com.solnedex.gudakpro.main.BaseGalleryFragment;
import com.solnedex.gudakpro.main.DialogHelper;
import com.solnedex.gudakpro.main.FilterHelper;
import com.solnedex.gudakpro.scaleView.ImageSource;
import com.solnedex.gudakpro.scaleView.SubsamplingScaleImageView;

import java.io.File;
import java.util.Date;

public class PictureDetailsFragment extends BaseGalleryFragment implements View.OnClickListener {

    /**
     * Created in initViews and recycled and set to null in onDestroyView, so code posted from the
     * background thread must check it for null before use.
     */
    private SubsamplingScaleImageView photoView;

    private View trashButton;
    private View backButton;
    private View shareButton;
    private View saveButton;
    private View rotateButton;
    private View cancelButton;
    private View doneButton;
    private View rotateRightButton;
    private View rootView;
    private View rotateLeftButton;

    /**
     * Rotation in degrees chosen since ROTATE was pressed, changed in steps of 90; it can go
     * negative or past 360, so checks use rotation % 360.
     */
    private int rotation = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_picture_details, container, false);

        initViews();

        return rootView;
    }

    /**
     * Wires every button to this fragment's onClick and loads the shown path (getPictureUrl) into
     * the zoomable view as a file URI.
     */
    private void initViews() {

        String url = getPictureUrl();

        trashButton = rootView.findViewById(R.id.trash);
        trashButton.setOnClickListener(this);
        shareButton = rootView.findViewById(R.id.share);
        shareButton.setOnClickListener(this);
        backButton = rootView.findViewById(R.id.back);
        backButton.setOnClickListener(this);

        cancelButton = rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        doneButton = rootView.findViewById(R.id.done);
        doneButton.setOnClickListener(this);

        saveButton = rootView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        rotateButton = rootView.findViewById(R.id.rotate);
        rotateButton.setOnClickListener(this);

        rotateRightButton = rootView.findViewById(R.id.rotate_right);
        rotateRightButton.setOnClickListener(this);

        rotateLeftButton = rootView.findViewById(R.id.rotate_left);
        rotateLeftButton.setOnClickListener(this);


        photoView = (SubsamplingScaleImageView) rootView.findViewById(R.id.photo_view);

        Uri uri = Uri.fromFile(new File(url));
        photoView.setImage(ImageSource.uri(uri));
    }

    /**
     * Recycles the decoded image and drops the reference, so runnables that run after the view is
     * gone see null and skip their update.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (photoView != null) {
            photoView.recycle();
            photoView = null;
        }
    }

    @Override
    public void onPause() {
        this.trashButton.setVisibility(View.INVISIBLE);
        this.saveButton.setVisibility(View.INVISIBLE);
        this.shareButton.setVisibility(View.INVISIBLE);
        this.backButton.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    public void onResume() {
        this.trashButton.setVisibility(View.VISIBLE);
        this.saveButton.setVisibility(View.VISIBLE);
        this.shareButton.setVisibility(View.VISIBLE);
        this.backButton.setVisibility(View.VISIBLE);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view. Buttons with ids not listed here fall through
        // to default and do nothing.
        switch (v.getId()) {
            case R.id.trash:
                // Deletion only runs from the dialog's confirm action; the null third argument
                // passes no action for the other choice.
                DialogHelper.showRemovePictureDialog(getContext(), new GrantedAction() {
                    @Override
                    public void run() {
                        deletePicture();
                    }
                }, null);

                break;
            case R.id.share:
                sharePicture();
                break;
            case R.id.save:

                MediaUtils.saveToGallery(getPictureUrl(), getActivity(), true, true);
                break;
            // Enters rotate mode. The normal controls are hidden, and Cancel and the two turn
            // buttons are shown. Done stays hidden until the net turn is non-zero. The unfiltered
            // original is loaded because that is the file the turn is later applied to.
            case R.id.rotate:
                shareButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                backButton.setVisibility(View.GONE);
                trashButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                rotateButton.setVisibility(View.GONE);
                rotateRightButton.setVisibility(View.VISIBLE);
                rotateLeftButton.setVisibility(View.VISIBLE);
                rotation = 0;

                Uri uri = Uri.fromFile(new File(getOriginalUrl()));
                photoView.setImage(ImageSource.uri(uri));
                break;
            // Example: from 0, one right gives 90 and shows Done; a following left gives 0 and
            // hides it again. Four rights give 360, and 360 % 360 == 0 hides it as well.
            case R.id.rotate_right:
                rotation += 90;
                // Only previews the turn on screen; no file changes until Done.
                photoView.setRotation(rotation);
                if (rotation % 360 == 0) {
                    doneButton.setVisibility(View.GONE);
                } else {
                    doneButton.setVisibility(View.VISIBLE);
                }
                break;
            // Java's % keeps the sign, so a single left from 0 gives -90 % 360 == -90. That is
            // non-zero, so Done is shown.
            case R.id.rotate_left:
                rotation -= 90;
                photoView.setRotation(rotation);
                if (rotation % 360 == 0) {
                    doneButton.setVisibility(View.GONE);
                } else {
                    doneButton.setVisibility(View.VISIBLE);
                }
                break;
            // Discards the preview: the controls come back and the shown path (filtered or not) is
            // reloaded in place of the original loaded for rotate mode. The rotation field itself
            // is reset the next time ROTATE is pressed.
            case R.id.cancel:
                showDefaultControls();
                uri = Uri.fromFile(new File(getPictureUrl()));
                photoView.setImage(ImageSource.uri(uri));

                break;
            // The controls return at once, while the redevelopment continues in the background.
            case R.id.done:
                if (rotation % 360 != 0) {
                    redevelopPicture();
                }
                showDefaultControls();
                break;
            case R.id.back:
                goBack();
                break;
            default:
                break;
        }
    }

    /**
     * Reverses the rotate-mode layout. It also sets the view's own rotation back to 0 so that the
     * preview turn is not applied on top of the rewritten file.
     */
    private void showDefaultControls() {
        rotateButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        trashButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        rotateRightButton.setVisibility(View.GONE);
        rotateLeftButton.setVisibility(View.GONE);
        photoView.setRotation(0);
    }

    /**
     * Rewrites the picture's files with the chosen turn on the background handler. The steps are:
     * show and save a placeholder, rotate the original, rebuild the filtered copy, then reload the
     * view on the main thread.
     */
    private void redevelopPicture() {
        Toast.makeText(getContext(), R.string.redevelopment_start, Toast.LENGTH_SHORT).show();
        Log.d("Redevelopment", "Start");
        // Captured as a final copy because the runnable runs later, and the rotation field can
        // change or be reset in the meantime.
        final int turn = rotation;
        galleryActivity.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Context context = galleryActivity.getApplicationContext();
                // A repository instance for this background thread; it is closed when the work
                // finishes.
                FilmRepository filmRepository = galleryActivity.dataManager.openAnotherThread();

                Log.d("Redevelopment", "Start Processing");
                // A placeholder is shown and written to the filtered path first, so the filtered
                // file is replaced before the slow rotate and filter steps run. The view is only
                // touched on the main thread, where onDestroyView nulls it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (photoView != null) {
                            photoView.setImage(ImageSource.resource(R.drawable.developing_placeholder));
                        }
                    }
                });
                // Decodes the placeholder and writes it over the filtered path, then stamps the
                // picture's finished date inside a transaction.
                Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.developing_placeholder);
                final Picture picture = filmRepository.findPictureById(getPictureId());
                MediaUtils.saveBitmapToPath(getFilteredUrl(), photo);
                filmRepository.runInTransaction(new GrantedAction() {
                    @Override
                    public void run() {
                        picture.setFinishedDate(new Date());
                    }
                });

                Bitmap originalPhoto;

                // Rotate the unfiltered original, then rebuild the filtered copy from it
                originalPhoto = MediaUtils.decodeFile(getOriginalUrl());
                // The filter is applied to the rotated bitmap, so the rotate step has to come
                // before writing the filtered JPEG. The picture date is passed to the filter along
                // with the bitmap.
                Bitmap rotatedPhoto = FilterHelper.applyJniTransform(turn, originalPhoto, false);
                MediaUtils.saveBitmapToPath(getOriginalUrl(), rotatedPhoto);
                MediaUtils.writeBytesToPath(getFilteredUrl(), FilterHelper.filterToJpeg(context, rotatedPhoto, getPictureDate()));
                originalPhoto.recycle();


                // Toasts must be shown on the UI thread, so the success message goes through
                // runOnUiThread.
                if (galleryActivity != null) {
                    galleryActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), R.string.redevelopment_successfull, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
                // Stamps the finished date a second time, now that both files have been rewritten.
                filmRepository.runInTransaction(new GrantedAction() {
                    @Override
                    public void run() {
                        picture.setFinishedDate(new Date());
                    }
                });

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (photoView != null) {
                            Uri uri;
                            // A shown path equal to the original means the unfiltered image was on
                            // screen, so that file is reloaded. Otherwise the newly written
                            // filtered file is shown.
                            if (getPictureUrl().equals(getOriginalUrl())) {
                                uri = Uri.fromFile(new File(getPictureUrl()));
                            } else {
                                uri = Uri.fromFile(new File(getFilteredUrl()));
                            }

                            photoView.setImage(ImageSource.uri(uri));
                        }
                    }
                });
                Log.d("Redevelopment", "End Processing");

                filmRepository.close();
            }
        });
    }


    private void goBack() {
        galleryActivity.onBackPressed();
    }

    /**
     * Deletes the picture's database record and the file at the shown path only. If this was the
     * film's last picture, the film is deleted too. If it was the cover, the film summary is
     * refreshed. Afterwards the screen moves to the film list when the film is gone, and otherwise
     * goes back one screen.
     */
    private void deletePicture() {
        if (galleryActivity != null) {
            galleryActivity.dataManager.deletePicture(getPictureId());
            deleteFile(getPictureUrl());
            if (isLast() || isCover()) {
                galleryActivity.dataManager.runInTransaction(new GrantedAction() {
                    @Override
                    public void run() {
                        if (isLast()) {
                            galleryActivity.dataManager.deleteFilm(getFilmId());
                        } else if (isCover()) {
                            galleryActivity.dataManager.refreshSummary(getFilmId());
                        }
                    }
                });
            }

            if (isLast()) {
                showFragment(new FilmListFragment(), false);
            } else {
                goBack();
            }
        }
    }

    /**
     * Also used by PictureListFragment. The boolean returned by File.delete is ignored, so a
     * missing file is skipped without notice.
     */
    public static void deleteFile(String pictureUrl) {
        new File(pictureUrl).delete();
    }

    /**
     * Sends the shown file as image/jpeg through a system chooser, using the URI built by
     * MediaUtils.getFileUri. It then logs a share event to Answers.
     */
    private void sharePicture() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");

        sendIntent.putExtra(Intent.EXTRA_STREAM, MediaUtils.getFileUri(galleryActivity, getPictureUrl()));

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));

        com.crashlytics.android.answers.Answers.getInstance().logShare(new ShareEvent());
    }

    /**
     * cachedUrl is the path to display; filteredUrl and originalUrl are the two stored versions.
     * The keys used here must match the ones the getters below read.
     */
    public static PictureDetailsFragment newInstance(String cachedUrl, Long pictureId, boolean isCover, Long filmId, boolean isLast, String filteredUrl, String originalUrl, Date pictureDate) {
        Bundle args = new Bundle();
        args.putLong("KEY_PICTURE_ID", pictureId);
        args.putString("KEY_PICTURE_URL", cachedUrl);
        args.putBoolean("KEY_PICTURE_IS_COVER", isCover);
        args.putLong("KEY_FILM_ID", filmId);
        args.putBoolean("KEY_PICTURE_IS_LAST", isLast);
        args.putString("KEY_PICTURE_URL_WITH_FILTER", filteredUrl);
        args.putString("KEY_PICTURE_URL_NO_FILTER", originalUrl);
        args.putSerializable("KEY_PICTURE_DATE", pictureDate);

        final PictureDetailsFragment fragment = new PictureDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each getter returns the value newInstance stored under its key, or null when no arguments
     * are set.
     */
    public String getOriginalUrl() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_URL_NO_FILTER") : null;
    }

    public String getFilteredUrl() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_URL_WITH_FILTER") : null;
    }

    public Date getPictureDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable("KEY_PICTURE_DATE") : null;
    }

    public String getPictureUrl() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_URL") : null;
    }

    public Long getPictureId() {
        return getArguments() != null ? getArguments().getLong("KEY_PICTURE_ID") : null;
    }

    public Boolean isCover() {
        return getArguments() != null ? getArguments().getBoolean("KEY_PICTURE_IS_COVER") : null;
    }

    public Boolean isLast() {
        return getArguments() != null ? getArguments().getBoolean("KEY_PICTURE_IS_LAST") : null;
    }

    @Override
    protected boolean isRootScreen() {
        return false;
    }

    public Long getFilmId() {
        return getArguments() != null ? getArguments().getLong("KEY_FILM_ID") : null;
    }

}
