/*
 * Shows one recipe taken from the fragment arguments: its image, title, prep time, difficulty,
 * servings and an ingredients HTML fragment in a WebView, plus buttons that lead to product
 * selection or to the cooking instructions. For a logged-in user it tracks whether this recipe is
 * among the user's saved recipes. onResume reports the known like state to the host through
 * onRestoreFragment and starts get_saved_recipes, whose result sets mIsLiked and mRecipeGuid and
 * reports again. Like toggles from the host reach onEvent, which calls likeRecipe to save or
 * remove on the server and then reloads the saved list. On the HOME device type the start button
 * doubles as a stop button while the Wi-Fi cooker is cooking.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.api.SousVideApi;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.models.RecipeItem;
import com.syrodex.sousvide.models.SavedRecipe;

import java.util.List;

public class RecipeDetailFragment extends FragmentExt3
        implements View.OnClickListener, OnFragmentEvent {
    /**
     * Argument key for the Parcelable RecipeItem that onCreate reads into mRecipe.
     */
    public static final String ARG_RECIPE = "recipe";

    private String mParam1;
    private String mParam2;

    /**
     * Set only from the arguments in onCreate; onCreateView, onClick and both network callbacks
     * dereference it, so the arguments must carry ARG_RECIPE.
     */
    private RecipeItem mRecipe;
    /**
     * Cached so a second onCreateView returns the same view without inflating or binding again.
     */
    private View mRootView;
    /**
     * Whether mRecipe is among the user's saved recipes; sent to the host under "isOn" and kept in
     * saved state.
     */
    private boolean mIsLiked;
    /**
     * Id of the saved-recipe entry (SavedRecipe.id, not the recipe id) that matches mRecipe;
     * removeSavedRecipe needs it to unlike.
     */
    private String mRecipeGuid;

    public RecipeDetailFragment() {
    }

    /**
     * The extras become the arguments as they are, so they should hold ARG_RECIPE.
     */
    public static RecipeDetailFragment newInstance(Bundle extras) {
        RecipeDetailFragment fragment = new RecipeDetailFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRecipe = getArguments().getParcelable(ARG_RECIPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binding and the restore of like state both sit inside this block, so they run only when
        // the view is first built.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_recipe_detail, container, false);
            setContent(mRootView);

            Glide.with(getActivity()).load(mRecipe.recipe_image).into((ImageView) mRootView.findViewById(R.id.img));
            setTextView(R.id.recipeDetailTitleLabel, mRecipe.title);
            setTextView(R.id.recipeDetailPrepLabel, translation.getPrep() + " " + mRecipe.prep_time);
            // A null or unmatched difficulty leaves the label as the layout defines it, since the
            // switch has no default.
            if (mRecipe.difficulty_level != null) {
                switch (mRecipe.difficulty_level) {
                    case EASY:
                        setTextView(R.id.recipeDetailDifficultyLabel, translation.getEasy());
                        break;
                    case MEDIUM:
                        setTextView(R.id.recipeDetailDifficultyLabel, translation.getMedium());
                        break;
                    case DIFFICULT:
                        setTextView(R.id.recipeDetailDifficultyLabel, translation.getHard());
                        break;
                }
            }
            setTextView(R.id.recipeDetailsServesLabel, translation.getServes() + " " + mRecipe.serves);
            setTextView(R.id.recipeDetailViewInstructionsButton, translation.getViewInstructions());

            WebView webView = (WebView) mRootView.findViewById(R.id.recipeDetailIngredientsWeb);
            // Transparent, so the fragment background shows behind the ingredients.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setJavaScriptEnabled(true);
            // With wide viewport and zoom off, the page lays out at the WebView's own width and
            // cannot be pinched.
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setSupportZoom(false);
            webView.setWebViewClient (new myWebClient());
            webView.setVisibility(View.VISIBLE);
            // makeHtml wraps the ingredients text in a full page; base URL and history URL are
            // both null.
            webView.loadDataWithBaseURL(null, makeHtml(mRecipe.ingredients), "text/html", "utf-8", null);

            setOnClick(R.id.recipeDetailStartCookingButton, this);
            setOnClick(R.id.recipeDetailViewInstructionsButton, this);

            // Starts as not liked until saved state or the server answer says otherwise.
            mIsLiked = false;

            // Restoring guid and like state lets the host show them before get_saved_recipes
            // returns.
            if(savedInstanceState !=null){
                mRecipeGuid = savedInstanceState.getString("guid");
                mIsLiked = savedInstanceState.getBoolean("isOn");
            }
        }

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys "guid" and "isOn" must match the ones read back in onCreateView.
        outState.putString("guid", mRecipeGuid);
        outState.putBoolean("isOn", mIsLiked);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receives host events such as the like toggles only while resumed; onPause clears the
        // listener.
        setFragmentEventListener(this);
        AccountManager am = AccountManager.INSTANCE;
        Bundle extra = new Bundle();
        // The host gets both the login state and the current like state in one bundle.
        extra.putBoolean("logged", am.isUserLoggedIn());
        extra.putBoolean("isOn", mIsLiked);
        // The host shows the like state known so far; get_saved_recipes sends the server's
        // through onRestoreFragment once it completes.
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_DETAIL_RECIPE, extra);
        get_saved_recipes();
    }

    @Override
    public void onPause() {
        super.onPause();
        setFragmentEventListener(null);
        // Counterpart to the onRestoreFragment call in onResume.
        onPauseFragment(FragmentContainerActivity.FRAGMENT_DETAIL_RECIPE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recipeDetailStartCookingButton:
                // While a HOME cooker is cooking, the button acts as stop: it stops the cook,
                // relabels itself and returns without navigating; otherwise control falls through
                // to product selection.
                if (currentDeviceType == CookerDevice.DeviceType.HOME) {
                    CookerState cookerState = wifiCookerManager.getCurrentCookerState();
                    if (cookerState != null && cookerState.isCooking()) {
                        wifiCookerManager.stopCooking();
                        Button startCookingButton = (Button) mRootView.findViewById(R.id.recipeDetailStartCookingButton);
                        startCookingButton.setText(translation.getStartCooking());
                        return;
                    }
                }
                Bundle data = new Bundle();
                data.putParcelable("recipe_itm", mRecipe);
                Bundle bundle = new Bundle();
                // The recipe is nested under "bundle_following_fragment_data", with the cooking
                // instructions as the follow-up target. The instructions button opens them directly.
                bundle.putInt("bundle_following_fragment", FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION);
                bundle.putBundle("bundle_following_fragment_data", data);
                showFragment(FragmentContainerActivity.FRAGMENT_SELECT_PRODUCTS, true, bundle, false, true);
                break;
            case R.id.recipeDetailViewInstructionsButton:
                data = new Bundle();
                data.putParcelable("recipe_itm", mRecipe);
                // Uses the same "recipe_itm" key as the nested data in the start-cooking path.
                showFragment(FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION, true, data, false, true);
                break;
        }
    }

    /**
     * Wraps content in a minimal page with zero body padding; null or empty content gives a body
     * of one space. Example: "<ul><li>Egg</li></ul>" becomes ...<body
     * style="padding:0px;"><ul><li>Egg</li></ul></body></html>. The content is inserted verbatim
     * as HTML.
     */
    public static String makeHtml(String content) {
        final String text;
        if (TextUtils.isEmpty(content)) {
            text = "<!DOCTYPE html><html><body style=\"padding:0px;\">$content$</body></html>".replace("$content$", " ");
        } else {
            text = "<!DOCTYPE html><html><body style=\"padding:0px;\">$content$</body></html>".replace("$content$", content);
        }
        return text;
    }

    @Override
    public void onEvent(int eventId, Bundle data) {
        // Events that arrive after the fragment has left its activity are dropped before any UI or
        // network work.
        if (isAdded() == false) {
            return;
        }

        switch (eventId) {
            // like_off means the control is off, so pressing it saves (true); like_on removes
            // (false).
            case R.id.like_off:
                likeRecipe(true);
                break;
            case R.id.like_on:
                likeRecipe(false);
                break;

            default:
                break;
        }
    }

    @Override
    protected boolean isWifiCookerServiceAware() {
        return currentDeviceType == CookerDevice.DeviceType.HOME;
    }

    @Override
    protected void onWifiCookerServiceBound() {
        if (currentDeviceType == CookerDevice.DeviceType.HOME) {
            CookerState cookerState = wifiCookerManager.getCurrentCookerState();
            if (cookerState != null && cookerState.isCooking()) {
                Button startCookingButton = (Button) mRootView.findViewById(R.id.recipeDetailStartCookingButton);
                startCookingButton.setText(translation.getStopCooking());
            } else {
                Button startCookingButton = (Button) mRootView.findViewById(R.id.recipeDetailStartCookingButton);
                startCookingButton.setText(translation.getStartCooking());
            }
        }
    }

    /**
     * Both overrides only call super; installing a WebViewClient at all makes links load inside
     * the WebView rather than in an external browser.
     */
    public class myWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

    }

    /**
     * Does nothing when no user is logged in. Otherwise fetches the user's saved recipes on the
     * thread pool and, on the main thread, rescans them for mRecipe before reporting to the host.
     */
    public void get_saved_recipes() {

        final AccountManager am = AccountManager.INSTANCE;
        if (am.isUserLoggedIn()) {
            final int user_id = am.getLoggedUser().getUserId();
            showProgress(true);
            final AsyncTask<Void, Void, ApiResponse<List<SavedRecipe>>> task = new AsyncTask<Void, Void, ApiResponse<List<SavedRecipe>>>() {

                @Override
                protected ApiResponse<List<SavedRecipe>> doInBackground(Void... params) {
                    return SousVideApplication.getInstance().getApi().getSavedRecipes(user_id);
                }

                @Override
                protected void onPostExecute(ApiResponse<List<SavedRecipe>> apiResponse) {
                    showProgress(false);
                    if (apiResponse.isSuccess()) {
                        Logger.logInfo("---");
                        List<SavedRecipe> response = apiResponse.getResponse();

                        // Cleared before the scan so a recipe removed on the server shows as not
                        // liked.
                        mIsLiked = false;
                        mRecipeGuid = null;

                        if (response != null && response.size() > 0) {

                            for (SavedRecipe recipe : response) {
                                Logger.logInfo("saved recipe #" + recipe.recipe_id);

                                // Match ignores case: recipe id "ab12" matches recipe_id "AB12",
                                // and mRecipeGuid takes that entry's id; with several matches the
                                // last one wins.
                                if (mRecipe.id.equalsIgnoreCase(recipe.recipe_id)) {
                                    mIsLiked = true;
                                    mRecipeGuid = recipe.id;
                                }
                            }
                        }
                        Logger.logInfo("---");
                    }
                    // Runs on failure as well, then reporting the like state held before the call.
                    Bundle extra = new Bundle();
                    extra.putBoolean("logged", am.isUserLoggedIn());
                    extra.putBoolean("isOn", mIsLiked);
                    onRestoreFragment(FragmentContainerActivity.FRAGMENT_DETAIL_RECIPE, extra);
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * like true saves mRecipe with type "recipe" and its id as a string; false removes the entry
     * named by mRecipeGuid. A success reloads the saved list, which updates mIsLiked and the host;
     * a failure only hides the progress. Nothing happens when logged out.
     */
    public void likeRecipe(final boolean like) {

        final AccountManager am = AccountManager.INSTANCE;
        if (am.isUserLoggedIn()) {
            final int user_id = am.getLoggedUser().getUserId();
            showProgress(true);
            final AsyncTask<Void, Void, ApiResponse<Void>> task = new AsyncTask<Void, Void, ApiResponse<Void>>() {

                @Override
                protected ApiResponse<Void> doInBackground(Void... params) {

                    ApiResponse<Void> resp;
                    SousVideApi api = SousVideApplication.getInstance().getApi();

                    if (like) {
                        Logger.logInfo("Like recipe #" + mRecipe.id);
                        resp = api.saveRecipe("recipe", mRecipe, user_id, String.valueOf(mRecipe.id));
                    } else {
                        Logger.logInfo("Remove like recipe #" + mRecipeGuid);
                        resp = api.removeSavedRecipe(mRecipeGuid, user_id);
                    }

                    return resp;
                }

                @Override
                protected void onPostExecute(ApiResponse<Void> apiResponse) {
                    showProgress(false);
                    if (apiResponse.isSuccess()) {
                        Logger.logInfo("OK");
                        get_saved_recipes();
                    }
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @DrawableRes
    @Override
    public int getBackgroundDrawable() {
        // Background used for this screen, the same drawable as the recipe list.
        return R.drawable.bg_image_4;
    }

}
