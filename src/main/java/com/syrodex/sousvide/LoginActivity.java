/*
 * Runs the start-up sign-in screen, where a user signs in with an account, with Facebook or with
 * Twitter, registers, skips straight to MainActivity, or switches the interface language. On its
 * first resume it fetches general settings to check for a newer app version. It then sends an
 * already signed-in user onward, or runs prepareData, which downloads languages, calculator
 * categories, calculator structure, recipe categories and settings into the local database and
 * preferences on a background thread. Every successful sign-in path ends the same way:
 * MainActivity if terms were confirmed, otherwise TermsConditionsActivity, whose result
 * onActivityResult turns into finaliseLogin. The translation field is reassigned after each
 * language change so later labels and dialogs use the new language.
 */
package com.syrodex.sousvide;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.account.User;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.db.DaoRecipeCategory;
import com.syrodex.sousvide.db.DaoWpsCalculatorCategory;
import com.syrodex.sousvide.db.DaoWpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.models.RecipeCategoryItem;
import com.syrodex.sousvide.models.WpsCalculatorCategoryItem;
import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.more.GeneralSettings;
import com.syrodex.sousvide.translation.LanguageInfo;
import com.syrodex.sousvide.translation.LanguageServerData;
import com.syrodex.sousvide.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends SocialActivity implements View.OnClickListener {
    /**
     * Public preference key under which downloadGeneralSettings stores the support URL that comes
     * with the general settings response.
     */
    public static final String SP_GENERAL_SETTINGS_SUPPORT_URL = "general_settings_support_url";
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Intent extra that controls the start-up load in onResume; a missing extra counts as true,
     * and onResume writes false back so the load runs once per launching intent.
     */
    public static final String BUNDLE_LOAD_DATA = "load_data";
    /**
     * Request code that tags TermsConditionsActivity launches, so onActivityResult can tell their
     * result from any other.
     */
    private static final int REQUEST_TERMS_LOGIN = 1002;
    /**
     * Kept as fields because updateTranslation and the prepareData callback reset their text after
     * the language list or the chosen language changes.
     */
    private TextView loginWithLabel;
    private TextView needAccountLabel;
    private TextView registerNowLabel;
    private TextView changeLanguageLabel;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.accountLoginButton).setOnClickListener(this);
        findViewById(R.id.loginFacebookButton).setOnClickListener(this);
        findViewById(R.id.loginTwitterButton).setOnClickListener(this);
        skipButton = findViewById(R.id.skip);
        skipButton.setText(translation.getSkip());
        skipButton.setOnClickListener(this);
        loginWithLabel = findViewById(R.id.loginWithLabelView);
        loginWithLabel.setText(translation.getLoginWith());
        needAccountLabel = findViewById(R.id.needAccountLabel);
        needAccountLabel.setText(translation.getNeedAccount());

        registerNowLabel = findViewById(R.id.registerNowLabel);
        // OR-ing the underline flag keeps every paint flag already set on the label.
        registerNowLabel.setPaintFlags(registerNowLabel.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
        registerNowLabel.setText(translation.getRegisterNow());
        registerNowLabel.setOnClickListener((view) -> {
            createAccountPressed();
        });
        changeLanguageLabel = findViewById(R.id.changeLanguageLabel);
        changeLanguageLabel.setText(translation.getChangeLanguage());
        changeLanguageLabel.setOnClickListener((view) -> {
            // The chosen language is applied and translation re-read first, so the progress text
            // and any error dialog below already appear in the new language.
            openChangeLanguageDialog((languageInfo) -> {
                TranslationManager.INSTANCE.changeLanguage(languageInfo);
                translation = TranslationManager.INSTANCE.getTranslation();
                showProgress(translation.getRetrievingLatestData());
                // Refetches the calculator and recipe tables after the switch; the callback runs
                // from onPostExecute, on the UI thread.
                reloadDataAfterLanguageChange((success) -> {
                    showProgress(false);
                    // The download can outlive the screen; isFinishing stops label updates or an
                    // AlertDialog on an activity that is going away.
                    if (!isFinishing()) {
                        if (success) {

                            updateTranslation();
                        } else {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setTitle(translation.getError())
                                    .setMessage(translation.getUnknownError())
                                    .setPositiveButton(translation.getOk(), null)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
            });
        });

        // OnPublishResult is left empty; this screen acts only on the Facebook and Twitter login
        // callbacks.
        setOnPublishListener(new OnPublishResult() {
            @Override
            public void OnPublishResult(boolean successful, String postid) {

            }

            @Override
            public void OnFacebookLoginResult(boolean successful, AccessToken token, String postid, String email) {
                // An unsuccessful Facebook result is dropped silently, with no dialog.
                if (successful) {
                    // The server login runs off the UI thread; SERIAL_EXECUTOR queues it behind
                    // other tasks on that executor, so repeated logins run one at a time.
                    new AsyncTask<Void, Void, ApiResponse<User>>() {
                        @Override
                        protected ApiResponse<User> doInBackground(Void... voids) {
                            return AccountManager.INSTANCE.loginFacebook(email, token);
                        }

                        @Override
                        protected void onPostExecute(ApiResponse<User> result) {
                            if (result.isSuccess()) {
                                // Confirmed terms go straight to MainActivity and finish this
                                // screen; otherwise TermsConditionsActivity opens with
                                // confirm_immediately and this activity stays underneath until
                                // onActivityResult receives REQUEST_TERMS_LOGIN.
                                if (result.getResponse().isHasConfirmedTerms()) {
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(LoginActivity.this, TermsConditionsActivity.class);
                                    intent.putExtra("confirm_immediately", true);
                                    startActivityForResult(intent, REQUEST_TERMS_LOGIN);
                                }
                            } else {
                                // On failure the server's error message is shown; the title comes
                                // from a string resource, not from translation.
                                new AlertDialog.Builder(LoginActivity.this)
                                        .setTitle(R.string.login_account_login_failed_dialog_title)
                                        .setMessage(result.getErrorMessage())
                                        .setPositiveButton(translation.getOk(), null)
                                        .create()
                                        .show();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
            }

            @Override
            public void OnTwitterLoginResult(boolean successful, twitter4j.auth.AccessToken token, String postid, String email) {
                // As with Facebook, an unsuccessful Twitter result shows nothing.
                if (successful) {
                    // An empty e-mail is rejected before the server is contacted.
                    if (email == null || email.trim().isEmpty()) {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(R.string.login_account_login_failed_dialog_title)
                                .setMessage("Unable to login - the required persmissions were not available, if the problem persists, please contact support")
                                .setPositiveButton(translation.getOk(), null)
                                .create()
                                .show();

                    } else {
                        // Same routing as the Facebook branch but through loginTwitter; a change
                        // to one branch's routing has to be made in the other and in onResume as
                        // well.
                        new AsyncTask<Void, Void, ApiResponse<User>>() {
                            @Override
                            protected ApiResponse<User> doInBackground(Void... voids) {
                                return AccountManager.INSTANCE.loginTwitter(email, token);
                            }

                            @Override
                            protected void onPostExecute(ApiResponse<User> result) {
                                if (result.isSuccess()) {
                                    if (result.getResponse().isHasConfirmedTerms()) {
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Intent intent = new Intent(LoginActivity.this, TermsConditionsActivity.class);
                                        intent.putExtra("confirm_immediately", true);
                                        startActivityForResult(intent, REQUEST_TERMS_LOGIN);
                                    }
                                } else {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setTitle(R.string.login_account_login_failed_dialog_title)
                                            .setMessage(result.getErrorMessage())
                                            .setPositiveButton(translation.getOk(), null)
                                            .create()
                                            .show();
                                }
                            }
                        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Writing false into the activity's own intent means later resumes, for example on
        // returning from TermsConditionsActivity or LoginAccountActivity, skip this whole block.
        if (getIntent() != null && getIntent().getBooleanExtra(BUNDLE_LOAD_DATA, true)) {
            getIntent().putExtra(BUNDLE_LOAD_DATA, false);
            showProgress(translation.getRetrievingLatestData());
            // THREAD_POOL_EXECUTOR lets this fetch run beside login tasks queued on the serial
            // executor.
            new AsyncTask<Void, Void, ApiResponse<GeneralSettings>>() {
                @Override
                protected ApiResponse<GeneralSettings> doInBackground(Void... voids) {
                    return SousVideApplication.getInstance().getApi().getGeneralSettings();
                }

                @Override
                protected void onPostExecute(ApiResponse<GeneralSettings> result) {
                    showProgress(false);
                    // A newer version shows only the update dialog, with no routing and no
                    // prepareData; a failed settings request falls through to the normal path.
                    if (result.isSuccess() && isNewerVersionAvailable(result.getResponse())) {
                        handleNewerAppAvailable();
                    } else {
                        AccountManager manager = AccountManager.INSTANCE;
                        // A stored session skips prepareData entirely, so a signed-in user goes on
                        // without the data download.
                        if (manager.isUserLoggedIn()) {
                            if (manager.getLoggedUser().isHasConfirmedTerms()) {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                Intent intent = new Intent(LoginActivity.this, TermsConditionsActivity.class);
                                intent.putExtra("confirm_immediately", true);
                                startActivityForResult(intent, REQUEST_TERMS_LOGIN);
                            }
                        } else {
                            // Only signed-out users reach the full download; downloadLanguages
                            // inside it may replace the languages and reset the system language.
                            prepareData(new OnQueryResult() {
                                @Override
                                public boolean onQueryResult(boolean result) {
                                    //We updated languages so we need to update labels
                                    translation = TranslationManager.INSTANCE.getTranslation();
                                    loginWithLabel.setText(translation.getLoginWith());
                                    needAccountLabel.setText(translation.getNeedAccount());
                                    registerNowLabel.setText(translation.getRegisterNow());
                                    skipButton.setText(translation.getSkip());
                                    // prepareData ignores this return value.
                                    return false;
                                }
                            });
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Walks the calculator value tree from ROOT_CATEGORY downward, following only the first child
     * at each level, for at most six loadItemsByParentID calls; the lists are neither stored nor
     * returned, so the only effects are the queries and the log lines.
     */
    public void loadRoot() {
        DaoWpsCalculatorCategoryValueItem dao = new DaoWpsCalculatorCategoryValueItem();
        // A null or empty level ends the descent there; the log call at the end runs in every
        // case.
        List<WpsCalculatorCategoryValueItem> listRoot = dao.loadItemsByParentID(DaoWpsCalculatorCategoryValueItem.ROOT_CATEGORY, getDb());
        if (listRoot != null && listRoot.size() > 0) {
            List<WpsCalculatorCategoryValueItem> level2 = dao.loadItemsByParentID(listRoot.get(0).uniqueID, getDb());
            if (level2 != null && level2.size() > 0) {
                List<WpsCalculatorCategoryValueItem> level3 = dao.loadItemsByParentID(level2.get(0).uniqueID, getDb());
                if (level3 != null && level3.size() > 0) {
                    List<WpsCalculatorCategoryValueItem> level4 = dao.loadItemsByParentID(level3.get(0).uniqueID, getDb());
                    if (level4 != null && level4.size() > 0) {
                        List<WpsCalculatorCategoryValueItem> level5 = dao.loadItemsByParentID(level4.get(0).uniqueID, getDb());
                        if (level5 != null && level5.size() > 0) {
                            dao.loadItemsByParentID(level5.get(0).uniqueID, getDb());
                            Logger.logInfo("AAAA");
                        }
                        Logger.logInfo("AAAA");
                    }
                }
            }
        }

        Logger.logInfo("AAAA");
    }

    /**
     * Rebuilds the calculator category table from the asset cat_s.csv: the table is emptied, then
     * each non-empty line becomes one item with field 0 as uniqueID and field 3 as value, and
     * storeDataList's answer is returned.
     */
    public boolean initCategoriesFromAssets() {
        List<String> listDataTmp = Utils.readFileByLinesAssets(this, "cat_s.csv");
        // The first line of the file is discarded without parsing.
        listDataTmp.remove(0);

        String[] strParser = null;
        List<WpsCalculatorCategoryItem> listResult = new ArrayList<>();
        DaoWpsCalculatorCategory dao = new DaoWpsCalculatorCategory();
        // Existing rows are deleted before the new list is built, so after a successful store the
        // table holds only this file's rows.
        dao.deleteAllItem(getDb());

        WpsCalculatorCategoryItem item = null;
        for (String strCategory : listDataTmp) {
            if (!TextUtils.isEmpty(strCategory)) {

                item = new WpsCalculatorCategoryItem();
                // "&nbsp;" is replaced before splitting on ';'.
                strParser = filterLine(strCategory).split(";");

                // String.split drops trailing empty fields, so a line such as ";;" gives length 0
                // and leaves uniqueID null.
                if (strParser.length >= 1)
                    item.uniqueID = convertValue(strParser, 0);
                // With exactly three fields, index 3 is past the end and convertValue returns
                // null; for example "7;a;b" stores value null, and only lines with four or more
                // fields get a value.
                if (strParser.length >= 3)
                    item.value = convertValue(strParser, 3);

                listResult.add(item);
            }
        }

        return dao.storeDataList(listResult, getDb());
    }
    /**
     * Rebuilds the calculator value table from cat_val_s.csv the same way, mapping fixed column
     * positions to item fields; positions 1 to 3, 12, 14, 24 and 29 are never read.
     */
    public boolean initCategoryValuesFromAssets() {
        List<String> listDataTmp = Utils.readFileByLinesAssets(this, "cat_val_s.csv");
        listDataTmp.remove(0);
        DaoWpsCalculatorCategoryValueItem dao1 = new DaoWpsCalculatorCategoryValueItem();
        dao1.deleteAllItem(getDb());
        List<WpsCalculatorCategoryValueItem> listResult1 = new ArrayList<>();
        String[] strParser = null;
        WpsCalculatorCategoryValueItem item1 = null;
        for (String strCategory : listDataTmp) {
            if (!TextUtils.isEmpty(strCategory)) {

                item1 = new WpsCalculatorCategoryValueItem();
                // convertValue returns null for any column past the end, so short lines give null
                // fields rather than exceptions, and empty columns at the end of a line become
                // null because split drops them.
                strParser = filterLine(strCategory).split(";");
                item1.uniqueID = convertValue(strParser, 0);//id
                item1.parentID = convertValue(strParser, 4);//parent_id
                item1.categoryID = convertValue(strParser, 5);
                item1.slug = convertValue(strParser, 6);
                // order is the only numeric column; a value that is not a plain integer makes
                // Integer.parseInt throw NumberFormatException, which escapes this method and ends
                // the import.
                item1.order = convertValueI(strParser, 7);
                item1.name = convertValue(strParser, 8);
                item1.recipePara1 = convertValue(strParser, 9);
                item1.recipePara2 = convertValue(strParser, 10);
                item1.recipeTemp = convertValue(strParser, 11);
                item1.recipeTime = convertValue(strParser, 13);
                item1.recipeTitle1 = convertValue(strParser, 15);
                item1.recipeDescription1 = convertValue(strParser, 16);
                item1.recipeLink1 = convertValue(strParser, 17);
                item1.recipeTitle2 = convertValue(strParser, 18);
                item1.recipeDescription2 = convertValue(strParser, 19);
                item1.recipeLink2 = convertValue(strParser, 20);
                item1.recipeTitle3 = convertValue(strParser, 21);
                item1.recipeDescription3 = convertValue(strParser, 22);
                item1.recipeLink3 = convertValue(strParser, 23);
                item1.explanationTitle = convertValue(strParser, 25);
                item1.explanationText = convertValue(strParser, 26);
                item1.instructions = convertValue(strParser, 27);
                item1.labelText = convertValue(strParser, 28);

                item1.titleLeft = convertValue(strParser, 30);
                item1.titleRight = convertValue(strParser, 31);

                listResult1.add(item1);
            }
        }

        return dao1.storeDataList(listResult1, getDb());
    }

    public String filterLine(String str) {

        // The entity has to go before splitting because it ends in ';': "a&nbsp;b;c" would split
        // into three fields, but after this step it is "a b;c" and splits into two.
        return str.replace("&nbsp;", " ");

    }

    /**
     * Cleans one field: trims it, strips quotes, turns paragraph tags into line breaks, turns any
     * remaining nbsp into spaces, and maps the text null in any letter case to Java null. For
     * example " \"<p>Hi</p>\" " becomes "Hi\n" and " NULL " becomes null; a null array or an index
     * at or past the length also gives null.
     */
    public String convertValue(String[] strArray, int index) {
        String value = null;

        if (strArray != null && strArray.length > index) {
            value = strArray[index].trim();
            // Quotes are removed everywhere in the value, but only when it starts with one, so
            // ab"c keeps its quote.
            if (value.startsWith("\"")) {
                value = value.replace("\"", "");
            }

            // The tag replacements run after trim, so a closing tag at the end leaves a trailing
            // newline in the result.
            value = value.replace("<p>", "").replace("</p>", "\n").replace("&nbsp;", " ");
            if (value.equalsIgnoreCase("null"))
                value = null;
        }

        return value;
    }

    /**
     * Parses the cleaned field as an Integer; null or empty text gives null, and other text that
     * is not a plain integer, such as "12\n" left by a closing paragraph tag, makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public Integer convertValueI(String[] strArray, int index) {
        String value = null;
        Integer result = null;

        if (!TextUtils.isEmpty(value = convertValue(strArray, index))) {
            result = Integer.parseInt(value);
        }

        return result;
    }

    /**
     * Same as convertValueI but with Long.parseLong, so values beyond the int range parse.
     */
    public Long convertValueL(String[] strArray, int index) {
        String value = null;
        Long result = null;

        if (!TextUtils.isEmpty(value = convertValue(strArray, index))) {
            result = Long.parseLong(value);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; the register and change-language labels have their own lambdas in
        // onCreate and never reach this switch.
        switch (v.getId()) {
            case R.id.accountLoginButton:
                loginPressed();
                break;
            case R.id.loginFacebookButton:
                facebookLoginPressed();
                break;
            case R.id.loginTwitterButton:
                twitterLoginPressed();
                break;
            // Skip opens MainActivity without any login and finishes this screen, so Back does not
            // return here.
            case R.id.skip:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * This screen stays open underneath; on return BUNDLE_LOAD_DATA is already false, so onResume
     * does not repeat the start-up load.
     */
    private void loginPressed() {
        Intent intent = new Intent(this, LoginAccountActivity.class);
        startActivity(intent);
    }

    /**
     * loginFacebook and loginTwitter report back through the OnPublishResult listener set in
     * onCreate.
     */
    private void facebookLoginPressed() {
        loginFacebook();
    }

    private void twitterLoginPressed() {
        loginTwitter();
    }

    private void createAccountPressed() {
        startActivity(new Intent(this, CreateAccountActivity.class));
    }

    /**
     * Shows the progress overlay and runs the full data load in the background; the downloads run
     * in a fixed order, and each can stop the load only while __initial_data_loaded is still
     * false. Once a run has saved that flag, later failures are passed over and the data already
     * stored stays in use.
     */
    private void prepareData(OnQueryResult listener) {
        ((TextView) findViewById(R.id.progress_text)).setText(translation.getRetrievingLatestData());
        setVisibility(R.id.progress, true);
        Tasks.executeInBackground(this, new BackgroundWork<Boolean>() {
            @Override
            public Boolean doInBackground() throws Exception {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                // Trace: on a first launch with no network, downloadLanguages returns
                // DOWNLOAD_ERROR while initialDataLoaded is false, so the retry dialog appears and
                // false is returned; on a later launch with the flag set, the same failure is
                // passed over and the remaining steps still run.
                final boolean initialDataLoaded = sharedPreferences.getBoolean("__initial_data_loaded", false);
                DataInitResult result = downloadLanguages();
                // handleDataInitError is called from the background thread and posts its dialog
                // through runOnUiThread.
                if (result != DataInitResult.SUCCESS && !initialDataLoaded) {
                    handleDataInitError(result);
                    return false;
                }
                result = downloadAndStoreCalculatorCategoriesIfNeeded();
                if (result != DataInitResult.SUCCESS && !initialDataLoaded) {
                    handleDataInitError(result);
                    return false;
                }
                result = downloadAndStoreCalculatorStructureIfNeeded();
                if (result != DataInitResult.SUCCESS && !initialDataLoaded) {
                    handleDataInitError(result);
                    return false;
                }
                result = downloadAndStoreRecipeCategoriesIfNeeded();
                if (result != DataInitResult.SUCCESS && !initialDataLoaded) {
                    handleDataInitError(result);
                    return false;
                }
                // Settings come last; NEWER_VERSION_AVAILABLE shows the update dialog but does not
                // stop the load, so the flag below is still written.
                result = downloadGeneralSettings();
                if (result == DataInitResult.NEWER_VERSION_AVAILABLE) {
                    handleNewerAppAvailable();
                } else if (result != DataInitResult.SUCCESS && !initialDataLoaded) {
                    handleDataInitError(result);
                    return false;
                }
                // The flag is written whenever this point is reached, including runs in which
                // failures were passed over because the flag was already set.
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("__initial_data_loaded", true);
                edit.apply();
                // onSuccess does not read this Boolean; the listener receives true for any run
                // that ends without an exception, and false only through onError.
                return false;
            }
        }, new Completion<Boolean>() {
            // Hides progress, re-reads translation and refreshes every label, including
            // changeLanguageLabel, which the onResume listener does not touch.
            @Override
            public void onSuccess(Context context, Boolean result) {
                setVisibility(R.id.progress, false);
                translation = TranslationManager.INSTANCE.getTranslation();
                updateTranslation();
                if (listener != null) {
                    listener.onQueryResult(true);
                }
            }

            // Reached only when doInBackground throws; an early false return still arrives in
            // onSuccess.
            @Override
            public void onError(Context context, Exception e) {
                setVisibility(R.id.progress, false);
                if (listener != null) {
                    listener.onQueryResult(false);
                }
            }
        });
    }

    /**
     * Downloads recipe categories on every call and replaces the stored set inside one
     * transaction.
     */
    private DataInitResult downloadAndStoreRecipeCategoriesIfNeeded() {
        SQLiteDatabase db = getDb();
        try {
            DaoRecipeCategory dao = new DaoRecipeCategory();
            // The transaction begins before the network call; any early return skips
            // setTransactionSuccessful, so endTransaction in finally rolls back, and a download
            // error or a failed insert leaves the previous rows in place.
            db.beginTransaction();
            ApiResponse<List<RecipeCategoryItem>> recipeCategoriesResponse = SousVideApplication.getInstance().getApi().getRecipeCategories();
            if (!recipeCategoriesResponse.isSuccess()) {
                return DataInitResult.DOWNLOAD_ERROR;
            }
            dao.removeAll(getDb());
            for (RecipeCategoryItem item : recipeCategoriesResponse.getResponse()) {
                // A -1 from storeData is treated as a failed insert and undoes every change made
                // so far, including removeAll.
                if (dao.storeData(item, getDb()) == -1) {
                    return DataInitResult.INTERNAL_ERROR;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return DataInitResult.INTERNAL_ERROR;
        } finally {
            // The inTransaction check keeps endTransaction from running when the exception came
            // before beginTransaction.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        return DataInitResult.SUCCESS;
    }


    /**
     * Fetches the language list; the stored languages are replaced and the system language applied
     * again only when the server reports changes, and an unchanged list still counts as SUCCESS.
     */
    private DataInitResult downloadLanguages() {
        ApiResponse<LanguageServerData> languages = SousVideApplication.getInstance().getApi().getLanguages();
        if (languages.isSuccess()) {
            if (languages.getResponse().isHasChanges()) {
                TranslationManager.INSTANCE.setLanguages(languages.getResponse().getLanguages());
                TranslationManager.INSTANCE.setSystemLanguage();
            }
            return DataInitResult.SUCCESS;
        }
        return DataInitResult.DOWNLOAD_ERROR;
    }

    /**
     * Downloads calculator categories only when none are stored yet.
     */
    private DataInitResult downloadAndStoreCalculatorCategoriesIfNeeded() {
        SQLiteDatabase db = getDb();
        try {
            DaoWpsCalculatorCategory dao = new DaoWpsCalculatorCategory();
            db.beginTransaction();
            // Existing data returns SUCCESS at once; finally then ends the transaction with
            // nothing written.
            if (dao.existValue(db)) {
                return DataInitResult.SUCCESS;
            }
            ApiResponse<List<WpsCalculatorCategoryItem>> categories = SousVideApplication.getInstance().getApi().getCalculatorCategories();
            if (!categories.isSuccess()) {
                return DataInitResult.DOWNLOAD_ERROR;
            }

            // A false from storeDataList means the store failed, and the early return rolls the
            // transaction back through finally.
            if (!dao.storeDataList(categories.getResponse(), db)) {
                return DataInitResult.INTERNAL_ERROR;
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return DataInitResult.INTERNAL_ERROR;
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        return DataInitResult.SUCCESS;
    }

    /**
     * Downloads the calculator structure on every call and replaces it in one transaction, so
     * removeAll is undone if storing the new list fails.
     */
    private DataInitResult downloadAndStoreCalculatorStructureIfNeeded() {
        SQLiteDatabase db = getDb();
        try {
            DaoWpsCalculatorCategoryValueItem dao = new DaoWpsCalculatorCategoryValueItem();
            db.beginTransaction();
            ApiResponse<List<WpsCalculatorCategoryValueItem>> structureResponse = SousVideApplication.getInstance().getApi().getCalculatorStructure();
            if (!structureResponse.isSuccess()) {
                return DataInitResult.DOWNLOAD_ERROR;
            }

            dao.removeAll(db);
            if (!dao.storeDataList(structureResponse.getResponse(), db)) {
                return DataInitResult.INTERNAL_ERROR;
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return DataInitResult.INTERNAL_ERROR;
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        return DataInitResult.SUCCESS;
    }

    /**
     * Runs without a transaction; the support URL is saved before the version check whenever a
     * settings object arrives. Any exception, including the one thrown when a failed request
     * leaves the settings object null, becomes DOWNLOAD_ERROR rather than propagating.
     */
    private DataInitResult downloadGeneralSettings() {
        try {
            GeneralSettings generalSettings = SousVideApplication.getInstance().getApi().getGeneralSettings().getResponse();
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putString(SP_GENERAL_SETTINGS_SUPPORT_URL, generalSettings.getSupportUrl());
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
            if (isNewerVersionAvailable(generalSettings)) {
                return DataInitResult.NEWER_VERSION_AVAILABLE;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Cannot get general settings", ex);
            return DataInitResult.DOWNLOAD_ERROR;
        }


        return DataInitResult.SUCCESS;
    }

    /**
     * Compares the installed versionName with getLatestAndroidAppVersion by the first two
     * dot-separated numbers. Installed 1.4.2 against latest 1.5 gives true (same major, 4 < 5);
     * 2.0 against 1.9 gives false; 1.4 against 1.4.7 gives false because later parts are ignored.
     */
    private boolean isNewerVersionAvailable(GeneralSettings settings) {
        if (settings == null) {
            return false;
        }
        String currentVersion = null;
        try {
            //noinspection ConstantConditions
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot get current app version", e);
        }
        //return true if app should be updated
        if (currentVersion == null) {
            return false;
        }

        try {
            // compare major and minor version numbers only
            String[] splitted = currentVersion.split("\\.");
            // splitted holds the installed version and currentVersionSplitted holds the server's
            // latest version; a null latest version throws here and ends in the catch, giving
            // false.
            String[] currentVersionSplitted = settings.getLatestAndroidAppVersion().split("\\.");
            // A version with fewer than two parts, such as "3", gives false; a part that is not a
            // number, such as "4-beta", makes parseInt throw, which also ends in false.
            if (splitted.length >= 2 && currentVersionSplitted.length >= 2) {
                int currentMajor = Integer.parseInt(splitted[0]);
                int latestMajor = Integer.parseInt(currentVersionSplitted[0]);
                int currentMinor = Integer.parseInt(splitted[1]);
                int latestMinor = Integer.parseInt(currentVersionSplitted[1]);
                if (currentMajor < latestMajor) {
                    return true;
                } else if (currentMajor == latestMajor) {
                    return currentMinor < latestMinor;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Cannot compare app versions", ex);
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled; Retry starts prepareData again with no listener, so only
     * updateTranslation in onSuccess refreshes the labels. The result argument does not change the
     * message.
     */
    private void handleDataInitError(DataInitResult result) {
        runOnUiThread(() -> {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(translation.getError())
                    .setMessage(translation.getFirstTimeOpenError())
                    .setPositiveButton(translation.getRetry(), (dialog, which) -> {
                        prepareData(null);
                    })
                    .setCancelable(false)
                    .show();
        });
    }

    /**
     * Back and outside taps cannot dismiss this dialog; Update opens the store page and closes the
     * dialog, and nothing else happens on this screen.
     */
    private void handleNewerAppAvailable() {
        runOnUiThread(() -> {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(translation.getWarning())
                    .setMessage(translation.getUpdateAvailableText())
                    .setPositiveButton(translation.getUpdate(), (dialog, which) -> {
                        openAppRating();
                    })
                    .setCancelable(false)
                    .show();
        });
    }

    /**
     * Opens the app's store page: the market URI is resolved to installed handlers, and if the
     * store package is among them the intent is pinned to its activity; otherwise the web address
     * for the same page is opened.
     */
    public void openAppRating() {
        // you can also use BuildConfig.APPLICATION_ID
        String appId = getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // make sure it does NOT open in the stack of your activity
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                // this make sure it still goes to the app page you requested
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            // The web page is built from the same package id as the market URI.
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            startActivity(webIntent);
        }
    }

    /**
     * Only RESULT_OK for REQUEST_TERMS_LOGIN completes the login; any other result leaves this
     * screen showing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TERMS_LOGIN) {
            if (resultCode == RESULT_OK) {
                finaliseLogin();
            }
        }
    }

    /**
     * finish removes this screen so Back from MainActivity does not return to it.
     */
    private void finaliseLogin() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Resets every translated label from the current translation; callers reassign translation
     * before calling.
     */
    private void updateTranslation() {
        skipButton.setText(translation.getSkip());
        loginWithLabel.setText(translation.getLoginWith());
        needAccountLabel.setText(translation.getNeedAccount());
        registerNowLabel.setText(translation.getRegisterNow());
        changeLanguageLabel.setText(translation.getChangeLanguage());
    }

    /**
     * Callback for reloadDataAfterLanguageChange; it receives true only when all three table
     * downloads succeeded.
     */
    private interface InitialDataLoadedResult {
        void onDataLoaded(boolean result);
    }

    /**
     * Builds a names array parallel to the language list, so the index the dialog reports maps
     * straight back to the same LanguageInfo; an empty list gives a dialog with no items.
     */
    private void openChangeLanguageDialog(OnItemClickListener<LanguageInfo> listener) {
        List<LanguageInfo> languages = TranslationManager.INSTANCE.getLanguagesInfo();
        String[] languagesStr = new String[languages.size()];

        int i = 0;
        for (LanguageInfo languageInfo : languages) {
            languagesStr[i++] = languageInfo.getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(translation.getChangeLanguage())
                .setItems(languagesStr, (dialog, which) -> {
                    listener.onItemClicked(languages.get(which));
                })
                .show();
    }

    /**
     * Refetches the three tables in order and stops at the first failure; calculator categories
     * are skipped when already stored, and languages and general settings are not reloaded here.
     */
    private void reloadDataAfterLanguageChange(InitialDataLoadedResult listener) {
        new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected Boolean doInBackground(Void... voids) {
                if (downloadAndStoreCalculatorCategoriesIfNeeded() != DataInitResult.SUCCESS) {
                    return false;
                } else if (downloadAndStoreCalculatorStructureIfNeeded() != DataInitResult.SUCCESS) {
                    return false;
                } else if (downloadAndStoreRecipeCategoriesIfNeeded() != DataInitResult.SUCCESS) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the UI thread, where the onCreate callback updates views
                // and shows dialogs.
                listener.onDataLoaded(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Outcome of one data-load step; prepareData treats every value except SUCCESS as a failure,
     * and NEWER_VERSION_AVAILABLE, returned only by downloadGeneralSettings, also brings up the
     * update dialog.
     */
    public enum DataInitResult {
        SUCCESS,
        DOWNLOAD_ERROR,
        INTERNAL_ERROR,
        NEWER_VERSION_AVAILABLE,
    }
}
