/*
 * Collects the cooking time from two spinners and the temperature from a text field, writes them
 * into the recipe handed over by the previous step, then uploads it. The recipe and optional image
 * arrive in the fragment arguments in onCreate. onClick validates and fills the recipe, checks the
 * login and calls addRecipe. addRecipe posts the recipe and then its image on a background thread,
 * and back on the main thread it opens the recipes list or shows the error.
 */
package com.syrodex.sousvide;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.api.SousVideApi;
import com.syrodex.sousvide.models.RecipeItem;

/**
 * Third step of adding a recipe: cooking time and temperature. It then sends the recipe and its
 * image for the logged user and shows the recipe list.
 */
public class AddRecipePage3Fragment extends FragmentExt3 implements View.OnClickListener {

    /**
     * Filled in on click with the time and temperature; null when no arguments were given, in
     * which case the done button does nothing.
     */
    private RecipeItem mRecipe;
    /**
     * Optional picture sent after the recipe; null skips the image upload.
     */
    private byte[] mImage;
    private View mRootView;
    private Spinner hourSpinner, minSpinner;

    /**
     * The arguments are expected to carry the recipe and image under the previous step's keys.
     */
    public static AddRecipePage3Fragment newInstance(Bundle bundle) {
        AddRecipePage3Fragment fragment = new AddRecipePage3Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public AddRecipePage3Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecipe = getArguments().getParcelable(AddRecipePage2Fragment.ARG_RECIPE);
            mImage = getArguments().getByteArray(AddRecipePage2Fragment.ARG_RECIPE_IMAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_add_recipe_page3, container, false);
        setContent(mRootView);

        // set translations
        ((TextView) mRootView.findViewById(R.id.basic_info)).setText(translation.getBasicInfo());
        ((TextView) mRootView.findViewById(R.id.method)).setText(translation.getMethodIngredient());
        ((TextView) mRootView.findViewById(R.id.time_temp)).setText(translation.getTimeTemp());
        ((TextView) mRootView.findViewById(R.id.cookingTimeLabel)).setText(translation.getCookingTime());
        ((TextView) mRootView.findViewById(R.id.hrLabel)).setText(translation.getHr());
        ((TextView) mRootView.findViewById(R.id.minLabel)).setText(translation.getMin());
        ((TextView) mRootView.findViewById(R.id.cookingTempLabel)).setText(translation.getCookingTemp());
        ((TextView) mRootView.findViewById(R.id.add_recipe_done)).setText(translation.getDone());

        hourSpinner = (Spinner) mRootView.findViewById(R.id.cookingHourSpinner);
        ArrayAdapter<String> hourAdapter = Utils.getHourAdapter(getActivity());
        hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourSpinner.setAdapter(hourAdapter);

        minSpinner = (Spinner) mRootView.findViewById(R.id.cookingMinSpinner);
        ArrayAdapter<String> minAdapter = Utils.getMinAdapter(getActivity());
        minAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minSpinner.setAdapter(minAdapter);

        setOnClick(R.id.add_recipe_done, this);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        onRestoreFragment(FragmentContainerActivity.FRAGMENT_ADD_RECIPE_P3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_recipe_done:
                if (mRecipe == null) {
                    return;
                }
                // Spinner entries are read back as text and parsed, so each adapter entry must be
                // a plain number, else NumberFormatException is thrown.
                int hours = Integer.parseInt(hourSpinner.getSelectedItem().toString().trim());
                int mins = Integer.parseInt(minSpinner.getSelectedItem().toString().trim());
                String temp = getEditString(R.id.temperature).trim();
                // Rejects an empty temperature or a total of zero minutes: 0 hr 45 min passes, 0
                // hr 0 min does not. The temperature text is stored as entered and is not checked
                // as a number.
                if (temp.isEmpty() || hours * 60 + mins == 0) {
                    Utils.showMessageDialog(getContext(), translation.getPleaseEnterTempTime(), translation.getAlert(),
                            true, translation.getOk(), null);
                    return;
                }
                // The same "1 hr 30 min" form the recipes list shows and the cooking screen parses.
                mRecipe.cooking_time = String.format("%d hr %d min", hours, mins);
                // Total in minutes, e.g. 1 hr 30 min gives 1*60+30 = 90.
                mRecipe.cooking_time_mins = hours * 60 + mins;
                mRecipe.temp = temp;

                // The recipe already holds the new time and temperature when the unregistered
                // warning appears; a later tap re-reads the spinners and overwrites them.
                if (!AccountManager.INSTANCE.isUserLoggedIn()) {
                    Utils.showMessageDialog(getActivity(), R.string.add_recipe_unregistered, R.string.warning, null);
                    return;
                }
                addRecipe(AccountManager.INSTANCE.getLoggedUser().getUserId());
                break;
        }
    }

    /**
     * Runs the upload on the thread pool, so it can run alongside other AsyncTasks; the progress
     * overlay stays until onPostExecute.
     */
    private void addRecipe(final int userId) {
        showProgress(true);
        new AsyncTask<Void, Void, ApiResponse<String>>() {
            @Override
            protected ApiResponse<String> doInBackground(Void... params) {
                SousVideApi api = SousVideApplication.getInstance().getApi();
                ApiResponse<String> response = api.addRecipe(userId, mRecipe);
                // The image can only follow once the server has given the recipe its id.
                if (response.isSuccess() && mImage != null) {
                    // The string returned by addRecipe serves as the recipe id.
                    ApiResponse<Void> imageResponse = api.addRecipeImage(userId, response.getResponse(), mImage);
                    if (!imageResponse.isSuccess()) {
                        // A failed image turns the whole result into a failure carrying the
                        // image's message, even though the recipe call itself succeeded.
                        response.setSuccess(false);
                        response.setErrorMessage(imageResponse.getErrorMessage());
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<String> response) {
                // The fragment may have been detached while the upload ran; then no toast, dialog
                // or navigation is attempted, and the progress overlay is left as it is.
                if (getActivity() == null) {
                    return;
                }
                showProgress(false);
                if (response.isSuccess()) {
                    Toast.makeText(getActivity(), R.string.add_recipe_added, Toast.LENGTH_SHORT).show();
                    showFragment(FragmentContainerActivity.FRAGMENT_PAGE_RECIPES_LIST, null);
                } else {
                    // Falls back to a generic message when the server gave none.
                    Utils.showMessageDialog(getActivity(), response.getErrorMessage() != null ? response.getErrorMessage()
                            : getString(R.string.add_recipe_failed), R.string.warning, null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
