/*
 * Builds and shows the app's dialogs: plain notices and yes/no confirmations, a live countdown
 * until new film is ready, the settings panel, feedback, sharing, purchase, color theme, camera
 * rotation and permission prompts. The show methods build or inflate a view, wire anonymous
 * listeners that close over the dialog and the caller's arguments, and show it;
 * showCountdownDialog instead returns its dialog unshown, and showRotationGuideDialog returns its
 * inflated layout. The settings panel reads and writes AppPreferences directly, one getter and
 * setter pair per control. Feedback goes from showFeedbackDialog to rateApp or sendFeedbackEmail,
 * and both ask once more through showFeedbackDetailsDialog before opening the store or an email
 * chooser. Purchases go from showPurchaseDialog to startExpressPurchase and on to
 * AppPreferences.manager.
 */
package com.solnedex.gudakpro.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.media.BooleanCallback;
import com.solnedex.gudakpro.media.CountdownTimer;
import com.solnedex.gudakpro.media.FilmRepository;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.MediaUtils;
import com.google.android.cameraview.CameraView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds no fields, so each call builds its dialog fresh and its listeners capture only that call's
 * locals. Where an anonymous listener must write a local, a one-element array such as
 * selectedDelay is used, because captured locals have to be effectively final.
 */
public class DialogHelper {

