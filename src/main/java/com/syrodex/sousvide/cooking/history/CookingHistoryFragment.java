/*
 * Shows the logged-in user's cooking history and acts on taps. onResume fetches the list once on a
 * background thread and keeps it in cookingHistory; later resumes reuse that list. A recipe entry
 * opens recipe detail when a cooker is connected, and otherwise goes through product selection. A
 * manual entry starts cooking on a connected HOME device using its stored temperature and time.
 * Deleting calls the API and, on success, drops the entry locally. Each background result is
 * applied only while the fragment is visible. translation, wifiCookerManager, currentDeviceType,
 * showProgress and showFragment come from FragmentExt3.
 */
package com.syrodex.sousvide.cooking.history;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.sousvide.CookerUtils;
import com.syrodex.sousvide.FragmentContainerActivity;
import com.syrodex.sousvide.FragmentExt3;
import com.syrodex.sousvide.R;
import com.syrodex.sousvide.SousVideApplication;
import com.syrodex.sousvide.TemperatureUtils;
import com.syrodex.sousvide.Utils;
import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiCallFinishedListener;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.ICookerManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CookingHistoryFragment extends FragmentExt3 {

    private ViewGroup rootView;
    private CookingHistoryAdapter historyAdapter;
    /**
     * Null means not loaded yet. After a load it is assigned from the response before success is
     * checked, and it is the same list the adapter then holds.
     */
    private List<CookingHistoryItem> cookingHistory = null;

    public static CookingHistoryFragment newInstance(Bundle args) {
        CookingHistoryFragment f = new CookingHistoryFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cooking_history, container, false);
        ((TextView) rootView.findViewById(R.id.accountTitleView)).setText(translation.getCookingHistory());
        RecyclerView historyRV = rootView.findViewById(R.id.cookingHistoryView);
        historyRV.setLayoutManager(new LinearLayoutManager(getContext()));
        historyRV.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // An empty list lets getItemCount work before the history arrives.
        historyAdapter = new CookingHistoryAdapter(new ArrayList<>(), this::onCookingHistoryItemClicked, this::onDeleteCookingHistoryItemClicked);
        historyRV.setAdapter(historyAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume with no list loads; later resumes rebind the kept list, so the
        // server is not asked again.
        if (cookingHistory == null) {
            loadCookingHistory(response -> {
                showProgress(false);
                cookingHistory = response.getResponse();
                if (response.isSuccess()) {
                    historyAdapter.setHistoryItems(cookingHistory);
                    historyAdapter.notifyDataSetChanged();
                } else {
                    Utils.showMessageDialog(getContext(), response.getErrorMessage() != null ? response.getErrorMessage() : translation.getUnknownError(), translation.getWarning(), null);
                }
            });
        } else {
            historyAdapter.setHistoryItems(cookingHistory);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows progress before starting. The listener hides it when it runs; if the fragment is not
     * visible, onPostExecute hides it instead.
     */
    private void loadCookingHistory(ApiCallFinishedListener<List<CookingHistoryItem>> listener) {
        showProgress(true);
        new AsyncTask<Void, Void, ApiResponse<List<CookingHistoryItem>>>() {
            @Override
            protected ApiResponse<List<CookingHistoryItem>> doInBackground(Void... voids) {
                // Runs on a pool thread and reads the logged user's id there, at the time of the
                // call.
                return SousVideApplication.getInstance().getApi().getCookingHistory(AccountManager.INSTANCE.getLoggedUser().getUserId());
            }

            @Override
            protected void onPostExecute(ApiResponse<List<CookingHistoryItem>> response) {
                // When not visible the response is dropped, so cookingHistory stays null and the
                // next onResume loads again.
                if (isVisible()) {
                    listener.onCallFinished(response);
                } else {
                    showProgress(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onCookingHistoryItemClicked(CookingHistoryItem item) {
        // items of an unknown type have no type set
        if (item.getType() == null) {
            return;
        }
        // Only RECIPE and MANUAL exist, so every non-null type reaches one of these branches.
        switch (item.getType()) {
            case RECIPE:
                enterRecipeCooking(item);
                break;
            case MANUAL:
                enterManualCooking(item);
                break;
        }
    }

    private void onDeleteCookingHistoryItemClicked(CookingHistoryItem cookingHistoryItem) {
        showProgress(true);
        new AsyncTask<Void, Void, ApiResponse<Void>>() {
            @Override
            protected ApiResponse<Void> doInBackground(Void... voids) {
                return SousVideApplication.getInstance().getApi().removeCookingHistoryItem(AccountManager.INSTANCE.getLoggedUser().getUserId(), cookingHistoryItem.getId());
            }

            @Override
            protected void onPostExecute(ApiResponse<Void> response) {
                // Unlike the load, progress is hidden before the visibility check, so it clears in
                // both cases.
                showProgress(false);
                if (isVisible()) {
                    if (response.isSuccess()) {
                        // After a load the adapter holds this same list, so this removal already
                        // takes the entry out of both; the adapter call then finds no match unless
                        // it was given another list.
                        cookingHistory.remove(cookingHistoryItem);
                        historyAdapter.removeHistoryItem(cookingHistoryItem);
                        historyAdapter.notifyDataSetChanged();
                    } else {
                        Utils.showMessageDialog(getContext(), response.getErrorMessage() != null ? response.getErrorMessage() : translation.getUnknownError(), translation.getWarning(), null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void enterRecipeCooking(CookingHistoryItem item) {
        // Without a current device or a connected manager, the recipe goes nested under
        // "bundle_following_fragment_data" to the product selection. It is not passed straight
        // to the recipe detail.
        if (SousVideApplication.getInstance().getCurrentCookerDevice() == null || wifiCookerManager == null || !wifiCookerManager.isConnected()) {
            Bundle optionsFragmentParams = new Bundle();
            optionsFragmentParams.putParcelable("recipe_itm", item.getRecipe());

            Bundle params = new Bundle();
            // Tells the product selection screen which screen to open next; the data for that
            // screen goes in the nested bundle.
            params.putInt("bundle_following_fragment", FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION);
            params.putBundle("bundle_following_fragment_data", optionsFragmentParams);
            showFragment(FragmentContainerActivity.FRAGMENT_SELECT_PRODUCTS, true, params, false, true);
        } else {
            Bundle params = new Bundle();
            params.putParcelable("recipe", item.getRecipe());
            showFragment(FragmentContainerActivity.FRAGMENT_DETAIL_RECIPE, true, params, false);
        }
    }

    private void enterManualCooking(CookingHistoryItem item) {
        // Uses the same connection test as enterRecipeCooking; without a connected device only an
        // error dialog appears.
        if (SousVideApplication.getInstance().getCurrentCookerDevice() == null || wifiCookerManager == null || !wifiCookerManager.isConnected()) {
            new AlertDialog.Builder(getContext())
                    .setTitle(translation.getError())
                    .setMessage(translation.getNoDeviceConnected())
                    .setPositiveButton(translation.getOk(), null)
                    .show();
        } else {
            startCooking(item);
        }
    }

    private void startCooking(CookingHistoryItem item) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext());
        // The preference stores an enum name and defaults to CELSIUS; valueOf throws
        // IllegalArgumentException if the stored string names no constant.
        ICookerManager.TemperatureUnit tempUnit = ICookerManager.TemperatureUnit.valueOf(sp.getString("temperature_units", ICookerManager.TemperatureUnit.CELSIUS.name()));

        float cookingTemp = item.getCookingTemp();
        int cookingTime = item.getCookingTime();

        if (currentDeviceType == CookerDevice.DeviceType.HOME) {
            // Value sent to the cooker. In Celsius it is multiplied by 10, e.g. 56.5 -> 565.
            // Otherwise it is sent in whole degrees Fahrenheit, as the row shows it.
            int temperature = tempUnit == ICookerManager.TemperatureUnit.CELSIUS ? (int) (cookingTemp * 10) : TemperatureUtils.celsiusToFahrenheit(new BigDecimal(String.valueOf(cookingTemp))).intValue();
            // cookingTime is passed unchanged as the stored minutes, the same value the row shows
            // as hours and minutes.
            wifiCookerManager.startCooking(1, temperature, tempUnit, cookingTime);
            // Stores the device type through CookerUtils once the start command has been issued.
            CookerUtils.persistCookingDevice(getContext(), currentDeviceType);

            // The dialog appears right after the command is sent; nothing here waits for the
            // device to answer.
            AlertDialog dialog = new AlertDialog.Builder(this.getContext()).setTitle(translation.getAlert()).setMessage(translation.getWaterPreheating()).setPositiveButton(translation.getOk(), null).create();
            dialog.show();
        } else if (currentDeviceType == CookerDevice.DeviceType.PRO) {
            // PRO devices are not started from the history
        }
    }

    @DrawableRes
    @Override
    public int getBackgroundDrawable() {
        // Background used by the container for this screen.
        return R.drawable.bg_image_3;
    }

    @Override
    public boolean isStatusBarVisible() {
        // The container hides the status bar while this screen is shown.
        return false;
    }
}
