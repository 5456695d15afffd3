/*
 * Screen for registering a new account, with labels and hints taken from the inherited translation
 * object. The create button checks the form and then opens TermsConditionsActivity for a result,
 * and only a RESULT_OK reply to that request starts registration. Registration reads the fields
 * again, shows progress, calls the app's api register on a background thread and reports success
 * or the error message in a dialog. The screen finishes only after the success dialog is
 * confirmed.
 */
package com.syrodex.sousvide;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.sousvide.api.ApiResponse;

public class CreateAccountActivity extends AppCompatActivityExt {

	/**
	 * Request code that ties the terms screen's reply back to onActivityResult.
	 */
	private static final int REQUEST_TERMS_REGISTER = 1001;

	private View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);

		((TextView) findViewById(R.id.createAccountLabelView)).setText(translation.getCreateAnAccount());
		((TextView) findViewById(R.id.name)).setHint(translation.getFullName());
		((TextView) findViewById(R.id.email)).setHint(translation.getEmailAddress());
		((TextView) findViewById(R.id.password)).setHint(translation.getPassword());
		((TextView) findViewById(R.id.confirm_password)).setHint(translation.getConfirmPassword());
		((TextView) findViewById(R.id.needAccountLabel)).setText(translation.getCreateAccount());

		progressView = findViewById(R.id.progress);

		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fullName = ((EditText) findViewById(R.id.name)).getText().toString();
				String email = ((EditText) findViewById(R.id.email)).getText().toString();
				String password = ((EditText) findViewById(R.id.password)).getText().toString();
				String confirmPassword = ((EditText) findViewById(R.id.confirm_password)).getText().toString();

				// Confirm password is not tested here; since password is non-empty past this
				// point, an empty confirmation fails the match check below.
				if (fullName.isEmpty() || email.isEmpty() || password.isEmpty()) {
					new AlertDialog.Builder(CreateAccountActivity.this)
							.setTitle(translation.getError())
							.setMessage(translation.getFillAllFields())
							.setPositiveButton(translation.getOk(), null)
							.create().show();
					return;
				}

				// String.equals needs an exact, case-sensitive match.
				if (!confirmPassword.equals(password)) {
					new AlertDialog.Builder(CreateAccountActivity.this)
							.setTitle(translation.getError())
							.setMessage(translation.getPasswordsDontMatch())
							.setPositiveButton(translation.getOk(), null)
							.create().show();
					return;
				}

				Intent intent = new Intent(CreateAccountActivity.this, TermsConditionsActivity.class);
				intent.putExtra("confirm_immediately", false);
				startActivityForResult(intent, REQUEST_TERMS_REGISTER);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as the user backing out of the terms screen, leaves the form as
		// it is so it can be submitted again.
		if (requestCode == REQUEST_TERMS_REGISTER && resultCode == RESULT_OK) {
			finishRegistration();
		}
	}

	private void finishRegistration() {
		// The fields are read again here rather than passed from the click handler, and confirm
		// password is not checked a second time.
		final String fullName = ((EditText) findViewById(R.id.name)).getText().toString();
		final String email = ((EditText) findViewById(R.id.email)).getText().toString();
		final String password = ((EditText) findViewById(R.id.password)).getText().toString();

		showProgress(translation.getRegistering());

		// SERIAL_EXECUTOR runs this task one at a time after any other AsyncTasks queued on that
		// executor.
		new AsyncTask<Void, Void, ApiResponse<String>>() {

			@Override
			protected ApiResponse<String> doInBackground(Void... params) {
				// Runs off the main thread so the register call does not block the UI; only
				// onPostExecute touches views.
				return ((SousVideApplication) getApplication()).getApi().register(fullName, email, password);
			}

			@Override
			protected void onPostExecute(ApiResponse<String> result) {
				// Progress is turned off first on both the success and the failure path.
				showProgress(false);

				if (result.isSuccess()) {
					new AlertDialog.Builder(CreateAccountActivity.this)
							.setTitle(R.string.register_account_result_dialog_title)
							.setMessage(translation.getRegisteredSuccess())
							.setPositiveButton(translation.getOk(), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Closing waits for the user to confirm the success dialog.
									finish();
								}

							})
							.create().show();
				} else {
					// On failure the screen stays open with the form still filled in, showing the
					// error message from the response.
					new AlertDialog.Builder(CreateAccountActivity.this)
							.setTitle(R.string.register_account_result_dialog_title)
							.setMessage(result.getErrorMessage())
							.setPositiveButton(translation.getOk(), null)
							.create().show();
				}
			}

		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

}
