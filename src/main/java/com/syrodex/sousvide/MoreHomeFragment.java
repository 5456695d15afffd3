/*
 * Builds the "more" screen from two lists: a temperature-unit list and a support menu. The unit
 * list offers Celsius then Fahrenheit, marks the stored choice with a check icon and saves a tap
 * as an enum name under "temperature_units" in the default shared preferences. The support menu
 * holds translated labels, and a tap is routed by comparing the row text with the current
 * translation strings, so labels and routing always come from the same source. Picking a language
 * switches the translation, then reloads calculator and recipe data in the background in a fixed
 * order and restarts MainActivity on success. The user manual is fetched with DownloadManager, and
 * a one-shot broadcast receiver matches the completed download id before opening the PDF.
 */
package com.syrodex.sousvide;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.LoginActivity.DataInitResult;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.db.DaoRecipeCategory;
import com.syrodex.sousvide.db.DaoWpsCalculatorCategory;
import com.syrodex.sousvide.db.DaoWpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.models.RecipeCategoryItem;
import com.syrodex.sousvide.models.WpsCalculatorCategoryItem;
import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.translation.LanguageInfo;
import com.syrodex.sousvide.translation.TranslationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen for the "more" page; the view tree, adapters and list views are built once and kept in
 * fields, so later view creations reuse them.
 */
public class MoreHomeFragment extends FragmentExt3 {

    private static final String TAG = ManualHomeFragment.class.getSimpleName();

    /**
     * Cached root view; while it is non-null, onCreateView skips inflation and hands back the same
     * tree and adapters.
     */
    private View mRootView;

    /**
     * Each adapter is built on the list field next to it, and ArrayAdapter keeps that list as its
     * storage, so clear and addAll on the adapter change the list too.
     */
    private MoreAdapter mSupportAdapter;
    private List<String> mSupportData;
    private MoreAdapter mTempAdapter;
    private List<String> mTempData;

    private ListView moreSupportListView;
    private ListView moreTempListView;

    /**
     * Stores the bundle as fragment arguments so it is restored when the system recreates the
     * fragment.
     */
    public static MoreHomeFragment newInstance(Bundle bundle) {
        MoreHomeFragment fragment = new MoreHomeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Id returned by DownloadManager.enqueue for the pending manual download; Long.MIN_VALUE means
     * none is pending, and the receiver resets it to that value after handling a broadcast.
     */
    private long downloadReference = Long.MIN_VALUE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflation and adapter setup run only on the first call; the layout listener further down
        // is still added on every call.
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_more_home, container, false);
            setContent(mRootView);

            mSupportData = new ArrayList<>();
            mTempData = new ArrayList<>();

            // Needs mRootView to be set already, because it looks up the heading views inside it.
            applyTranslation();
            