    /**
     * newFilmDate must not be null. The dialog shows the time left until that date, updates it
     * live, and closes itself when the count runs out. onDone is optional and runs on each way the
     * dialog can close.
     */
    public static void showNoFilmDialog(final Activity activity, Date newFilmDate, final GrantedAction onDone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.no_film);
        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_no_film, null);
        final TextView message = (TextView) dialogLayout.findViewById(R.id.message);
        // The remaining time is worked out once from the date's epoch milliseconds and written
        // into the message before the dialog appears, so the text is already filled in before the
        // countdown's first tick.
        long shortTime = MediaUtils.getRemainingShortTime(newFilmDate.getTime());
        MediaUtils.setFormattedTime(message, shortTime, activity.getString(R.string.new_film_availible_in), activity.getString(R.string.left));
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        // The timer is created before the button and dismiss listeners because both of them
        // capture it. It rewrites the same message view with the same two string resources, and
        // when it finishes it dismisses the dialog, which then reaches the dismiss listener below.
        final CountDownTimer timer = MediaUtils.startCountdown(activity, message, shortTime, R.string.new_film_availible_in, R.string.left, new GrantedAction() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
        // The button belongs to the inflated layout, not to the AlertDialog's own button set, so
        // it has to dismiss the dialog itself.
        dialogLayout.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                timer.cancel();
            }
        });
        // The timer is cancelled on every dismissal, so it cannot keep updating a detached view.
        // onDone runs here alone, once for the button, the countdown's end or a back press.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                timer.cancel();
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        dialog.show();
    }

    /**
     * The message comes from two string resources. The OK button has no listener, so it only
     * closes the dialog, and the dialog keeps the builder's default cancelable setting.
     */
    public static void showMessageDialog(Activity activity, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Unlike showMessageDialog, the message is a ready string and the dialog cannot be cancelled.
     * The labelled button is the only way out, and onOk, when given, runs on that tap.
     */
    public static void showMessageDialogWithCallback(Activity activity, int title, String message, int buttonText, final GrantedAction onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onOk != null) {
                    onOk.run();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Passes null as the button text, so the positive button gets the default Yes label.
     */
    public static void showConfirmDialog(Context activity, final GrantedAction onOk, final GrantedAction onCancel, int title, int message) {
        showConfirmDialogWithButton(activity, onOk, onCancel, title, message, null);
    }

    /**
     * onOk is called without a null check and must be given, while onCancel may be null. A back
     * press closes the dialog without either callback, because the shared listener only reacts to
     * the positive and negative buttons.
     */
    public static void showConfirmDialogWithButton(Context activity, final GrantedAction onOk, final GrantedAction onCancel, int title, int message, Integer okMessage) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onOk.run();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (onCancel != null) {
                            onCancel.run();
                        }
                        break;
                }
            }
        };
        // A null okMessage falls back to R.string.yes; any other resource id, for example
        // R.string.ok, is used as the label instead.
        int okButtonMessage = okMessage == null ? R.string.yes : okMessage;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButtonMessage, listener)
                .setNegativeButton(R.string.no, listener)
                .show();
    }

    /**
     * Delete confirmation for a film, using the shared delete title and the film-specific message.
     */
    public static void showRemoveFilmDialog(Context activity, final GrantedAction onOk, final GrantedAction onCancel) {
        showConfirmDialog(activity, onOk, onCancel, R.string.delete, R.string.remove_film);
    }

    /**
     * Same confirmation as for a film, but with the picture-specific message.
     */
    public static void showRemovePictureDialog(Context activity, final GrantedAction onOk, final GrantedAction onCancel) {
        showConfirmDialog(activity, onOk, onCancel, R.string.delete, R.string.remove_picture);
    }

    /**
     * Four face buttons share one listener. happy_1 and happy_2 lead to the store rating path, and
     * happy_3 and happy_4 lead to the feedback email path, which is the only path that uses the
     * repository.
     */
    public static void showFeedbackDialog(final Activity activity, final FilmRepository repository) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The face dialog is dismissed before the follow-up dialog opens, so the two are
                // never stacked.
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.happy_1:
                        rateApp(activity);
                        break;
                    case R.id.happy_2:
                        rateApp(activity);
                        break;
                    case R.id.happy_3:
                        sendFeedbackEmail(activity, repository);
                        break;
                    case R.id.happy_4:
                        sendFeedbackEmail(activity, repository);
                        break;
                }
            }
        };
        dialogLayout.findViewById(R.id.happy_1).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.happy_2).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.happy_3).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.happy_4).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Each control writes its AppPreferences value the moment it changes, so there is no save
     * step; closing only decides whether onDelayChanged and onDismissed run. The activity must be
     * a LocationActivity, and MainActivity-only actions are reached through instanceof checks.
     */
    public static void showSettingsDialog(final LocationActivity activity, final GrantedAction onDelayChanged, final GrantedAction onDismissed) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        builder.setTitle(R.string.settings);
        View dialogLayout = inflater.inflate(R.layout.dialog_settings, null);

        // Five delay titles. A spinner position is mapped to AppPreferences.delayValues by index,
        // so the order of titles and values must match.
        String[] delayTitles = new String[]{
                activity.getString(R.string.instant),
                activity.getString(R.string.one_hour),
                activity.getString(R.string.one_day),
                activity.getString(R.string.two_days),
                activity.getString(R.string.tree_days),
        };
        Spinner timeSpinner = (Spinner) dialogLayout.findViewById(R.id.development_time);
        timeSpinner.setAdapter(createSpinnerAdapter(activity, delayTitles));
        // Holds the last chosen delay where the dismiss listener can read it. It stays null until
        // a selection event arrives.
        final Long[] selectedDelay = {null};
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A position beyond the end of delayValues falls back to the first value; for
                // example, position 4 with only four values stores delayValues[0].
                if (position >= AppPreferences.delayValues.length) {
                    selectedDelay[0] = AppPreferences.delayValues[0];
                } else {
                    selectedDelay[0] = AppPreferences.delayValues[position];
                }
                AppPreferences.setExpressDevelopmentDelay(selectedDelay[0]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The stored delay is read before the spinner is positioned and kept for the comparison
        // made on dismiss.
        final Long delay = AppPreferences.getExpressDevelopmentDelay();
        // The spinner is set to the stored delay's index in delayValues. Should a selection event
        // arrive for this restored position, it stores the same value, which the dismiss check
        // treats as no change.
        timeSpinner.setSelection(Arrays.asList(AppPreferences.delayValues).indexOf(delay));

        // Date formats and their titles are matched by position: the first title goes with
        // formats[0], the second with formats[1], and the third with formats[2].
        final String[] formats = AppPreferences.dateFormats;
        String[] formatTitles = new String[]{
                activity.getString(R.string.yy_mm_dd),
                activity.getString(R.string.mm_dd_yy),
                activity.getString(R.string.dd_mm_yy),
        };
        Spinner dateSpinner = (Spinner) dialogLayout.findViewById(R.id.date_stamp_format);
        dateSpinner.setAdapter(createSpinnerAdapter(activity, formatTitles));
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppPreferences.setDateStampFormat(formats[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The stored format is found by its index in dateFormats and selected as that spinner
        // position.
        dateSpinner.setSelection(Arrays.asList(formats).indexOf(AppPreferences.getDateStampFormat()));
        builder.setView(dialogLayout);

        Spinner yearSpinner = (Spinner) dialogLayout.findViewById(R.id.date_stamp_year);
        // The first entry means the current year and is stored as 0. The entries after it run from
        // last year down to 1980, newest first.
        final List<String> yearTitles = new ArrayList<>();
        yearTitles.add(activity.getString(R.string.current));
        // With calendar year Y, position 1 holds Y-1, position 2 holds Y-2, and the last position
        // holds 1980.
        for (int i = Calendar.getInstance().get(Calendar.YEAR) - 1; i >= 1980; i--) {
            yearTitles.add(Integer.toString(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, yearTitles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        yearSpinner.setAdapter(adapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stores 0, and any other position stores the year parsed from its own
                // title, so with year Y, position 2 stores Y-2.
                AppPreferences.setDateStampYear(position == 0 ? position : Integer.valueOf(yearTitles.get(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Integer stampYear = AppPreferences.getDateStampYear();
        // A stored 0 selects the current-year entry; any other year is looked up by its string
        // form in the title list.
        yearSpinner.setSelection(stampYear != 0 ? yearTitles.indexOf(stampYear + "") : 0);
        builder.setView(dialogLayout);


        final AlertDialog dialog = builder.create();

        // Filter names serve directly as titles, and the theme id is simply the spinner position,
        // so the stored id is used as a position when restoring.
        final String[] filters = AppPreferences.filterNames;
        Spinner filterSpinner = (Spinner) dialogLayout.findViewById(R.id.filter_theme);
        filterSpinner.setAdapter(createSpinnerAdapter(activity, filters));
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppPreferences.setFilterThemeId(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        filterSpinner.setSelection(AppPreferences.getFilterThemeId());
        builder.setView(dialogLayout);


        builder.setView(dialogLayout);
        // The camera adjustment rows only work in MainActivity, where showCameraGuide exists. The
        // settings dialog closes first, then the guide opens for the front camera (false) or the
        // back camera (true); in other activities both rows are hidden.
        if (activity instanceof MainActivity) {
            dialogLayout.findViewById(R.id.front_camera_adjustment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((MainActivity) activity).showCameraGuide(false, null, null, null);
                }
            });
            dialogLayout.findViewById(R.id.back_camera_adjustment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((MainActivity) activity).showCameraGuide(true, null, null, null);
                }
            });
        } else {
            dialogLayout.findViewById(R.id.front_camera_adjustment).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.back_camera_adjustment).setVisibility(View.GONE);
        }
        CheckBox autoSave = (CheckBox) dialogLayout.findViewById(R.id.auto_save);
        autoSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setAutoSavePhotos(isChecked);
            }
        });
        // Here the listener is attached before setChecked, so restoring a checked state runs the
        // listener and writes the same value back.
        autoSave.setChecked(AppPreferences.isAutoSavePhotos());
        CheckBox wheelBox = (CheckBox) dialogLayout.findViewById(R.id.wheel);
        // For the wheel box the stored state is set before the listener is attached, so restoring
        // it neither resets the counter nor changes the frame count.
        wheelBox.setChecked(AppPreferences.getManualWheelEnabled());
        wheelBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle resets the wheel counter and ends with the wheel marked ready.
                // Turning the wheel off while it was not ready adds one to the current count and,
                // in MainActivity, refreshes the counter display; turning it on locks the wheel in
                // MainActivity.
                AppPreferences.setManualWheelEnabled(isChecked);
                AppPreferences.setManualWheelCounter(0);
                if (!isChecked) {
                    if (!AppPreferences.isManualWheelReady()) {
                        AppPreferences.setCurrentCount(AppPreferences.getCurrentCount() + 1);
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).refreshCounter();
                        }
                    }
                } else {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).lockWheel();
                    }
                }
                AppPreferences.setManualWheelReady(true);
            }
        });
        CheckBox locationBox = (CheckBox) dialogLayout.findViewById(R.id.location);
        locationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box means location is denied, so the box state is stored unchanged.
                AppPreferences.setLocationDenied(isChecked);
            }
        });
        locationBox.setChecked(AppPreferences.isLocationDenied());
        CheckBox invertBox = (CheckBox) dialogLayout.findViewById(R.id.invert);
        invertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setMirrorFeatureEnabled(isChecked);
            }
        });
        invertBox.setChecked(AppPreferences.getMirrorFeatureEnabled());
        // Titles are the angles as text. Arrays.toString gives a bracketed, comma-separated list;
        // the brackets are cut off and the rest is split on ", ", giving one title per angle in
        // array order. For example, {0, 90} becomes "[0, 90]", then "0, 90", then {"0", "90"}.
        final int[] rotateValues = AppPreferences.rotationAngles;
        String rotateValuesString = Arrays.toString(rotateValues);
        String[] rotateTitles = rotateValuesString.substring(1, rotateValuesString.length() - 1).split(", ");
        Spinner frontCameraSpinner = (Spinner) dialogLayout.findViewById(R.id.front_camera_correction);
        frontCameraSpinner.setAdapter(createSpinnerAdapter(activity, rotateTitles));
        frontCameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions map back to rotateValues by index because the titles were built in
                // array order.
                AppPreferences.setFrontCameraCorrection(rotateValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The stored correction is matched by its text, so a stored 90 selects the title "90". The
        // back camera spinner below restores the same way.
        frontCameraSpinner.setSelection(Arrays.asList(rotateTitles).indexOf(AppPreferences.getFrontCameraCorrection().toString()));
        builder.setView(dialogLayout);
        Spinner backCameraSpinner = (Spinner) dialogLayout.findViewById(R.id.back_camera_correction);
        backCameraSpinner.setAdapter(createSpinnerAdapter(activity, rotateTitles));
        backCameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AppPreferences.setBackCameraCorrection(rotateValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        backCameraSpinner.setSelection(Arrays.asList(rotateTitles).indexOf(AppPreferences.getBackCameraCorrection().toString()));
        builder.setView(dialogLayout);
        CheckBox dateStampEnabled = (CheckBox) dialogLayout.findViewById(R.id.date_stamp_enabled);
        dateStampEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setTimeStampActive(isChecked);
            }
        });
        dateStampEnabled.setChecked(AppPreferences.isTimeStampActive());
        CheckBox dateStampMovable = (CheckBox) dialogLayout.findViewById(R.id.date_stamp_movable);
        // This box and the leading-zero box restore their state before attaching listeners. The
        // effect, resolution and torch boxes below attach first, so restoring writes the value
        // back.
        dateStampMovable.setChecked(AppPreferences.getDateStampAtBottom());
        dateStampMovable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setDateStampAtBottom(isChecked);
            }
        });
        CheckBox leadingZeros = (CheckBox) dialogLayout.findViewById(R.id.date_leading_zeros);
        leadingZeros.setChecked(AppPreferences.getDateShowLeadingZero());
        leadingZeros.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setDateShowLeadingZero(isChecked);
            }
        });
        CheckBox lightLeakEnabled = (CheckBox) dialogLayout.findViewById(R.id.effect_lightleak);
        lightLeakEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setLightLeakEnabled(isChecked);
            }
        });
        lightLeakEnabled.setChecked(AppPreferences.getLightLeakEnabled());
        CheckBox effect3dEnabled = (CheckBox) dialogLayout.findViewById(R.id.effect_3d);
        effect3dEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.set3dEffectEnabled(isChecked);
            }
        });
        effect3dEnabled.setChecked(AppPreferences.get3dEffectEnabled());
        CheckBox highRes = (CheckBox) dialogLayout.findViewById(R.id.high_res);
        highRes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setUseHighResolution(isChecked);
            }
        });
        highRes.setChecked(AppPreferences.getUseHighResolution());
        CheckBox torch = (CheckBox) dialogLayout.findViewById(R.id.torch_flash);
        torch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setTorchFlash(isChecked);
            }
        });
        torch.setChecked(AppPreferences.getTorchFlash());

        // Without the express license, a tap on auto-save also opens the purchase dialog and
        // closes settings. The box's change listener stays attached as well.
        if (!AppPreferences.hasExpressLicense()) {
            autoSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPurchaseDialog(activity);
                    dialog.dismiss();
                }
            });
        }

        // The dismiss listener is attached after show and runs for each way the dialog closes,
        // including the camera-row and purchase paths that dismiss it.
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // onDelayChanged runs only when a delay was selected and it differs from the value
                // read at open. For example, opening with the first delay and choosing the third
                // runs it, while choosing the first again does not.
                if (onDelayChanged != null && (selectedDelay[0] != null && !delay.equals(selectedDelay[0]))) {
                    onDelayChanged.run();
                }
                if (onDismissed != null) {
                    onDismissed.run();
                }
            }
        });
    }

    /**
     * The closed spinner uses the platform's simple item layout and the open list uses the
     * platform's dropdown item layout. Titles appear in array order, so a position indexes
     * straight into the titles.
     */
    public static SpinnerAdapter createSpinnerAdapter(Context activity, String[] titles) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * When AppPreferences.getCurrentUrl() has a value, it is appended to the buy label after a
     * space. Only the buy button gets a listener; it closes the dialog and starts the purchase
     * flow.
     */
    public static void showPurchaseDialog(final LocationActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_purchase, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.buy:
                        dialog.dismiss();
                        startExpressPurchase(activity);
                        break;
                }
            }
        };
        if (AppPreferences.getCurrentUrl() != null) {
            final Button button = (Button) dialogLayout.findViewById(R.id.buy);
            button.setText(activity.getText(R.string.buy) + " " + AppPreferences.getCurrentUrl());
        }
        dialogLayout.findViewById(R.id.buy).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Asks first through showFeedbackDetailsDialog with the attach checkbox hidden. Only Yes opens
     * the store, and the callback ignores its boolean.
     */
    private static void rateApp(final Activity activity) {
        showFeedbackDetailsDialog(activity, R.string.happy_feedback_text, new BooleanCallback() {
            @Override
            public void onResult(Boolean result) {
                // The market scheme opens the installed store app on this package's page. If no
                // activity handles it, startActivity throws ActivityNotFoundException and the same
                // page is opened through the store's web address instead.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags open the store as its own task and keep it out of the history stack,
                // so the store page is not kept once the user leaves it.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    activity.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + activity.getPackageName())));
                }
            }
        }, R.string.write_review, false);
    }

    /**
     * After Yes in the details dialog, whose attach checkbox is shown here, builds an email with
     * device details and the exported Realm file attached, then lets the user pick an app to send
     * it.
     */
    private static void sendFeedbackEmail(final Activity activity, final FilmRepository repository) {
        showFeedbackDetailsDialog(activity, R.string.unhappy_feedback_text, new BooleanCallback() {
            @Override
            public void onResult(Boolean result) {
                String message;
                String version;
                // A missing package entry leaves version null, which drops the " v. " suffix from
                // the subject.
                try {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    version = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    version = null;
                    e.printStackTrace();
                }
                ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                long totalMemory = mi.totalMem;
                // totalMem and availMem are in bytes, and the share is their ratio times 100, so 1
                // GiB free of 4 GiB gives 25.00. Total memory is shown in whole MB after two
                // integer divisions: 3,221,225,472 bytes shows as 3072. String.format uses the
                // default locale, so the decimal mark may be a comma.
                double percentAvail = (mi.availMem / (double) mi.totalMem * 100.0);
                message = "Debug-information:\n "
                        + "OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" + "\n "
                        + "OS API Level: " + Build.VERSION.SDK_INT + "\n "
                        + "Device: " + Build.DEVICE + "\n "
                        + "Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ") \n "
                        + "Total memory size: " + totalMemory / 1024 / 1024 + " MB\n "
                        + "Availible memory, %: " + String.format("%.2f", percentAvail) + "\n\n\n";
                String buildVersionString = "";
                if (version != null) {
                    buildVersionString = " v. " + version;
                }
                // The message/rfc822 type marks the content as an email for apps that handle mail.
                // The address and subject come from string resources, and setStream attaches
                // whatever Uri MediaUtils.exportRealmFile returns for the repository's Realm.
                ShareCompat.IntentBuilder.from(activity)
                        .setType("message/rfc822")
                        .setStream(MediaUtils.exportRealmFile(repository.getRealm(), activity))
                        .addEmailTo(activity.getString(R.string.kudak_email))
                        .setSubject(activity.getString(R.string.contact_us_email_title) + buildVersionString)
                        .setText(message)
                        .setChooserTitle(R.string.send_email)
                        .startChooser();
            }
        }, R.string.send_feadback, true);
    }

    /**
     * The checkbox is made visible only when showAttachDetails is true, but its state is always passed
     * to the callback. The callback runs only for Yes; No just closes the dialog.
     */
    private static void showFeedbackDetailsDialog(final Activity activity, Integer textId, final BooleanCallback callback, final Integer buttonText, Boolean showAttachDetails) {
        // showAttachDetails is unboxed here, so it must not be null. When it is false, the
        // checkbox keeps the visibility set by the layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_feedback_details, null);
        if (showAttachDetails) {
            dialogLayout.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
        }
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        ((TextView) dialogLayout.findViewById(R.id.title)).setText(textId);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss first. Only yes calls back, and it reads the checkbox state
                // at the moment of the tap.
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.yes:
                        if (callback != null) {
                            callback.onResult(((CheckBox) dialogLayout.findViewById(R.id.checkbox)).isChecked());
                        }
                        break;
                }
            }
        };
        Button button = ((Button) dialogLayout.findViewById(R.id.yes));
        // buttonText is a string resource id and labels the yes button; the no button keeps its
        // layout text.
        button.setText(buttonText);
        button.setOnClickListener(listener);
        dialogLayout.findViewById(R.id.no).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Each wired entry closes the popup before its action: feedback email, share, purchase or
     * Instagram. With the express license the purchase entry is hidden and the premium logo is
     * shown; without it, the regular logo is shown.
     */
    public static void showInfoPopup(final MainActivity activity, final FilmRepository repository) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.info_popup, null);
        String version = "2.10.1";
        ((TextView) dialogLayout.findViewById(R.id.version)).setText(version);
        builder.setCancelable(true).setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.feedback:
                        dialog.dismiss();
                        sendFeedbackEmail(activity, repository);
                        break;
                    case R.id.tell_fiend:
                        dialog.dismiss();
                        shareApp(activity);
                        break;
                    case R.id.express:
                        dialog.dismiss();
                        showPurchaseDialog(activity);
                        break;
                    case R.id.about:
                        dialog.dismiss();
                        showAbout();
                        break;
                    case R.id.instagram:
                        dialog.dismiss();
                        openInstagram(activity);
                        break;
                }
            }
        };
        dialogLayout.findViewById(R.id.feedback).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.tell_fiend).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.express).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.instagram).setOnClickListener(listener);

        if (AppPreferences.hasExpressLicense()) {
            dialogLayout.findViewById(R.id.express).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.premium_logo).setVisibility(View.VISIBLE);
        } else {
            dialogLayout.findViewById(R.id.kudak_logo).setVisibility(View.VISIBLE);
        }
        dialog.show();
    }

    /**
     * Shares a text with the app's store link through a chooser, then logs an invite event with
     * Answers. Any exception from either step is swallowed, so a failure shows the user nothing,
     * and no event is logged if the share step throws.
     */
    private static void shareApp(Activity activity) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // The body is the tell-friend text, a space, the store page address built from this
            // package name, and two newlines.
            String shareBody = activity.getString(R.string.tell_friend_text)
                    +" http://play.google.com/store/apps/details?id="
                    + activity.getPackageName() + "\n\n";
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.tell_friend_title)));
            Answers.getInstance().logInvite(new InviteEvent());
        } catch (Exception ignored) {
        }
    }

    /**
     * The message is the follow string with a question mark appended. Only the follow button has a
     * listener, and it closes the dialog before opening Instagram.
     */
    public static void showFollowInstagramDialog(final Activity activity, Integer order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String followText = activity.getString(R.string.follow_us_on_instagram) +"?";
        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_follow_social_media, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.follow:
                        openInstagram(activity);
                        break;
                }
            }
        };
        dialogLayout.findViewById(R.id.follow).setOnClickListener(listener);
        ((TextView) dialogLayout.findViewById(R.id.message)).setText(followText);
        dialog.show();
    }

    /**
     * Tries the Instagram app first by pinning the view intent to its package. If nothing
     * resolves, the web profile is sent to any browser, and when there is no browser a long toast
     * is shown.
     */
    private static void openInstagram(Activity activity) {
        Uri uri = Uri.parse("http://instagram.com/_u/sample_studio");
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
        instagramIntent.setPackage("com.instagram.android");

        // The intent is checked before starting because startActivity with an intent nothing can
        // handle throws ActivityNotFoundException.
        if (isIntentResolvable(activity, instagramIntent)) {
            activity.startActivity(instagramIntent);
        } else {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/sample_studio"));
            if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(browserIntent);
            } else {
                Toast.makeText(activity, R.string.no_browser, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the ones an
     * implicit startActivity can reach. Any match counts as resolvable.
     */
    private static boolean isIntentResolvable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Does nothing when AppPreferences.manager is null. Otherwise the manager is refreshed, and
     * the flow for the "express" item starts only if serviceReady is true afterwards, with request
     * code 10001 and the activity's controller; if it is not ready, a short not-ready toast
     * appears. Any exception is printed and reported with a technical-error toast.
     */
    private static void startExpressPurchase(final LocationActivity activity) {
        try {
            if (AppPreferences.manager != null) {
                AppPreferences.manager.refresh();
                if (AppPreferences.manager.serviceReady) {
                    AppPreferences.manager.launchPurchaseFlow(activity, "express",
                            10001, activity.getController(), "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                } else {
                    Toast.makeText(activity, R.string.service_is_not_ready_yet, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.technical_error, Toast.LENGTH_SHORT).show();
        }
    }

    private static void showAbout() {
    }

    /**
     * Builds the dialog but does not show it; the caller shows it and keeps the returned handle.
     * The timer starts right away, so showing the dialog should follow directly.
     */
    public static Dialog showCountdownDialog(final MainActivity activity, final GrantedAction onDone, Integer seconds) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView countdownTextView = new TextView(activity);
        builder.setView(countdownTextView);
        // The first text is minutes 00 and the seconds padded to two digits, so 5 becomes 00:05
        // and 12 becomes 00:12.
        countdownTextView.setText("00:" + (seconds < 10 ? "0" + seconds : seconds));
        countdownTextView.setGravity(4);
        countdownTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        countdownTextView.setTextColor(ContextCompat.getColor(activity, R.color.yellow));
        // setTextSize(float) uses scaled pixels, so 140 follows the user's font scale. The
        // transparent window background below leaves only the digits visible.
        countdownTextView.setTextSize(140);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final CountdownTimer timer = new CountdownTimer(countdownTextView, seconds);
        // Only a natural finish dismisses the dialog and runs onDone. A tap on the digits or a
        // cancel stops the timer without running onDone.
        timer.setListener(new CountdownTimer.OnFinishedListener() {
            @Override
            public void onFinished(CountdownTimer timer) {
                dialog.dismiss();
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        timer.setSeconds(seconds);
        timer.start();
        countdownTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                timer.cancel();
            }
        });
        // A back press cancels the dialog, and this stops the timer so it cannot finish and run
        // onDone after the dialog is gone.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timer.cancel();
            }
        });
        return dialog;
    }

    /**
     * Shows the theme picker at the left edge, with no title and a transparent background.
     * requestWindowFeature is called before show, because window features have to be requested
     * before the content is set.
     */
    public static void showColorThemeDialog(final MainActivity activity, final GrantedAction onSelected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_pick_color_theme, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().gravity = Gravity.LEFT;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and yellow are free, and every other color needs the express license;
                // without it, the purchase dialog opens on top while the picker stays open. Colors
                // map to indices 0 to 5 in the order yellow, green, blue, purple, pink, orange,
                // and onSelected runs after the index is stored.
                if ((v.getId() == R.id.close || v.getId() == R.id.yellow) || AppPreferences.hasExpressLicense()) {
                    dialog.dismiss();
                    switch (v.getId()) {
                        case R.id.yellow:
                            AppPreferences.setColorThemeIndex(0);
                            if (onSelected != null) {
                                onSelected.run();
                            }
                            dialog.dismiss();
                            break;
                        case R.id.green:
                            AppPreferences.setColorThemeIndex(1);
                            if (onSelected != null) {
                                onSelected.run();
                            }
                            dialog.dismiss();
                            break;
                        case R.id.blue:
                            AppPreferences.setColorThemeIndex(2);
                            if (onSelected != null) {
                                onSelected.run();
                            }
                            dialog.dismiss();
                            break;
                        case R.id.purple:
                            AppPreferences.setColorThemeIndex(3);
                            if (onSelected != null) {
                                onSelected.run();
                            }
                            dialog.dismiss();
                            break;
                        case R.id.pink:
                            AppPreferences.setColorThemeIndex(4);
                            if (onSelected != null) {
                                onSelected.run();
                            }
                            dialog.dismiss();
                            break;
                        case R.id.orange:
                            AppPreferences.setColorThemeIndex(5);
                            if (onSelected != null) {
                                onSelected.run();
                            }
                            dialog.dismiss();
                            break;
                        case R.id.close:
                            dialog.dismiss();
                            break;
                    }
                } else {
                    showPurchaseDialog(activity);
                }
            }
        };
        dialogLayout.findViewById(R.id.close).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.yellow).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.green).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.blue).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.purple).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.pink).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.orange).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * urls must hold at least three entries: the title, the message, and the link opened on OK.
     * Cancel only closes the dialog.
     */
    public static void showUrlDialog(final MainActivity activity, final String[] urls) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(urls[0]);
        builder.setMessage(urls[1]);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[2])));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Full-screen guide for one camera's orientation. It turns cameraView to face the camera being
     * tuned, takes a picture as soon as the dialog shows, and lets the user turn the picture view
     * in 90-degree steps. Done adds the turned angle to that camera's stored correction, and
     * cancel only dismisses; onDismiss runs on each close and must not be null.
     */
    public static View showRotationGuideDialog(final MainActivity activity, final GrantedAction onDismiss, final CameraView cameraView,
                                               final boolean isBackCamera, int title, Integer buttonText, final GrantedAction onDone, final GrantedAction onCancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_rotation_guide, null);
        int facing = cameraView.getFacing();

        // The camera flips only on a mismatch: tuning the back camera while facing front, or the
        // front camera while facing back. Autofocus is switched on after the change.
        if (isBackCamera && facing == CameraView.FACING_FRONT || (!isBackCamera && facing == CameraView.FACING_BACK)) {
            cameraView.setFacing(facing == CameraView.FACING_FRONT ? CameraView.FACING_BACK : CameraView.FACING_FRONT);
            cameraView.setAutoFocus(true);
        }

        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        ((TextView) dialogLayout.findViewById(R.id.title)).setText(title);
        final ImageView pictureView = (ImageView) dialogLayout.findViewById(R.id.picture);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.make_shot:
                        cameraView.takePicture();
                        break;
                    case R.id.rotate_left:
                        // Each tap adds or subtracts 90 degrees from the view's current rotation,
                        // so three left taps from zero give -270.
                        float current = pictureView.getRotation();
                        pictureView.setRotation(current - 90);
                        break;
                    case R.id.rotate_right:
                        current = pictureView.getRotation();
                        pictureView.setRotation(current + 90);
                        break;
                    case R.id.cancel:
                        dialog.dismiss();
                        if (onCancel != null) {
                            onCancel.run();
                        }
                        break;
                    case R.id.done:
                        dialog.dismiss();
                        Log.d("showRotationGuideDialog", "Dismissed");
                        // The view rotation is truncated to an int and added to the stored
                        // correction for the camera being tuned.
                        Float rotate = pictureView.getRotation();
                        // The total is folded into one of AppPreferences.rotationAngles (0, 90, 180, -90),
                        // so the settings spinner shows it: 270 is kept as -90, -180 as 180, 360 as 0.
                        if(isBackCamera) {
                            int rotated = AppPreferences.getBackCameraCorrection() + rotate.intValue();
                            // Java's % keeps the sign of the dividend, so 450 is added before the
                            // second %. For example, a stored 0 plus five right taps is 450; then
                            // 450 % 360 = 90, 90 + 450 = 540, 540 % 360 = 180, and subtracting 90
                            // gives 90.
                            AppPreferences.setBackCameraCorrection((rotated % 360 + 450) % 360 - 90);
                        } else {
                            int rotated = AppPreferences.getFrontCameraCorrection() + rotate.intValue();
                            AppPreferences.setFrontCameraCorrection((rotated % 360 + 450) % 360 - 90);
                        }
                        if (onDone != null) {
                            onDone.run();
                        }
                        break;
                }
            }
        };
        dialogLayout.findViewById(R.id.make_shot).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.rotate_left).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.rotate_right).setOnClickListener(listener);
        dialogLayout.findViewById(R.id.cancel).setOnClickListener(listener);
        Button done = (Button) dialogLayout.findViewById(R.id.done);
        if (buttonText != null) {
            done.setText(buttonText);
        }
        done.setOnClickListener(listener);
        // The dialog is shown first, then takePicture asks the camera for the first shot. The
        // inflated layout is returned so the caller can reach its views, such as R.id.picture.
        dialog.show();
        cameraView.takePicture();
        // Registered after show, this listener fires for cancel, done and back press alike.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("showRotationGuideDialog", "DismissedListener");
                onDismiss.run();
            }
        });
        return dialogLayout;
    }

    /**
     * Explains why permissions are needed before asking for them. The arguments live in the
     * fragment's Bundle, so the framework can rebuild the fragment with them when it is recreated.
     */
    public static class PermissionDialogFragment extends DialogFragment {
        public static PermissionDialogFragment newInstance(int message, String[] permissions,
                                                           int requestCode, int notGrantedMessage) {
            PermissionDialogFragment fragment = new PermissionDialogFragment();
            Bundle args = new Bundle();
            args.putInt("message", message);
            args.putStringArray("permissions", permissions);
            args.putInt("request_code", requestCode);
            args.putInt("not_granted_message", notGrantedMessage);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle arguments = getArguments();

            // OK requests the permissions with the stored request code, so the result goes to the
            // host activity's onRequestPermissionsResult. A missing permissions array throws
            // IllegalArgumentException, and cancel shows the not-granted message as a short toast.
            return new AlertDialog.Builder(getActivity())
                    .setMessage(arguments.getInt("message"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String[] permissions = arguments.getStringArray("permissions");
                            if (permissions == null) {
                                throw new IllegalArgumentException();
                            }
                            ActivityCompat.requestPermissions(getActivity(), permissions,
                                    arguments.getInt("request_code"));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getActivity(), arguments.getInt("not_granted_message"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    })
                    .create();
        }
    }

    /**
     * A single-action invite: the share button closes the dialog and opens the share chooser
     * through shareApp.
     */
    public static void showInviteDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayout = activity.getLayoutInflater().inflate(R.layout.dialog_invite, null);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (v.getId()) {
                    case R.id.tell_fiend:
                        shareApp(activity);
                        break;
                }
            }
        };
        dialogLayout.findViewById(R.id.tell_fiend).setOnClickListener(listener);
        dialog.show();
    }
}
