/*
 * Runs a gallery pick for a fragment: a caller names a MIME type, the storage read permission is
 * checked or requested, the system picker opens, and the chosen image is decoded and handed to an
 * IMultimediaPicker with its EXIF data. The host fragment must forward its permission and activity
 * results to onRequestPermissionResult and onActivityResult, because both the permission request
 * and the picker are started through it. selectionMime is the only state carried from the
 * permission request to its result.
 */
package com.solnedex.gudakpro.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.main.BaseGalleryFragment;

import java.io.IOException;
import java.io.InputStream;

public class PicturesPicker {
    /**
     * These codes keep the picker result and the permission result apart from the host fragment's
     * other requests, so they must stay unique within that fragment.
     */
    protected static final int RESULT_LOAD_FILE = 10002;
    public static final int STORAGE_REQUEST_CODE = 10003;
    private final BaseGalleryFragment fragment;
    private final IMultimediaPicker picker;
    private final Context context;
    protected String selectionMime;

    public PicturesPicker(Context context, BaseGalleryFragment fragment, IMultimediaPicker picker) {
        this.context = context;
        this.fragment = fragment;
        this.picker = picker;
    }

    /**
     * Runs action at once below API 23, where permissions are granted at install, or when the
     * permission is already held; otherwise it requests it through the fragment and does not run
     * action, since the grant arrives later in onRequestPermissionResult.
     */
    public void aksForPremission(int requestCode, String permission, OnBaseAction action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission)) {
                    fragment.requestPermissions(new String[]{permission}, requestCode);
                }
            } else {
                action.onAction();
            }
        } else {
            action.onAction();
        }
    }

    /**
     * Returns true for STORAGE_REQUEST_CODE whether or not permission was granted, so the host
     * knows the code was consumed, and false for any other code. Only a grant in the first result
     * reopens the picker with the stored selectionMime; an empty grantResults, which the platform
     * sends when the request is interrupted, counts as a denial.
     */
    public boolean onRequestPermissionResult(int requestCode, int[] grantResults) {
        boolean processed = false;
        switch (requestCode) {
            case STORAGE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSelectionWindow(selectionMime);
                }
                processed = true;
                break;
        }
        return processed;
    }

    public void showSelectionWindow(String mime) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType(mime);
        fragment.startActivityForResult(photoPickerIntent, RESULT_LOAD_FILE);
    }

    public void setSelectionMime(String selectionMime) {
        this.selectionMime = selectionMime;
    }

    /**
     * Only RESULT_OK for RESULT_LOAD_FILE does any work; a cancelled pick, a null Intent and other
     * request codes are ignored silently.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode)

        {
            case RESULT_LOAD_FILE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (null != data) {
                            Uri selectedImage = data.getData();
                            try {
                                // The same Uri is read twice: MediaStore decodes the bitmap, while
                                // ExifInterface gets its own InputStream from the content
                                // resolver.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(fragment.getActivity().getContentResolver(), selectedImage);
                                InputStream exifStream = context.getContentResolver().openInputStream(selectedImage);
                                ExifInterface exifInterface = new ExifInterface(exifStream);
                                exifStream.close();
                                picker.handleSelectedImage(bitmap, exifInterface);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(fragment.getContext(), R.string.failed_to_import_photo, Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                }
        }

    }

    protected void selectFile(String mime) {
        // The mime must be stored before asking, so that the pick can resume after a permission
        // grant through onRequestPermissionResult.
        setSelectionMime(mime);
        // The action uses the mime argument directly; when permission must be requested first, the
        // later reopen uses selectionMime, which holds the same value.
        aksForPremission(STORAGE_REQUEST_CODE, Manifest.permission.READ_EXTERNAL_STORAGE, new OnBaseAction() {
            @Override
            public void onAction() {
                showSelectionWindow(mime);
            }
        });
    }

    /**
     * Gallery entry point that accepts every image MIME subtype.
     */
    public void getImageFromGallery() {
        selectFile("image/*");
    }
}
