/*
 * Static helpers that read app metadata and asset text, turn HTML into plain text, fill number
 * spinners and show one-button message dialogs. Each dialog overload resolves its string resources
 * and fills in defaults, such as cancelable and the platform OK text. It then hands off to the
 * six-argument showMessageDialog, which builds and shows the AlertDialog.
 */
package com.syrodex.sousvide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    /**
     * The app's versionName, or null if it cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            // Flags 0 requests only the basic package info, which includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("getVersion", e);
            return null;
        }
    }

    /**
     * The lines of an asset file, in a list the caller may change. Lines read before an error are
     * kept.
     */
    public static List<String> readFileByLinesAssets(Context context, String fileName) {
        List<String> lines = new ArrayList<>();
        // try-with-resources closes the stream even when reading fails, and the asset is decoded
        // as UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // A missing asset or a read error is logged rather than thrown, so the caller gets an
            // empty or partial list.
            Logger.logError("readFileByLinesAssets " + fileName, e);
        }
        return lines;
    }

    /**
     * HTML to plain text; null stays null.
     */
    @SuppressWarnings("deprecation")
    public static String fromHtml(String html) {
        if (html == null) {
            return null;
        }
        // From API 24 the overload that takes a mode is used; FROM_HTML_MODE_LEGACY keeps the
        // behaviour of the older single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        // toString drops the spans and keeps only the text.
        return Html.fromHtml(html).toString();
    }

    /**
     * Spinner values for "serves": 1 to 12.
     */
    public static ArrayAdapter<String> getServesAdapter(Context context) {
        return numberAdapter(context, 1, 12);
    }

    /**
     * Spinner values for hours: 0 to 24.
     */
    public static ArrayAdapter<String> getHourAdapter(Context context) {
        return numberAdapter(context, 0, 24);
    }

    /**
     * Spinner values for minutes: 0 to 59.
     */
    public static ArrayAdapter<String> getMinAdapter(Context context) {
        return numberAdapter(context, 0, 59);
    }

    private static ArrayAdapter<String> numberAdapter(Context context, int from, int to) {
        List<String> values = new ArrayList<>();
        // Both ends are included: 0 to 24 gives 25 entries, and 1 to 12 gives 12.
        for (int i = from; i <= to; i++) {
            values.add(String.valueOf(i));
        }
        // Spinner positions follow the values: for hours and minutes the position equals the
        // number, and for serves it is one less.
        return new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, values);
    }

    /**
     * A message dialog with one button. Pressing it calls onButton (if given) with true; cancelling
     * it, when cancelable, calls nothing.
     */
    public static void showMessageDialog(Context context, String message, String title, boolean cancelable,
                                         String buttonText, final OnQueryResult onButton) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(buttonText, (dialog, which) -> {
                    // Without a callback, the button only dismisses the dialog.
                    if (onButton != null) {
                        onButton.onQueryResult(true);
                    }
                })
                .show();
    }

    public static void showMessageDialog(Context context, String message, String title, boolean cancelable,
                                         OnQueryResult onButton) {
        // The button text defaults to the platform's OK string.
        showMessageDialog(context, message, title, cancelable, context.getString(android.R.string.ok), onButton);
    }

    public static void showMessageDialog(Context context, String message, String title, OnQueryResult onButton) {
        // This overload and every shorter one make the dialog cancelable.
        showMessageDialog(context, message, title, true, onButton);
    }

    public static void showMessageDialog(Context context, String message, @StringRes int title, OnQueryResult onButton) {
        showMessageDialog(context, message, context.getString(title), onButton);
    }

    public static void showMessageDialog(Context context, @StringRes int message, @StringRes int title, OnQueryResult onButton) {
        // Both the message and the title are resolved from resources before delegating.
        showMessageDialog(context, context.getString(message), context.getString(title), onButton);
    }

    public static void showMessageDialogWithOneButton(Context context, String message, @StringRes int title, OnQueryResult onButton) {
        // This behaves the same as the overload with a String message and a resource title, since
        // that dialog already has one button.
        showMessageDialog(context, message, title, onButton);
    }
}
