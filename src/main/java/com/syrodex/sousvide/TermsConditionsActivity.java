/*
 * Shows a terms-and-conditions screen whose texts all come from the inherited translation object,
 * with two links that open the terms and privacy pages in a browser. On confirm it first requires
 * the acceptance switch to be checked. When the launching intent sets the confirm-immediately
 * extra, acceptance is sent to the API on a background task for the logged user, the stored user
 * is marked as confirmed, and the OK button of a success dialog finishes with RESULT_OK. Without
 * that extra the screen finishes with RESULT_OK at once and makes no API call.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiResponse;

public class TermsConditionsActivity extends AppCompatActivityExt {

    public static final String BUNDLE_USER_ID = "user_id";
    /**
     * Key of a boolean intent extra; when it is absent, onCreate falls back to false and no server
     * call is made on confirm.
     */
    public static final String BUNDLE_CONFIRM_IMMEDIATELY = "confirm_immediately";

    private View progressView;
    private boolean confirmImmediately = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_conditions);

        // Captured once so the click lambdas below can reach the activity's fields and methods
        // through one explicit reference.
        TermsConditionsActivity activity = TermsConditionsActivity.this;

        final TextView titleText = (TextView)findViewById(R.id.terms_title);
        titleText.setText(translation.getTerms());
        TextView descriptionText = (TextView)findViewById(R.id.terms_description);
        descriptionText.setText(translation.getAcceptTermsHeader());

        final TextView tvTermsAndConditions = (TextView)findViewById(R.id.terms_terms_and_conditions);
        tvTermsAndConditions.setText(translation.getViewTerms());
        final TextView tvPrivacyPolicy = (TextView)findViewById(R.id.terms_privacy_policy);
        tvPrivacyPolicy.setText(translation.getViewPrivacy());
        ((TextView)findViewById(R.id.terms_accept_terms)).setText(translation.getIHaveRead());
        ((Button)findViewById(R.id.terms_confirm)).setText(translation.getConfirm());

        progressView = findViewById(R.id.progress);
        // The progress overlay stays hidden until confirmTermsAndConditions starts a request.
        hideProgress();

        Intent intent = getIntent();
        // Only the intent decides the mode; confirmImmediately keeps its field default of false
        // when there is no intent.
        if(intent != null) {
            confirmImmediately = intent.getBooleanExtra(BUNDLE_CONFIRM_IMMEDIATELY, false);
        }

        tvTermsAndConditions.setOnClickListener((View v) -> {
                goToUrl("http://support.product.example/terms-and-conditions");
        });
        tvPrivacyPolicy.setOnClickListener((View v) -> {
                goToUrl("http://support.product.example/privacy-policy");
        });

        findViewById(R.id.terms_confirm).setOnClickListener((View v) -> {

            // The switch is read when the button is clicked, so the state at that moment decides
            // the branch.
            Switch switchTerms = (Switch) activity.findViewById(R.id.terms_switch_terms);
            boolean isSwitchChecked = switchTerms.isChecked();

            // Unchecked switch: a warning dialog whose OK listener does nothing, so it just
            // dismisses and the user stays on this screen.
            if(!isSwitchChecked) {
                new AlertDialog.Builder(activity)
                        .setTitle(activity.translation.getWarning())
                        .setMessage(activity.translation.getMustAcceptTerms())
                        .setPositiveButton(activity.translation.getOk(),
                                (DialogInterface dialog, int which) -> {

                                }).show();
            } else {

                // In this mode RESULT_OK is set only after the server accepted and the user
                // pressed OK in the success dialog; on failure the activity stays open for another
                // try.
                if(activity.confirmImmediately) {
                    activity.confirmTermsAndConditions(() -> {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    });
                } else {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });

    }

    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

    /**
     * The loading text is set again on each show, so it always follows the current translation.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        ((TextView)progressView.findViewById(R.id.progress_text)).setText(translation.getLoading());
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Expects a logged-in user, because the user id is read from AccountManager before the task
     * starts; onFinishListener runs only after a successful response.
     */
    private void confirmTermsAndConditions(@NonNull Runnable onFinishListener) {

        showProgress();

        // Read on the main thread and captured by the task, so doInBackground uses the id as it
        // was when the request began.
        int userId = AccountManager.INSTANCE.getLoggedUser().getUserId();

        // SERIAL_EXECUTOR runs queued tasks one after another, so repeated confirms are sent in
        // click order and never overlap.
        new AsyncTask<Void, Void, ApiResponse<String>>() {
            @Override
            protected ApiResponse<String> doInBackground(Void... params) {
                return ((SousVideApplication)getApplication()).getApi().acceptTermsConditions(userId);
            }

            @Override
            protected void onPostExecute(ApiResponse<String> response) {
                // The overlay is hidden before branching, so both success and failure clear it.
                progressView.setVisibility(View.GONE);

                if (response.isSuccess()) {
                    hideProgress();
                    // The flag is stored before the destroyed check, so the local user records the
                    // confirmation even when no dialog can be shown.
                    AccountManager.INSTANCE.updateConfirmedTerms(true);
                    // A screen rotated or left meanwhile has no window left for a dialog.
                    if (getSupportFragmentManager().isDestroyed()) {
                        return;
                    }

                    new AlertDialog.Builder(TermsConditionsActivity.this)
                            .setTitle(translation.getSuccess())
                            .setMessage(translation.getTermsConfirmedSuccess())
                            .setPositiveButton(translation.getOk(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // This is the only path that calls onFinishListener,
                                            // so the caller's result is set only by the user's OK.
                                            onFinishListener.run();
                                        }
                                    })
                            .create().show();

                } else if (!getSupportFragmentManager().isDestroyed()) {
                    // Failure shows the server's error message and leaves the activity open;
                    // nothing is shown if the activity is already destroyed.
                    new AlertDialog.Builder(TermsConditionsActivity.this)
                            .setTitle(translation.getWarning())
                            .setMessage(response.getErrorMessage())
                            .setPositiveButton(translation.getOk(), null)
                            .create().show();
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }




}