            mSupportAdapter = new MoreAdapter(getActivity(), inflater, R.layout.row_simple, R.id.text, mSupportData);
            moreSupportListView = (ListView) mRootView.findViewById(R.id.moreSupportListView);
            if(moreSupportListView != null){
                moreSupportListView.setAdapter(mSupportAdapter);
                moreSupportListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The item is the translated label shown in the row, which rowClicked
                        // matches against the translation strings.
                        String text = mSupportAdapter.getItem(position);
                        rowClicked(text);
                    }
                });
            }

            mTempAdapter = new MoreAdapter(getActivity(), inflater, R.layout.row_simple, R.id.text, mTempData);
            moreTempListView = (ListView) mRootView.findViewById(R.id.moreTempListView);
            moreTempListView.setAdapter(mTempAdapter);
            moreTempListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    String text = mTempAdapter.getItem(position);
                    if(text!=null) {
                        // Celsius is expected at child position 0 and Fahrenheit at 1, the order
                        // updateUI_load adds them in; the check icon goes in the end drawable slot
                        // of one row and is cleared on the other.
                        if (text.equals(translation.getCelcius())){
                            ((TextView) moreTempListView.getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_done_black_24dp,0);
                            ((TextView) moreTempListView.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

                            // Saves the enum name, for example "CELSIUS", which the layout
                            // listener reads back with valueOf.
                            PreferenceManager.getDefaultSharedPreferences(getContext())
                                    .edit()
                                    .putString("temperature_units", ICookerManager.TemperatureUnit.CELSIUS.name())
                                    .apply();
                        }else if (text.equals(translation.getFarenheit())) {
                            ((TextView) moreTempListView.getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                            ((TextView) moreTempListView.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_done_black_24dp,0);
                            PreferenceManager.getDefaultSharedPreferences(getContext())
                                    .edit()
                                    .putString("temperature_units", ICookerManager.TemperatureUnit.FAHRENHEIT.name())
                                    .apply();
                        }
                    }
                }
            });
        }

        // Mark the stored temperature unit once the rows have been laid out
        moreTempListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Uses CELSIUS when nothing is stored; valueOf throws IllegalArgumentException if
                // the stored text is not the name of a constant.
                ICookerManager.TemperatureUnit temperatureUnit = ICookerManager.TemperatureUnit.valueOf(PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext()).getString("temperature_units", ICookerManager.TemperatureUnit.CELSIUS.name()));
                // FAHRENHEIT selects child 1 and every other unit selects child 0; for example, a
                // stored "FAHRENHEIT" puts the check on the second row.
                TextView v = (TextView) moreTempListView.getChildAt(temperatureUnit == ICookerManager.TemperatureUnit.FAHRENHEIT ? 1 : 0);
                // Null when no row exists yet at that index, for example before the adapter has
                // been filled; then no mark is drawn.
                if(v != null) {
                    v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_black_24dp, 0);
                }
                // Removing itself limits the marking to the first layout pass, so later relayouts
                // do not redraw the check over a newer choice.
                moreTempListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return mRootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_PAGE_MORE);
        // Refills both lists on every resume, so the labels follow the current translation and the
        // disconnect entry follows the current connection state.
        updateUI_load();
    }

    /**
     * Sets the three fixed headings; the results of findViewById are used without null checks, so
     * the layout must contain these ids.
     */
    private void applyTranslation(){
        TextView moreTitle = (TextView) mRootView.findViewById(R.id.moreTitle);
        moreTitle.setText(translation.getMore());

        TextView temperatureUnitsLabel = (TextView) mRootView.findViewById(R.id.temperatureUnitsLabel);
        temperatureUnitsLabel.setText(translation.getTemperatureUnits());

        TextView aboutSupportLabel = (TextView) mRootView.findViewById(R.id.aboutSupportLabel);
        aboutSupportLabel.setText(translation.getAboutSupport());
    }

    public void updateUI_load(){
        // The adapter tells its views about both the clear and the addAll; adding Celsius first
        // and Fahrenheit second fixes positions 0 and 1 for the click handler and the layout
        // listener.
        mTempAdapter.clear();
        String[] arrayTemp = new String[]{translation.getCelcius(), translation.getFarenheit()};
        mTempAdapter.addAll(Arrays.asList(arrayTemp));
        createSupportMenu();
    }

    /**
     * Rebuilds the support menu from scratch each time; the disconnect entry comes first and
     * appears only for a HOME device whose Wi-Fi cooker manager is connected.
     */
    private void createSupportMenu(){
        List<String> strings = new ArrayList<String>();

        if(currentDeviceType == CookerDevice.DeviceType.HOME){
            // The host activity must be a MainActivity, otherwise this cast throws
            // ClassCastException.
            ICookerManager wifiCookerManager = ((MainActivity)getActivity()).getWifiCookerManager();
            if(wifiCookerManager != null && wifiCookerManager.isConnected())
                strings.add(translation.getDisconnectIvide());
        }

        strings.add(translation.getForum());
        strings.add(translation.getUserManual());
        strings.add(translation.getSupport());
        strings.add(translation.getRouterHelp());
        strings.add(translation.getAppFeedback());
        strings.add(translation.getAboutSousvide());
        strings.add(translation.getPrivacyPolicy());
        strings.add(translation.getTermsOfUse());
        strings.add(translation.getChangeLanguage());
        // Replaces the whole contents, so calling this again after a connection change does not
        // duplicate rows.
        mSupportAdapter.clear();
        mSupportAdapter.addAll(strings);
        mSupportAdapter.notifyDataSetChanged();
    }
    /**
     * Dispatches on string equality with the current translation; a label that matches no branch
     * does nothing, and a NullPointerException follows if text is null.
     */
    private void rowClicked(String text){

       // Turns off the host's automatic reconnect before disconnecting, then rebuilds the menu so
       // the disconnect entry disappears.
       if(text.equals(translation.getDisconnectIvide())){
            if(wifiCookerManager != null && wifiCookerManager.isConnected()){
                ((MainActivity) getActivity()).setDoReconnectIfDisconnected(false);
                wifiCookerManager.disconnect();
                createSupportMenu();
            }
        }else if(text.equals(translation.getDisconnectIvide())){
            if(wifiCookerManager != null && wifiCookerManager.isConnected()){
                wifiCookerManager.disconnect();
                createSupportMenu();
            }
        }else if(text.equals(translation.getAboutSousvide())) {
            // Opens a fixed page inside WebViewActivity, which receives the address through the
            // "webview_url" extra.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("webview_url","https://www.shop.example/about-us");
            startActivity(intent);
        }else if(text.equals(translation.getPrivacyPolicy())) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("webview_url","http://support.product.example/privacy-policy");
            startActivity(intent);
        }else if(text.equals(translation.getSupport())){
            // The support address comes from the preference "general_settings_support_url"; when
            // it is null or empty an email draft is offered instead of a web page.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String url = sharedPreferences.getString("general_settings_support_url", null);
            if(url==null || url.isEmpty()) {
                // ACTION_SENDTO with "mailto:" data targets email apps, and the chooser lets the
                // user pick one.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("message/rfc822");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"appsupport@shop.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Support request");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, "Support"));
            }else{
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("webview_url",url);
                startActivity(intent);
            }
        }else if(text.equals(translation.getAppFeedback())){
            // Same email route as support, but with the subject "Feedback" and the translated
            // feedback label as the chooser title.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"appsupport@shop.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, translation.getAppFeedback()));
        }else if(text.equals(translation.getTermsOfUse())){
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("webview_url","http://support.product.example/terms-and-conditions");
            startActivity(intent);
        }else if(text.equals(translation.getForum())) {
            // Forum and router help open as fragments inside the container instead of as new
            // activities.
            showFragment(FragmentContainerActivity.FRAGMENT_FORUM, true, null, false);
        }else if(text.equals(translation.getRouterHelp())) {
            showFragment(FragmentContainerActivity.FRAGMENT_ROUTER_HELP, true, null, false);
        }else if(text.equals(translation.getUserManual())) {
            loadAndShareUserManual();
        }
        else if (text.equals(translation.getChangeLanguage())) {
            // Runs in order: pick a language, switch the translation at once, show progress,
            // reload data in the background, then act on the result; the language stays switched
            // even if the reload fails.
            openChangeLanguageDialog(language -> {
                changeLanguage(language);
                // translation already refers to the new language here, because changeLanguage
                // reassigned it.
                showProgress(translation.getRetrievingLatestData());
                reloadDataAfterLanguageChange(success -> {
                    showProgress(false);
                    // Skips both outcomes when the fragment is no longer visible, so no activity
                    // is started and no dialog is shown.
                    if(isVisible()) {
                        if(success) {
                            Intent intent = new Intent(getContext(), MainActivity.class);
                            // CLEAR_TASK together with NEW_TASK drops the current task, so every
                            // screen is rebuilt with the new language; finish then closes this
                            // activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            // On failure a non-cancelable alert is shown, and its only button
                            // closes it.
                            new AlertDialog.Builder(getContext())
                                    .setTitle(translation.getError())
                                    .setMessage(translation.getUnknownError())
                                    .setPositiveButton(translation.getOk(), null)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
            });
        }

    }

    /**
     * Downloads the manual PDF into a folder on external storage whose name comes from a string
     * resource, then opens it once the download has succeeded.
     */
    private void loadAndShareUserManual() {
        Uri uri = Uri.parse("http://support.product.example/storage/app/uploads/public/5a1/2e6/14c/5a12e614c2abf324774021.pdf");
        final DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Data Download");
        request.setDescription("Android Data download using DownloadManager.");

        File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getContext().getString(R.string.share_temp_folder_name));
        final File file = new File(temp, "user-manual.pdf");
        // Deletes an earlier copy so that the file opened later is the one from this download.
        if (file.exists())
        {
            file.delete();
        }
        // Makes sure the folder exists before DownloadManager writes into it; the result is not
        // checked.
        temp.mkdirs();
        request.setDestinationUri(Uri.fromFile(file));
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver is registered before enqueue, so the completion broadcast cannot be missed.
        // It handles one broadcast only: it unregisters on the first one that arrives, through the
        // context it was registered on, also when the fragment is no longer attached.
        getContext().registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(this);
            // The UI is touched only while the fragment is attached; otherwise downloadReference
            // keeps its value.
            if (getActivity() != null) {
                showProgress(false);
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    // Defaults to 0 when the extra is missing; only a broadcast whose id equals
                    // downloadReference is looked up.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if (downloadReference == downloadId) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadReference);
                        // moveToFirst is false when no row matches the id; the cursor is closed in
                        // both cases.
                        Cursor c = downloadManager.query(query);
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                shareUserManual(file);
                            }
                        }
                        c.close();
                    }
                }
                // Marks that no download is pending, whatever the status was.
                downloadReference = Long.MIN_VALUE;
            }
            }
        },intentFilter);

        // The receiver runs on the main thread, the same thread as this call, so enqueue has
        // stored downloadReference before onReceive can compare against it.
        showProgress(true);
        downloadReference = downloadManager.enqueue(request);
    }
    /**
     * OR-ing the five status flags into one filter makes the query match downloads in any state;
     * the method reports whether the status column equals STATUS_SUCCESSFUL.
     */
    private boolean checkDownloadManagerStatus(DownloadManager downloadManager){
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterByStatus(
                DownloadManager.STATUS_FAILED|
                        DownloadManager.STATUS_PAUSED|
                        DownloadManager.STATUS_PENDING|
                        DownloadManager.STATUS_RUNNING|
                        DownloadManager.STATUS_SUCCESSFUL);
        Cursor c = downloadManager.query(query);
        return c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL;
    }

    /**
     * Opens the PDF in a viewer through a file Uri, and starts it only when some activity resolves
     * the intent, which avoids ActivityNotFoundException when no PDF viewer is installed.
     */
    private void shareUserManual(File file){
        Intent share = new Intent(Intent.ACTION_VIEW);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri manualUri = Uri.fromFile(file);
        share.setDataAndType(manualUri, "application/pdf");
        if (share.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(share);
        }
    }

    @DrawableRes
    @Override
    public int getBackgroundDrawable() {
        // Background image used for this page.
        return R.drawable.bg_image_3;
    }

    @Override
    protected boolean isWifiCookerServiceAware() {
        return true;
    }

    /**
     * Inner adapter that inflates row_simple itself with the inflater it was given; the two
     * constructors differ only in taking an array or a list.
     */
    public class MoreAdapter extends ArrayAdapter<String> {

        public LayoutInflater mInflater;
        public Context mCtx;

        public MoreAdapter(Context ctx, LayoutInflater inflater, int resource, int textViewResourceId, String[] objects){
            super(ctx, resource, textViewResourceId, objects);
            this.mInflater = inflater;
            this.mCtx = ctx;
        }

        public MoreAdapter(Context ctx, LayoutInflater inflater, int resource, int textViewResourceId, List<String> objects){
            super(ctx, resource, textViewResourceId, objects);
            this.mInflater = inflater;
            this.mCtx = ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered and inflates row_simple without a parent
            // otherwise.
            if(convertView == null)
                convertView = mInflater.inflate(R.layout.row_simple, null);

            String text = getItem(position);

            TextView rowTV = (TextView) convertView.findViewById(R.id.rowTextView);
            // Sets the label only when both the item and the row's text view are non-null.
            if(text != null && rowTV != null){

                rowTV.setText(text);
            }

            return convertView;
        }
    }
    /**
     * Carries the reload result from onPostExecute, on the main thread, back to the
     * language-change flow.
     */
    private interface InitialDataLoadedResult {
        void onDataLoaded(boolean success);
    }
    /**
     * Switches the language and takes its texts at once, here and in the host.
     */
    private void changeLanguage(LanguageInfo language) {
        TranslationManager.INSTANCE.changeLanguage(language);
        translation = TranslationManager.INSTANCE.getTranslation();
        ((FragmentContainerActivity) getActivity()).onLanguageChanged();
    }

    /**
     * Builds the name array in the same order as languages, so the dialog's index "which" maps
     * straight back to the chosen LanguageInfo.
     */
    private void openChangeLanguageDialog(OnItemClickListener<LanguageInfo> listener) {

        final List<LanguageInfo> languages = TranslationManager.INSTANCE.getLanguagesInfo();
        final String[] arrayLang = new String[languages.size()];
        int index=0;
        for(LanguageInfo languageInfo : languages){
            arrayLang[index]=languageInfo.getName();
            index++;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(translation.getChangeLanguage())
                .setItems(arrayLang, (dialog, which) -> {
                    listener.onItemClicked(languages.get(which));
                })
                .show();
    }
    /**
     * Runs three steps on the thread pool and stops at the first that is not SUCCESS; for example,
     * categories succeed and the structure step returns DOWNLOAD_ERROR, so recipe categories are
     * never tried and the listener gets false.
     */
    private void reloadDataAfterLanguageChange(InitialDataLoadedResult listener) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                DataInitResult result = downloadAndStoreCalculatorCategoriesIfNeeded();
                if(result != DataInitResult.SUCCESS) {
                    return false;
                }

                result = downloadAndStoreCalculatorStructureIfNeeded();
                if(result != DataInitResult.SUCCESS) {
                    return false;
                }


                result = downloadAndStoreRecipeCategoriesIfNeeded();
                if(result != DataInitResult.SUCCESS) {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                listener.onDataLoaded(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Deletes the stored categories and downloads new ones inside one transaction; every early
     * return skips setTransactionSuccessful, so endTransaction in finally rolls the delete back
     * and the old rows remain.
     */
    private DataInitResult downloadAndStoreCalculatorCategoriesIfNeeded() {

        SQLiteDatabase db = getDb();
        try {

            DaoWpsCalculatorCategory daoCategory = new DaoWpsCalculatorCategory();

            db.beginTransaction();
            daoCategory.deleteAllItem(db);
            ApiResponse<List<WpsCalculatorCategoryItem>> response = SousVideApplication.getInstance()
                    .getApi()
                    .getCalculatorCategories();
            if(!response.isSuccess()) {
                return DataInitResult.DOWNLOAD_ERROR;
            }
            boolean storeSuccessful = daoCategory.storeDataList(response.getResponse(), db);
            if(!storeSuccessful) {
                return DataInitResult.INTERNAL_ERROR;
            }
            db.setTransactionSuccessful();
        } catch(Exception e) {
            // Any exception, from the network call or the database, is logged and reported as
            // INTERNAL_ERROR, which lets the transaction roll back.
            Log.e(TAG, e.getMessage(), e);
            return DataInitResult.INTERNAL_ERROR;
        } finally {
            // endTransaction is called only while a transaction is open, for example not when
            // beginTransaction itself threw.
            if(db.inTransaction()) {
                db.endTransaction();
            }
        }

        return DataInitResult.SUCCESS;
    }
    private DataInitResult downloadAndStoreCalculatorStructureIfNeeded() {

        SQLiteDatabase db = getDb();
        try {

            DaoWpsCalculatorCategoryValueItem daoCategory = new DaoWpsCalculatorCategoryValueItem();

            db.beginTransaction();
            daoCategory.removeAll(db);
            ApiResponse<List<WpsCalculatorCategoryValueItem>> response = SousVideApplication.getInstance()
                    .getApi()
                    .getCalculatorStructure();
            // Returns DOWNLOAD_ERROR only when the download failed and existValue also reports no
            // stored values.
            if(!response.isSuccess() && !daoCategory.existValue(db)) {
                return DataInitResult.DOWNLOAD_ERROR;
            }
            // Clears the table again right before storing, so only the new list is left.
            daoCategory.removeAll(db);
            boolean storeSuccessful = daoCategory.storeDataList(response.getResponse(), db);
            if(!storeSuccessful) {
                return DataInitResult.INTERNAL_ERROR;
            }
            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return DataInitResult.INTERNAL_ERROR;
        } finally {
            if(db.inTransaction()) {
                db.endTransaction();
            }
        }

        return DataInitResult.SUCCESS;
    }
    /**
     * Replaces the recipe categories in the same delete-then-download pattern as the two methods
     * above, but stores the items one at a time.
     */
    private DataInitResult downloadAndStoreRecipeCategoriesIfNeeded() {
        SQLiteDatabase db = getDb();

        try {

            DaoRecipeCategory daoCategory = new DaoRecipeCategory();

            db.beginTransaction();
            daoCategory.removeAll(db);

            ApiResponse<List<RecipeCategoryItem>> response = SousVideApplication.getInstance()
                    .getApi()
                    .getRecipeCategories();
            if(!response.isSuccess()) {
                return DataInitResult.DOWNLOAD_ERROR;
            }
            daoCategory.removeAll(getDb());
            for(RecipeCategoryItem item :  response.getResponse()) {
                // storeData returns -1 for a failed insert; for example, if the third of five
                // items fails, INTERNAL_ERROR is returned and the transaction is never marked
                // successful.
                long insertResult = daoCategory.storeData(item, getDb());
                if(insertResult == -1) {
                    return DataInitResult.INTERNAL_ERROR;
                }
            }

            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return DataInitResult.INTERNAL_ERROR;
        } finally {
            if(db.inTransaction()) {
                db.endTransaction();
            }
        }

        // Reached only after every item was stored and the transaction was marked successful.
        return DataInitResult.SUCCESS;
    }
}
