/*
 * Lets a gallery fragment import one photo from the device. pickImage stores the MIME type and
 * checks read-storage permission; if it is already held, or the platform is older than Android M,
 * the pick intent starts at once, otherwise the fragment requests it and
 * onRequestPermissionsResult restarts the pick with the stored type. The host must forward
 * permission and activity results, codes 10003 and 10002, to this object; onActivityResult decodes
 * the chosen image and its EXIF data and passes both to the PhotoCallback.
 */
package com.solnedex.gudakpro.media;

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

public class ImagePicker {

    private final PhotoCallback callback;
    private final BaseGalleryFragment host;
    private final Context context;

    /**
     * Kept between a permission request and its result, since the result callback receives no MIME
     * type.
     */
    protected String pendingMimeType;

    public ImagePicker(Context context, BaseGalleryFragment host, PhotoCallback callback) {
        this.context = context;
        this.host = host;
        this.callback = callback;
    }

    public void ensurePermission(int requestCode, String permission, GrantedAction action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // When the platform says a rationale should be shown, no request is made and the
                // action does not run.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(host.getActivity(), permission)) {
                    host.requestPermissions(new String[]{permission}, requestCode);
                }
            } else {
                action.run();
            }
        } else {
            action.run();
        }
    }

    public boolean onRequestPermissionsResult(int requestCode,
                                              int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case 10003: {

                // A denied or empty result starts nothing, but the code is still reported as
                // handled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPick(pendingMimeType);

                }

                handled = true;
                break;
            }
        }

        return handled;
    }

    public void startPick(String mimeType) {
        Intent mediaIntent = new Intent(Intent.ACTION_PICK);

        mediaIntent.setType(mimeType);

        host.startActivityForResult(mediaIntent, 10002);

    }

    public void setPendingMimeType(String pendingMimeType) {
        this.pendingMimeType = pendingMimeType;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10002: {

                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // A cancelled pick or a result without data ends here with no callback and
                        // no message.
                        if (data != null) {
                            Uri selectedImageUri = data.getData();

                            try {
                                // The bitmap and the EXIF data come from two separate reads of the
                                // same URI, so the EXIF stream is opened and closed on its own.
                                Bitmap photo = MediaStore.Images.Media.getBitmap(host.getActivity().getContentResolver(),
                                        selectedImageUri);
                                InputStream exifStream = context.getContentResolver().openInputStream(selectedImageUri);
                                ExifInterface exifInterface = new ExifInterface(exifStream);
                                exifStream.close();
                                callback.onPhotoLoaded(photo, exifInterface);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(host.getContext(), R.string.failed_to_import_photo, Toast.LENGTH_SHORT).show();
                            }
                        }


                    }
                }

                break;
            }
        }
    }

    protected void pickWithPermission(final String mimeType) {
        // Stored before asking, so that the pick can resume after a permission grant.
        setPendingMimeType(mimeType);
        ensurePermission(10003, Manifest.permission.READ_EXTERNAL_STORAGE, new GrantedAction() {
            @Override
            public void run() {
                startPick(mimeType);
            }
        });
    }

    public void pickImage() {
        pickWithPermission("image/*");
    }
}
