/*
 * Validates the three password fields on the main thread, sends the change in the background and
 * reports the result in a dialog; only the success dialog closes the activity when its OK is
 * tapped.
 */
package com.syrodex.sousvide;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiResponse;

/**
 * Changes the logged user's password: the current one, the new one and its repetition. Closes
 * once the server has accepted the change.
 */
public class ChangePasswordActivity extends AppCompatActivityExt {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		((TextView) findViewById(R.id.changePasswordLabelView)).setText(translation.getPasswordChange());
		((TextView) findViewById(R.id.confirm_password)).setHint(translation.getConfirmPassword());
		((TextView) findViewById(R.id.change)).setText(translation.getSave());

		findViewById(R.id.change).setOnClickListener(v -> {
			String oldPassword = ((EditText) findViewById(R.id.old_password)).getText().toString();
			String newPassword = ((EditText) findViewById(R.id.new_password)).getText().toString();
			String confirmPassword = ((EditText) findViewById(R.id.confirm_password)).getText().toString();

			// Empty fields are checked before the match, so one message is shown at a time; the
			// new and confirmed passwords must be equal character for character.
			if (oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
				showDialog(translation.getError(), translation.getFillAllFields(), false);
				return;
			}
			if (!confirmPassword.equals(newPassword)) {
				showDialog(translation.getError(), translation.getPasswordsDontMatch(), false);
				return;
			}
			changePassword(oldPassword, newPassword);
		});
	}

	private void changePassword(final String oldPassword, final String newPassword) {
		showProgress(true);

		// SERIAL_EXECUTOR runs tasks one after another, so repeated taps queue instead of running
		// in parallel.
		new AsyncTask<Void, Void, ApiResponse<String>>() {
			@Override
			protected ApiResponse<String> doInBackground(Void... params) {
				// The new password is passed first, then the old one.
				return AccountManager.INSTANCE.changePassword(newPassword, oldPassword);
			}

			@Override
			protected void onPostExecute(ApiResponse<String> result) {
				showProgress(false);
				if (result.isSuccess()) {
					// The server's text is preferred, with a local message as fallback.
					showDialog(translation.getSuccess(), result.getResponse() != null ? result.getResponse()
							: getString(R.string.change_password_changed), true);
				} else {
					showDialog(translation.getError(), result.getErrorMessage() != null ? result.getErrorMessage()
							: translation.getUnknownError(), false);
				}
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private void showDialog(String title, String message, boolean finishOnOk) {
		// The dialog's flag is the inverse of finishOnOk, and only success dialogs get an OK
		// action, which closes the activity; error dialogs leave the screen open.
		Utils.showMessageDialog(this, message, title, !finishOnOk, translation.getOk(), finishOnOk ? ok -> {
			finish();
			return true;
		} : null);
	}
}
