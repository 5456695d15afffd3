// Stand-in for twitt4droid's Twitter sign-in (sign-in service can't be reached here): a plain sign-in page, a
// dialog asking for the account's e-mail, that hands back a twitter4j token for that account and keeps it;
// deleteAuthenticationInfo forgets it.
package com.twitt4droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;
import java.util.UUID;

import twitter4j.auth.AccessToken;

public final class Twitt4droid {
    /** Gets the token and the account's e-mail, or two nulls when the sign-in was cancelled. */
    public interface Callback {
        void onLogin(AccessToken token, String email);
    }

    private static final String PREFS = "twitt4droid";

    private Twitt4droid() {
    }

    public static void logIn(Activity activity, Callback callback) {
        EditText email = new EditText(activity);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint("E-mail");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Log in to Twitter")
                .setView(email)
                .setPositiveButton("Authorize app", null)
                .setNegativeButton("Cancel", (d, which) -> d.cancel())
                .setOnCancelListener(d -> callback.onLogin(null, null))
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (address.isEmpty()) {
                email.setError("Enter your e-mail address");
                return;
            }
            dialog.dismiss();
            // The same account always gets the same user id.
            long userId = UUID.nameUUIDFromBytes(("twitter:" + address.toLowerCase(Locale.ROOT)).getBytes())
                    .getMostSignificantBits() & Long.MAX_VALUE;
            AccessToken token = new AccessToken(userId + "-" + UUID.randomUUID(), UUID.randomUUID().toString(), userId);
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("token", token.getToken())
                    .putString("token_secret", token.getTokenSecret())
                    .putLong("user_id", userId)
                    .apply();
            callback.onLogin(token, address);
        });
    }

    public static void deleteAuthenticationInfo(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
