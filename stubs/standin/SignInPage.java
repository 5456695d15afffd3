// Stand-in for a sign-in provider's page, shared by the Facebook and Twitter sign-in stand-ins (no sign-in service can
// be reached here): a plain dialog asks for the account's e-mail and refuses an empty one, as the provider would.
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;
import java.util.UUID;

public final class SignInPage {
    /** Gets the signed-in account: its user id (the same each time for the same e-mail) and its e-mail. */
    public interface Account {
        void signedIn(long userId, String email);
    }

    private SignInPage() {
    }

    public static void show(Activity activity, String title, String button, String provider, Account account,
                            Runnable cancelled) {
        EditText email = new EditText(activity);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint("E-mail");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(email)
                .setPositiveButton(button, null)
                .setNegativeButton("Cancel", (d, which) -> d.cancel())
                .setOnCancelListener(d -> cancelled.run())
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            if (address.isEmpty()) {
                email.setError("Enter your e-mail address");
                return;
            }
            dialog.dismiss();
            long userId = UUID.nameUUIDFromBytes((provider + ":" + address.toLowerCase(Locale.ROOT)).getBytes())
                    .getMostSignificantBits() & Long.MAX_VALUE;
            account.signedIn(userId, address);
        });
    }
}
