// Stand-in for the Facebook SDK's LoginManager (sign-in service can't be reached here): a plain sign-in page, a
// dialog asking for the account's e-mail, that hands back a token for that account; logOut forgets the token.
package com.facebook.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.facebook.AccessToken;

import java.util.Locale;
import java.util.UUID;

public class LoginManager {
    /** Gets the token and the account's e-mail, or two nulls when the sign-in was cancelled. */
    public interface Callback {
        void onLogin(AccessToken token, String email);
    }

    private static final LoginManager INSTANCE = new LoginManager();

    private AccessToken currentToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logIn(Activity activity, Callback callback) {
        EditText email = new EditText(activity);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint("E-mail");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Log in to Facebook")
                .setView(email)
                .setPositiveButton("Log in", null)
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
            long id = UUID.nameUUIDFromBytes(("facebook:" + address.toLowerCase(Locale.ROOT)).getBytes())
                    .getMostSignificantBits() & Long.MAX_VALUE;
            currentToken = new AccessToken(UUID.randomUUID().toString(), String.valueOf(id));
            callback.onLogin(currentToken, address);
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
