/*
 * Signs a user in by e-mail and password, or requests a password reset for the entered e-mail.
 * Each request runs over the network in a background task while the host's progress overlay is
 * shown. After a successful login, a user who has not confirmed the terms is sent to the terms
 * screen for a result. Either a RESULT_OK from that screen or an already confirmed user leads to
 * finaliseLogin, which starts the main screen in a fresh task. Failures are shown in a one-button
 * dialog with the server's message, or a generic message when there is none.
 */
package com.syrodex.sousvide;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.account.User;
import com.syrodex.sousvide.api.ApiResponse;

/**
 * Log in with e-mail and password, or ask for a forgotten password. After a login the user goes
 * through the terms screen, if not yet confirmed, to the main screen.
 */
public class LoginAccountActivity extends AppCompatActivityExt {

	/**
	 * This request code ties the terms screen's result back to onActivityResult.
	 */
	private static final int REQUEST_TERMS_LOGIN = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_account);

		((TextView) findViewById(R.id.email)).setHint(translation.getEmailAddress());
		((TextView) findViewById(R.id.password)).setHint(translation.getPassword());

		TextView forgottenPassword = findViewById(R.id.forgottenPasswordLabel);
		// OR-ing in the flag underlines the label while keeping its existing paint flags.
		forgottenPassword.setPaintFlags(forgottenPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		forgottenPassword.setOnClickListener(v -> forgottenPasswordPressed());

		findViewById(R.id.login).setOnClickListener(v -> {
			// The e-mail is trimmed but the password is taken as typed, so any spaces in it count.
			String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
			String password = ((EditText) findViewById(R.id.password)).getText().toString();
			if (email.isEmpty() || password.isEmpty()) {
				showDialog(translation.getError(), translation.getFillAllFields());
				return;
			}
			login(email, password);
		});
	}

	private void login(final String email, final String password) {
		showProgress(true);

		// The login runs off the main thread. onPostExecute runs on the main thread, hides the
		// progress in every outcome and then acts on the result.
		new AsyncTask<Void, Void, ApiResponse<User>>() {
			@Override
			protected ApiResponse<User> doInBackground(Void... voids) {
				return AccountManager.INSTANCE.loginEmail(email, password);
			}

			@Override
			protected void onPostExecute(ApiResponse<User> result) {
				showProgress(false);
				if (result.isSuccess()) {
					// As for the social sign-ins: terms not yet confirmed are asked for first.
					if (result.getResponse().isHasConfirmedTerms()) {
						finaliseLogin();
					} else {
						Intent intent = new Intent(LoginAccountActivity.this, TermsConditionsActivity.class);
						intent.putExtra("confirm_immediately", true);
						startActivityForResult(intent, REQUEST_TERMS_LOGIN);
					}
				} else {
					showDialog(getString(R.string.login_account_login_failed_dialog_title),
							result.getErrorMessage() != null ? result.getErrorMessage() : translation.getUnknownError());
				}
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private void forgottenPasswordPressed() {
		final String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
		// A reset needs only the e-mail, and an empty one is refused before any request is made.
		if (email.isEmpty()) {
			showDialog(translation.getError(), getString(R.string.login_account_enter_email));
			return;
		}
		showProgress(true);

		new AsyncTask<Void, Void, ApiResponse<String>>() {
			@Override
			protected ApiResponse<String> doInBackground(Void... voids) {
				return SousVideApplication.getInstance().getApi().forgottenPassword(email);
			}

			@Override
			protected void onPostExecute(ApiResponse<String> result) {
				showProgress(false);
				if (result.isSuccess()) {
					// A text returned by the server is shown in preference to the local
					// confirmation message.
					showDialog(translation.getSuccess(), result.getResponse() != null ? result.getResponse()
							: getString(R.string.login_account_password_sent));
				} else {
					showDialog(translation.getError(), result.getErrorMessage() != null ? result.getErrorMessage()
							: translation.getUnknownError());
				}
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private void showDialog(String title, String message) {
		// The dialog is cancelable, uses the translated OK text and has no callback, so closing it
		// only dismisses it.
		Utils.showMessageDialog(this, message, title, true, translation.getOk(), null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed terms screen finishes the login. Cancelling it keeps the user here.
		if (requestCode == REQUEST_TERMS_LOGIN && resultCode == RESULT_OK) {
			finaliseLogin();
		}
	}

	private void finaliseLogin() {
		// The login screen started this one without waiting for a result, so the task is cleared
		// to leave only the main screen.
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
