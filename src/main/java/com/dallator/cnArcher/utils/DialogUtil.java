/*
 * Builds and shows non-cancelable AlertDialogs through a chain of alert overloads, each of which
 * fills in default labels and listeners and delegates to a fuller overload. The resource-ID
 * overloads end in one that resolves every ID with context.getString and hands the text to the
 * final String overload, which does the building. That final overload skips any title, message or
 * button whose text is null or empty, returns null without showing anything when
 * ValidationUtils.isValidContext rejects the context, and otherwise returns the dialog it has
 * shown. The private constructor leaves only the static calls in use.
 */
package com.dallator.cnArcher.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.dallator.cnArcher.R;

/**
 * Manages some {@link AlertDialog} creation and showing.
 */

public class DialogUtil {

    /**
     * Single OK button with no listener, so a click only closes the dialog.
     */
    public static AlertDialog alert(Context context, int title, int message) {
        return DialogUtil.alert(context, title, message, android.R.string.ok, R.string.empty, R.string.empty,
                null);
    }

    public static AlertDialog alert(
            Context context, int title, int message,
            int positiveButton) {
        return DialogUtil.alert(context, title, message, positiveButton, R.string.empty, R.string.empty, null);
    }

    public static AlertDialog alert(Context context, int title, int message,
                                    int positiveButton, DialogInterface.OnClickListener positiveOnClickListener) {
        return DialogUtil.alert(context, title, message, positiveButton, R.string.empty, R.string.empty,
                positiveOnClickListener);
    }

    /**
     * Uses the platform's alert title and OK and Cancel labels; Cancel has no listener, so it only
     * closes the dialog.
     */
    public static AlertDialog alert(
            Context context, int message, DialogInterface.OnClickListener positiveOnClickListener) {
        return DialogUtil.alert(context, android.R.string.dialog_alert_title, message, android.R.string.ok,
                android.R.string.cancel, R.string.empty, positiveOnClickListener);
    }

    public static AlertDialog alert(
            Context context, int title, int message, int positiveButton,
            int negativeButton, DialogInterface.OnClickListener positiveOnClickListener) {
        return DialogUtil
                .alert(context, title, message, positiveButton, negativeButton, R.string.empty, positiveOnClickListener);
    }

    /**
     * Fills the neutral slot with R.string.empty and passes null for its listener.
     */
    public static AlertDialog alert(
            Context context, int title, int message, int positiveButton,
            int negativeButton, DialogInterface.OnClickListener positiveOnClickListener,
            DialogInterface.OnClickListener negativeOnClickListener) {
        return DialogUtil
                .alert(context, title, message, positiveButton, negativeButton, R.string.empty, positiveOnClickListener,
                        negativeOnClickListener, null);
    }

    /**
     * The negative and neutral buttons get null listeners, unlike the String overload taking one
     * listener, which reuses it for all three buttons.
     */
    public static AlertDialog alert(Context context, int title, int message,
                                    int positiveButton, int negativeButton, int neutralButton,
                                    DialogInterface.OnClickListener positiveOnClickListener) {
        return DialogUtil
                .alert(context, title, message, positiveButton, negativeButton, neutralButton, positiveOnClickListener,
                        null, null);
    }

    public static AlertDialog alert(
            final Context context, int title, int message, int positiveButton,
            int negativeButton, int neutralButton,
            DialogInterface.OnClickListener positiveOnClickListener,
            DialogInterface.OnClickListener negativeOnClickListener,
            DialogInterface.OnClickListener neutralOnClickListener) {
        // Every ID, including the R.string.empty placeholders, goes through getString, so each
        // must be a valid string resource or getString throws.
        return DialogUtil
                .alert(context, context.getString(title), context.getString(message), context.getString(positiveButton),
                        context.getString(negativeButton), context.getString(neutralButton), positiveOnClickListener,
                        negativeOnClickListener, neutralOnClickListener);
    }

    public static AlertDialog alert(Context context, String title, String message) {
        // The label is the literal "OK" rather than a localized resource.
        return DialogUtil.alert(context, title, message, "OK", null, null, null, null, null);
    }

    public static AlertDialog alert(
            Context context, String title, String message,
            String positiveButton) {
        return DialogUtil.alert(context, title, message, positiveButton, null, null, null, null, null);
    }

    public static AlertDialog alert(
            Context context, String title, String message,
            String positiveButton, DialogInterface.OnClickListener positiveOnClickListener) {
        return DialogUtil
                .alert(context, title, message, positiveButton, null, null, positiveOnClickListener, null, null);
    }

    /**
     * Neither button has a listener, so both only close the dialog.
     */
    public static AlertDialog alert(
            final Context context, String title, String message,
            String positiveButton, String negativeButton) {
        return DialogUtil.alert(context, title, message, positiveButton, negativeButton, null, null, null, null);
    }

    public static AlertDialog alert(
            Context context, String title, String message,
            String positiveButton, String negativeButton,
            DialogInterface.OnClickListener positiveOnClickListener) {
        return DialogUtil
                .alert(context, title, message, positiveButton, negativeButton, null, positiveOnClickListener, null,
                        null);
    }

    public static AlertDialog alert(
            Context context, String title, String message,
            String positiveButton, String negativeButton,
            DialogInterface.OnClickListener positiveOnClickListener,
            DialogInterface.OnClickListener negativeOnClickListener) {
        return DialogUtil
                .alert(context, title, message, positiveButton, negativeButton, null, positiveOnClickListener,
                        negativeOnClickListener, null);
    }

    public static AlertDialog alert(
            Context context, String title, String message,
            String positiveButton, String negativeButton, String neutralButton,
            DialogInterface.OnClickListener positiveOnClickListener) {
        // The one listener is attached to all three buttons, so it must tell them apart by its
        // which argument (BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
        return DialogUtil
                .alert(context, title, message, positiveButton, negativeButton, neutralButton, positiveOnClickListener,
                        positiveOnClickListener, positiveOnClickListener);
    }

    public static AlertDialog alert(
            Context context, String title, String message,
            String positiveButton, String negativeButton,
            String neutralButton, DialogInterface.OnClickListener positiveOnClickListener,
            DialogInterface.OnClickListener negativeOnClickListener,
            DialogInterface.OnClickListener neutralOnClickListener) {
        // Callers must check for null, because no dialog is built or shown in this case.
        if (!ValidationUtils.isValidContext(context)) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // TextUtils.isEmpty treats null and "" alike, so either value leaves out that part of the
        // dialog.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(positiveButton)) {
            builder.setPositiveButton(positiveButton, positiveOnClickListener);
        }
        if (!TextUtils.isEmpty(negativeButton)) {
            builder.setNegativeButton(negativeButton, negativeOnClickListener);
        }
        if (!TextUtils.isEmpty(neutralButton)) {
            builder.setNeutralButton(neutralButton, neutralOnClickListener);
        }
        // Back presses and outside touches do not close the dialog, so at least one button label
        // must be non-empty for the user to close it.
        builder.setCancelable(false);
        // show() creates and displays the dialog; returning it lets the caller close it later.
        return builder.show();
    }

    /**
     * Private so the class is never instantiated.
     */
    private DialogUtil() {
        // empty
    }
}
