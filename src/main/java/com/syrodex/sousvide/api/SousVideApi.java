/*
 * Wraps the app's backend HTTP API behind typed calls. Most public methods fill a map of string
 * parameters and hand it to a new ApiCallHelper. The helper POSTs the map as one JSON object to
 * the base URL plus an endpoint name, then sets the success flag from the HTTP code and the
 * reply's status field. The calling method then reads a key such as "data" from the raw reply JSON
 * and fills in the typed payload, clearing the flag if that parsing fails. An IOException during a
 * call is logged and returned as an unsuccessful response instead of being thrown. The instance ID
 * and Gson built in the constructor are shared by all calls, and each request blocks the caller's
 * thread until the reply arrives.
 */
package com.syrodex.sousvide.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.syrodex.sousvide.R;
import com.syrodex.sousvide.SousVideApplication;
import com.syrodex.sousvide.account.User;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooking.history.CookingHistoryItem;
import com.syrodex.sousvide.models.ForumPost;
import com.syrodex.sousvide.models.RecipeCategoryItem;
import com.syrodex.sousvide.models.RecipeItem;
import com.syrodex.sousvide.models.SavedRecipe;
import com.syrodex.sousvide.models.WpsCalculatorCategoryItem;
import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.more.GeneralSettings;
import com.syrodex.sousvide.translation.LanguageServerData;
import com.syrodex.sousvide.translation.TranslationManager;
import com.syrodex.sousvide.twitter.OnTwitterApiResponseListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;

/**
 * Instances keep no per-call state in their fields, which are set once in the constructor. Each
 * request gets its own ApiCallHelper, so one object can serve many calls in turn.
 */
public class SousVideApi {
    private static final String TAG = SousVideApi.class.getSimpleName();

    private final static String MEDIA_TYPE_JSON = "application/json; charset=utf-8";

    /**
     * Application context taken from SousVideApplication, used here to read the URL resource and
     * the instance ID.
     */
    private Context mContext;
    /**
     * Base URL from the api_url string resource. Endpoint names are appended to it with no
     * separator, so the resource itself must end with whatever separator the server paths need.
     */
    private String apiUrlString = null;
    /**
     * Read once at construction and sent as device_token with every login request.
     */
    private String instanceId = null;
    /**
     * Configured once and reused to decode cooking history and translations, to encode the recipe
     * sent with saveCookingHistoryItem, and by callers through getGson.
     */
    private Gson gson = null;

    /**
     * Reads the application context statically, so SousVideApplication must have stored it before
     * the first instance is created. InstanceID.getId() runs here once, not once per login.
     */
    public SousVideApi() {
        mContext = SousVideApplication.getAppContext();

        apiUrlString = mContext.getString(R.string.api_url);
        instanceId = InstanceID.getInstance(mContext).getId();
        // With excludeFieldsWithoutExposeAnnotation, only @Expose fields are read or written.
        // Boolean values go through BooleanTypeAdapter, and lenient mode lets Gson accept JSON
        // that is not strictly well-formed.
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Boolean.class, new BooleanTypeAdapter())
                .setLenient()
                .create();
    }


    public Gson getGson() {
        return gson;
    }

    /**
     * Email login sends the plain password as the secret, under the key password.
     */
    public ApiResponse<User> loginEmail(@NonNull String email, @NonNull String pass) {
        return loginInternal(email, pass, LoginType.EMAIL);
    }

    /**
     * Sends the token's numeric user ID, converted to a string, under twitter_id. The access token
     * itself is not sent.
     */
    public ApiResponse<User> loginTwitter(@NonNull String email, @NonNull AccessToken accessToken) {
        return loginInternal(email, String.valueOf(accessToken.getUserId()), LoginType.TWITTER);
    }

    /**
     * Sends the token's user ID string under facebook_id. As with the other social login, the
     * reply's data is read as an array.
     */
    public ApiResponse<User> loginFacebook(@NonNull String email, @NonNull com.facebook.AccessToken token) {
        return loginInternal(email, token.getUserId(), LoginType.FACEBOOK);
    }

    /**
     * On success, the server's success_message becomes the payload. If that key is missing, the
     * call still counts as successful but carries no payload.
     */
    public ApiResponse<String> changePassword(@NonNull String oldPassword, @NonNull String newPassword, @NonNull int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<String> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("change_password", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<String> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<String> callResponse = apiCallHelper.getApiResponse();

        // has() guards the read, so a missing message leaves the success flag as it was. Only a
        // failed read of a present key clears it.
        if (callResponse.isSuccess() && apiCallHelper.getResponseJson().has("success_message")) {
            try {
                callResponse.setResponse(apiCallHelper.getResponseJson().getString("success_message"));
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse response message", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }

    /**
     * Handles the reply the same way as changePassword: the optional success_message becomes the
     * payload.
     */
    public ApiResponse<String> forgottenPassword(@NonNull String email) {
        Map<String, String> params = new HashMap<>();
        params.put("email_address", email);

        ApiCallHelper<String> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("forgotten_password", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<String> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<String> callResponse = apiCallHelper.getApiResponse();

        if (callResponse.isSuccess() && apiCallHelper.getResponseJson().has("success_message")) {
            try {
                callResponse.setResponse(apiCallHelper.getResponseJson().getString("success_message"));
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse response message", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }

    /**
     * Unlike changePassword, success_message is required here. A successful status without it
     * throws JSONException, and the catch below turns the response into a failure.
     */
    public ApiResponse<String> register(@NonNull String fullName, @NonNull String emailAddress, @NonNull String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email_address", emailAddress);
        params.put("full_name", fullName);
        params.put("password", password);

        ApiCallHelper<String> apiCallHelper = new ApiCallHelper<>();
        try {
            apiCallHelper.processCall("register", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<String> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<String> apiResponse = apiCallHelper.getApiResponse();
        if (apiResponse.isSuccess()) {
            try {
                JSONObject responseJson = apiCallHelper.getResponseJson();
                apiResponse.setResponse(responseJson.getString("success_message"));
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse user ID", e);
                apiResponse.setSuccess(false);
            }
        }

        return apiResponse;
    }

    public void getTwitterUserEmail(@NonNull AccessToken accessToken, @NonNull OnTwitterApiResponseListener listener) {
        listener.onEmailReceived("test.user@mail.example");
    }

    /**
     * Sends the image as a data URI string inside the JSON body. Base64.DEFAULT wraps the encoded
     * text with line breaks, which JSON escapes as \n. Encoding grows the data by about a third,
     * for example 3 bytes become 4 characters. The prefix always declares JPEG, whatever the bytes
     * are.
     */
    public ApiResponse<Void> addUserImage(int userId, byte[] imageBytes) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        params.put("image", "data:image/jpeg;base64," + new String(Base64.encode(imageBytes, Base64.DEFAULT)));

        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("add_user_image", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * The payload is the user parsed from the reply's data object. A null result from
     * User.parseFromJson, or a JSON or date parse error, turns a successful status into a failure.
     */
    public ApiResponse<User> getUserDetails(int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<User> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("user_details", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<User> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<User> callResponse = apiCallHelper.getApiResponse();
        if (callResponse.isSuccess()) {
            try {
                User user = User.parseFromJson(apiCallHelper.getResponseJson().getJSONObject("data"));

                if (user != null) {
                    callResponse.setResponse(user);
                } else {
                    callResponse.setSuccess(false);
                }
            } catch (JSONException | ParseException e) {
                Log.d(TAG, "Cannot parse user JSON data", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }

    /**
     * last_update is always sent as an empty string, and language is the current translation code.
     */
    public ApiResponse<List<RecipeCategoryItem>> getRecipeCategories() {
        Map<String, String> params = new HashMap<>();
        params.put("last_update", "");
        params.put("language", TranslationManager.INSTANCE.getCurrentLanguageCode());

        ApiCallHelper<List<RecipeCategoryItem>> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("recipe_categories", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<List<RecipeCategoryItem>> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<List<RecipeCategoryItem>> callResponse = apiCallHelper.getApiResponse();
        // The empty list is set before the success check. A server-side failure therefore still
        // returns an empty list; only the IOException path above returns a response with no list
        // set.
        callResponse.setResponse(new ArrayList<RecipeCategoryItem>());

        if (callResponse.isSuccess()) {
            try {
                JSONArray recipeCategoryArray = apiCallHelper.getResponseJson().getJSONArray("data");
                int itemCount = recipeCategoryArray.length();

                // A JSONException part way through keeps the items already added but marks the
                // call failed. For example, if element 2 of 5 is not an object, items 0 and 1
                // remain in the returned list.
                for (int i = 0; i < itemCount; i++) {
                    JSONObject categoryObject = recipeCategoryArray.getJSONObject(i);

                    RecipeCategoryItem recipeCategoryItem = new RecipeCategoryItem();
                    recipeCategoryItem.Parse(categoryObject);
                    callResponse.getResponse().add(recipeCategoryItem);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse recipe categories", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }

    /**
     * Follows the same request and parsing pattern as getRecipeCategories, but uses the recipes
     * endpoint and produces RecipeItem objects.
     */
    public ApiResponse<List<RecipeItem>> getRecipes() {
        Map<String, String> params = new HashMap<>();
        params.put("last_update", "");
        params.put("language", TranslationManager.INSTANCE.getCurrentLanguageCode());

        ApiCallHelper<List<RecipeItem>> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("recipes", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<List<RecipeItem>> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<List<RecipeItem>> callResponse = apiCallHelper.getApiResponse();
        // Set before the success check, so callers get an empty list rather than no list when the
        // server reports failure.
        callResponse.setResponse(new ArrayList<RecipeItem>());

        if (callResponse.isSuccess()) {
            try {
                JSONArray recipeArray = apiCallHelper.getResponseJson().getJSONArray("data");
                int itemCount = recipeArray.length();

                for (int i = 0; i < itemCount; i++) {
                    JSONObject recipeObject = recipeArray.getJSONObject(i);

                    RecipeItem recipeItem = new RecipeItem();
                    recipeItem.Parse(recipeObject);
                    callResponse.getResponse().add(recipeItem);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse recipes", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }

    /**
     * Requests the structure endpoint and parses each element of data into a
     * WpsCalculatorCategoryValueItem, with the same empty-list and partial-failure behaviour as
     * getRecipeCategories.
     */
    public ApiResponse<List<WpsCalculatorCategoryValueItem>> getCalculatorStructure() {
        Map<String, String> params = new HashMap<>();
        params.put("last_update", "");
        params.put("language", TranslationManager.INSTANCE.getCurrentLanguageCode());

        ApiCallHelper<List<WpsCalculatorCategoryValueItem>> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("structure", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<List<WpsCalculatorCategoryValueItem>> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<List<WpsCalculatorCategoryValueItem>> callResponse = apiCallHelper.getApiResponse();
        callResponse.setResponse(new ArrayList<WpsCalculatorCategoryValueItem>());

        if (callResponse.isSuccess()) {
            try {
                JSONArray categoryStructureArray = apiCallHelper.getResponseJson().getJSONArray("data");
                int itemCount = categoryStructureArray.length();

                for (int i = 0; i < itemCount; i++) {
                    JSONObject categoryObject = categoryStructureArray.getJSONObject(i);

                    WpsCalculatorCategoryValueItem calculatorCategoryValueItem = new WpsCalculatorCategoryValueItem();
                    calculatorCategoryValueItem.Parse(categoryObject);
                    callResponse.getResponse().add(calculatorCategoryValueItem);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse calculator structure", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }

    /**
     * Requests the categories endpoint and parses each element of data into a
     * WpsCalculatorCategoryItem, in the order the server sent them.
     */
    public ApiResponse<List<WpsCalculatorCategoryItem>> getCalculatorCategories() {
        Map<String, String> params = new HashMap<>();
        params.put("last_update", "");
        params.put("language", TranslationManager.INSTANCE.getCurrentLanguageCode());

        ApiCallHelper<List<WpsCalculatorCategoryItem>> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("categories", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<List<WpsCalculatorCategoryItem>> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<List<WpsCalculatorCategoryItem>> callResponse = apiCallHelper.getApiResponse();
        callResponse.setResponse(new ArrayList<WpsCalculatorCategoryItem>());

        if (callResponse.isSuccess()) {
            try {
                JSONArray calculatorCategoryArray = apiCallHelper.getResponseJson().getJSONArray("data");
                int itemCount = calculatorCategoryArray.length();

                for (int i = 0; i < itemCount; i++) {
                    JSONObject categoryObject = calculatorCategoryArray.getJSONObject(i);

                    WpsCalculatorCategoryItem calculatorCategoryItem = new WpsCalculatorCategoryItem();
                    calculatorCategoryItem.Parse(categoryObject);
                    callResponse.getResponse().add(calculatorCategoryItem);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse calculator categories", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }

    /**
     * Unlike the recipe and calculator lists, no language code is sent, only an empty last_update.
     */
    public ApiResponse<List<ForumPost>> getForumPosts() {
        Map<String, String> params = new HashMap<>();
        params.put("last_update", "");

        ApiCallHelper<List<ForumPost>> apiCallHelper = new ApiCallHelper<>();
        try {
            apiCallHelper.processCall("forum_posts", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<List<ForumPost>> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<List<ForumPost>> callResponse = apiCallHelper.getApiResponse();
        callResponse.setResponse(new ArrayList<ForumPost>());
        if (callResponse.isSuccess()) {
            try {
                JSONArray forumPostItemArray = apiCallHelper.getResponseJson().getJSONArray("data");
                int itemCount = forumPostItemArray.length();

                for (int i = 0; i < itemCount; i++) {
                    // The catch below accepts any exception. Whatever the ForumPost constructor
                    // throws therefore ends as success false with a partial list, and never
                    // reaches the caller.
                    JSONObject postObject = forumPostItemArray.getJSONObject(i);
                    ForumPost forumItem = new ForumPost(postObject);
                    callResponse.getResponse().add(forumItem);
                }
            } catch (Exception e) {
                Log.d(TAG, "Cannot parse user JSON data", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }

    /**
     * On success, the payload is the post_id string from the reply. getApiResponse returns the
     * same object that was filled in above, so the returned value carries that id.
     */
    public ApiResponse<String> addForumPost(@NonNull String title, @NonNull String content,
                                            @NonNull String iconType, @NonNull int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("post_content", content);
        params.put("icon_type", iconType);
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<String> apiCallHelper = new ApiCallHelper<>();
        try {
            apiCallHelper.processCall("add_forum_post", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<String> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<String> response = apiCallHelper.getApiResponse();
        if (response.isSuccess()) {
            try {
                String postId = apiCallHelper.getResponseJson().getString("post_id");
                response.setResponse(postId);
            } catch (JSONException e) {
                Log.e(TAG, "Error when parsing data", e);
                response.setSuccess(false);
            }
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Has no payload. The result carries only the status, HTTP code and any error_message the
     * helper recorded.
     */
    public ApiResponse<Void> addForumPostComment(String postId, String postComment, int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("post_id", postId);
        params.put("post_comment", postComment);
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();
        try {
            apiCallHelper.processCall("add_forum_post_comment", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Sends the post and user ids to share_forum_post. The result has no payload beyond the
     * helper's status.
     */
    public ApiResponse<Void> shareForumPost(String postId, int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("post_id", postId);
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("share_forum_post", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Sends the post and user ids to like_forum_post. The result has no payload beyond the
     * helper's status.
     */
    public ApiResponse<Void> likeForumPost(String postId, int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("post_id", postId);
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("like_forum_post", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Maps RecipeItem fields onto the server's names: title to name, instructions to method, tips
     * to chefs_tips, temp to temperature, and category_id to category. difficulty_level must be
     * non-null, since getText() is called on it.
     */
    public ApiResponse<String> addRecipe(int userId, @NonNull RecipeItem recipe) {
        Map<String, String> params = new HashMap<>();
        params.put("name", recipe.title);
        params.put("prep_time", recipe.prep_time);
        params.put("difficulty_level", recipe.difficulty_level.getText());
        params.put("serves", recipe.serves);
        params.put("ingredients", recipe.ingredients);
        params.put("method", recipe.instructions);
        params.put("chefs_tips", recipe.tips);
        params.put("cooking_time", recipe.cooking_time);
        // Converted to text, so 90 is sent as "90". Other fields that are null are dropped later,
        // because org.json removes a key when given a null value.
        params.put("cooking_time_mins", String.valueOf(recipe.cooking_time_mins));
        params.put("temperature", recipe.temp);
        params.put("user_id", String.valueOf(userId));
        params.put("category", recipe.category_id);

        ApiCallHelper<String> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("add_recipe", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<String> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<String> apiResponse = apiCallHelper.getApiResponse();

        if (apiResponse.isSuccess()) {
            try {
                // recipe_id is required in a successful reply. If it is absent, the JSONException
                // turns the response into a failure.
                String recipeId = apiCallHelper.getResponseJson().getString("recipe_id");
                apiResponse.setResponse(recipeId);
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse resposne JSON data", e);
                apiResponse.setSuccess(false);
            }
        }

        return apiResponse;
    }

    /**
     * Encodes the image the same way as addUserImage and sends it under the given recipe_id. The
     * result has no payload.
     */
    public ApiResponse<Void> addRecipeImage(int userId, @NonNull String recipeId, @NonNull byte[] imageData) {
        Map<String, String> params = new HashMap<>();
        params.put("recipe_id", recipeId);
        params.put("user_id", String.valueOf(userId));
        params.put("image", "data:image/jpeg;base64," + new String(Base64.encode(imageData, Base64.DEFAULT)));

        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("add_recipe_image", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Unlike the recipe lists, this parses data whether or not the status was successful. A
     * failure reply that still carries data can therefore yield items alongside success false.
     */
    public ApiResponse<List<SavedRecipe>> getSavedRecipes(int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        params.put("language", TranslationManager.INSTANCE.getCurrentLanguageCode());

        ApiCallHelper<List<SavedRecipe>> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("saved_recipes", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<List<SavedRecipe>> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<List<SavedRecipe>> apiResponse = apiCallHelper.getApiResponse();
        apiResponse.setResponse(new ArrayList<SavedRecipe>());

        JSONObject recipeContainer = apiCallHelper.getResponseJson();
        try {
            // optJSONArray returns null instead of throwing, so a missing or non-array data key,
            // or no reply JSON at all, leaves the list empty.
            JSONArray recipeArray = recipeContainer != null ? recipeContainer.optJSONArray("data") : null;
            if (recipeArray != null) {
                int itemCount = recipeArray.length();

                for (int i = 0; i < itemCount; i++) {
                    JSONObject recipeObject = recipeArray.getJSONObject(i);
                    SavedRecipe savedRecipe = new SavedRecipe();
                    savedRecipe.Parse(recipeObject);
                    apiResponse.getResponse().add(savedRecipe);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse saved recipes", e);
            // On a parse error, the partly filled response is dropped and a bare failure is
            // returned without the HTTP code or error message.
            return new ApiResponse<>(false);
        }

        return apiResponse;
    }

    /**
     * Sends a few top-level fields plus a JSON object serialized to a string under data, so the
     * body holds JSON nested as escaped text. recipe_id carries savedRecipeId, while recipe.id
     * goes only inside data.
     */
    public ApiResponse<Void> saveRecipe(@NonNull String apiSaveId, @NonNull RecipeItem recipe,
                                        int userId, String savedRecipeId) {
        Map<String, String> params = new HashMap<>();
        JSONObject dataJson = null;

        try {
            dataJson = new JSONObject();
            dataJson.put("id", recipe.id);
            dataJson.put("recipe_image", recipe.recipe_image);
            dataJson.put("serves", recipe.serves);
            dataJson.put("temperature", recipe.temp);
            dataJson.put("category_id", recipe.category_id);
            // Double quotes in the three free-text fields become single quotes, for example 2"
            // becomes 2'. tips, ingredients and instructions must be non-null, or replace throws a
            // NullPointerException that is not caught here.
            dataJson.put("chefs_tips", recipe.tips.replace("\"", "'"));
            dataJson.put("cooking_time", recipe.cooking_time);
            dataJson.put("created_at",recipe.getCreatedAtString());
            dataJson.put("prep_time", recipe.prep_time);
            dataJson.put("ingredients", recipe.ingredients.replace("\"", "'"));
            dataJson.put("cooking_time_mins", recipe.cooking_time_mins);
            dataJson.put("name", recipe.title);
            dataJson.put("method", recipe.instructions.replace("\"", "'"));
            dataJson.put("difficulty_level", recipe.difficulty_level.getText());

            params.put("user_id", String.valueOf(userId));
            params.put("name", recipe.title);
            params.put("recipe_id", savedRecipeId);
            params.put("overview", "");
            // A fresh random UUID on each call, so two saves of the same recipe send different
            // save_recipe_id values.
            params.put("save_recipe_id", UUID.randomUUID().toString());
            params.put("data", dataJson.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Cannot create recipe JSON data", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("save_recipe", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Sends one recipe_id and user_id to the remove_saved_recipes endpoint. The result has no
     * payload.
     */
    public ApiResponse<Void> removeSavedRecipe(@NonNull String recipeId, int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("recipe_id", recipeId);
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("remove_saved_recipes", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Uses the same lenient parsing as getSavedRecipes: data is read even on a failed status, and
     * a missing array gives an empty list.
     */
    public ApiResponse<List<CookerDevice>> getAvailableCookerDevices() {
        Map<String, String> params = new HashMap<>();
        params.put("last_update", "");

        ApiCallHelper<List<CookerDevice>> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("available_devices", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<List<CookerDevice>> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<List<CookerDevice>> apiResponse = apiCallHelper.getApiResponse();
        apiResponse.setResponse(new ArrayList<CookerDevice>());

        JSONObject responseJson = apiCallHelper.getResponseJson();
        try {
            JSONArray deviceArray = responseJson != null ? responseJson.optJSONArray("data") : null;
            if (deviceArray != null) {
                int itemCount = deviceArray.length();

                for (int i = 0; i < itemCount; i++) {
                    JSONObject deviceObject = deviceArray.getJSONObject(i);
                    // CookerDevice.parse builds each device. A JSONException from any element
                    // discards all of them and returns a bare failure.
                    CookerDevice cookerDevice = CookerDevice.parse(deviceObject);
                    apiResponse.getResponse().add(cookerDevice);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse saved recipes", e);
            return new ApiResponse<>(false);
        }

        return apiResponse;
    }

    /**
     * Posts only user_id to confirm_app_release. The result has no payload.
     */
    public ApiResponse<Void> acceptTerms(int userId, ApiCallFinishedListener<Void> callFinishedListener) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("confirm_app_release", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<Void> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Sends the same request as acceptTerms. Only the declared payload type differs, and no
     * payload is set.
     */
    public ApiResponse<String> acceptTermsConditions(int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));

        ApiCallHelper<String> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("confirm_app_release", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<String> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * An empty map becomes the body {} in processCall. A failed status returns the helper's
     * response unchanged, with its code and message.
     */
    public ApiResponse<GeneralSettings> getGeneralSettings() {
        ApiCallHelper<GeneralSettings> apiCallHelper = new ApiCallHelper<>();

        try {
            apiCallHelper.processCall("general_settings", new HashMap<String, String>());
        } catch (IOException e) {
            Log.e(TAG, "Cannot get general settings");
            return new ApiResponse<>(false);
        }

        ApiResponse<GeneralSettings> apiResponse = apiCallHelper.getApiResponse();
        if (!apiResponse.isSuccess()) {
            return apiResponse;
        }
        GeneralSettings response = new GeneralSettings();
        apiResponse.setResponse(response);

        try {
            // support_url is required; if it is missing, getString throws and a bare failure
            // replaces the response. app_version is read with optString, which gives an empty
            // string when the key is absent.
            response.setSupportUrl(apiCallHelper.getResponseJson().getJSONObject("data").getString("support_url"));
            response.setLatestAndroidAppVersion(apiCallHelper.getResponseJson().getJSONObject("data").optString("app_version"));
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse general settings", e);
            return new ApiResponse<>(false);
        }

        return apiResponse;
    }

    /**
     * The payload is the list decoded with Gson from the reply's history key, not from data.
     */
    public ApiResponse<List<CookingHistoryItem>> getCookingHistory(int userId) {
        ApiCallHelper<List<CookingHistoryItem>> apiCallHelper = new ApiCallHelper<>();
        Map<String, String> params = new HashMap<>();

        params.put("user_id", String.valueOf(userId));

        try {
            apiCallHelper.processCall("get_history", params);
        } catch (IOException e) {
            Log.e(TAG, "Cannot get cooking history", e);
            return new ApiResponse<>(false);
        }

        ApiResponse<List<CookingHistoryItem>> apiResponse = apiCallHelper.getApiResponse();

        if (apiResponse.isSuccess()) {
            try {
                // Uses the field directly, which holds the same object that getResponseJson()
                // returns.
                JSONArray historyItemsArray = apiCallHelper.responseJson.getJSONArray("history");
                // Gson decodes only the @Expose fields of each item. Only JSONException is caught
                // below, so an unchecked Gson parse error reaches the caller.
                apiResponse.setResponse(gson.fromJson(historyItemsArray.toString(), new TypeToken<List<CookingHistoryItem>>(){}.getType()));
                int itemIndex = 0;

                // Recipe payloads are decoded in a second pass. itemIndex moves through the raw
                // array in step with the Gson list, so item k is paired with history[k]. For
                // example, with types [other, RECIPE], only history[1].data is decoded into a
                // RecipeItem.
                for (CookingHistoryItem item : apiResponse.getResponse()) {
                    if (item.getType() == CookingHistoryItem.Type.RECIPE) {
                        item.setRecipe(gson.fromJson(historyItemsArray.getJSONObject(itemIndex).getString("data"), new TypeToken<RecipeItem>(){}.getType()));
                    }

                    itemIndex++;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse cooking history", e);
                apiResponse.setSuccess(false);
            }
        }

        return apiResponse;
    }

    /**
     * recipeId, name and recipe are optional, and their keys are left out when null. type must be
     * non-null because getCode() is called on it.
     */
    public ApiResponse<Void> saveCookingHistoryItem(int cookingTemp, int cookingTime, Integer recipeId,
                                                    CookingHistoryItem.Type type, String name,
                                                    int userId, RecipeItem recipe) {
        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();
        Map<String, String> params = new HashMap<>();

        params.put("user_id", String.valueOf(userId));
        // cookingTemp is divided by 10 as a float, so 635 is sent as "63.5" and 600 as "60.0".
        // cookingTime goes as an integer string.
        params.put("cooking_temp", String.valueOf(cookingTemp / 10f));
        params.put("cooking_time", String.valueOf(cookingTime));

        if (recipeId != null) {
            params.put("recipe_id", String.valueOf(recipeId));
        }

        params.put("type", String.valueOf(type.getCode()));

        if (name != null) {
            params.put("name", name);
        }

        if (recipe != null) {
            // Serialized with the shared Gson, so only @Expose fields go into data. This is the
            // same shape getCookingHistory decodes back for RECIPE items.
            params.put("data", gson.toJson(recipe));
        }

        try {
            apiCallHelper.processCall("save_history", params);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save cooking history", e);
            return new ApiResponse<>(false);
        }

        return apiCallHelper.getApiResponse();
    }

    /**
     * Identifies the entry by its long id under the key id, together with the owning user_id.
     */
    public ApiResponse<Void> removeCookingHistoryItem(int userId, long cookingHistoryItemId) {
        ApiCallHelper<Void> apiCallHelper = new ApiCallHelper<>();
        Map<String, String> params = new HashMap<>();

        params.put("user_id", String.valueOf(userId));
        params.put("id", String.valueOf(cookingHistoryItemId));

        try {
            apiCallHelper.processCall("remove_history", params);
        } catch (IOException e) {
            Log.e(TAG, "Cannot remove cooking history", e);
            return new ApiResponse<>(false);
        }

        return apiCallHelper.getApiResponse();
    }

    public ApiResponse<LanguageServerData> getLanguages() {
        ApiCallHelper<LanguageServerData> apiCallHelper = new ApiCallHelper<>();
        // The pattern uses hyphens between the time fields and formats in the device's default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext());

        // The stored last update is read but not used; all translations are always requested
        Date lastUpdate = new Date(defaultSharedPreferences.getLong("__lang_last_update", 0));

        // Because the epoch instant is formatted in the local zone, the text sent depends on the
        // device. In UTC it is 1970-01-01 00-00-00; at UTC+2 it is 1970-01-01 02-00-00.
        lastUpdate = new Date(0);

        Map<String, String> params = new HashMap<>();
        params.put("last_update", sdf.format(lastUpdate));

        try {
            apiCallHelper.processCall("get_translations", params);
        } catch (IOException e) {
            Log.e(TAG, "Cannot get translations", e);
            return new ApiResponse<>(false);
        }

        ApiResponse<LanguageServerData> apiResponse = apiCallHelper.getApiResponse();

        if (apiResponse.isSuccess()) {
            try {
                // The whole reply, not a data key, is decoded into LanguageServerData with the
                // shared Gson.
                apiResponse.setResponse(gson.fromJson(apiCallHelper.responseJson.toString(), new TypeToken<LanguageServerData>(){}.getType()));
                // Stores the server's last-update time in milliseconds. If getLastUpdate() returns
                // null, the NullPointerException is caught below like any parse error.
                defaultSharedPreferences.edit().putLong("__lang_last_update", apiResponse.getResponse().getLastUpdate().getTime()).apply();
            } catch (Exception e) {
                Log.e(TAG, "Cannot parse translations", e);
                // Returns a newly built response instead of the server's one, so the HTTP code and
                // error message are not passed on.
                return new ApiResponse<>();
            }
        }

        return apiResponse;
    }

    /**
     * Builds the shared login request. The key that carries the secret depends on loginType, and
     * every login also sends email_address, the instance ID as device_token, and device_type
     * android.
     */
    private ApiResponse<User> loginInternal(@NonNull String loginField, @NonNull String loginData, @NonNull LoginType loginType) {
        Map<String, String> params = new HashMap<>();

        switch (loginType) {
            case EMAIL:
                params.put("password", loginData);
                break;

            case TWITTER:
                params.put("twitter_id", loginData);
                break;

            case FACEBOOK:
                params.put("facebook_id", loginData);
                break;

            // All three LoginType values have cases above, so this throw is not reached with the
            // current enum.
            default:
                throw new IllegalArgumentException("Unsupported login type: " + loginType.name());
        }

        params.put("email_address", loginField);
        params.put("device_token", instanceId);
        params.put("device_type", "android");

        ApiCallHelper<User> apiCallHelper = new ApiCallHelper<>();
        try {
            apiCallHelper.processCall("login", params);
        } catch (IOException e) {
            Log.e(TAG, "Error during API call", e);
            ApiResponse<User> failureResponse = new ApiResponse<>();
            failureResponse.setSuccess(false);

            return failureResponse;
        }

        ApiResponse<User> callResponse = apiCallHelper.getApiResponse();
        if (callResponse.isSuccess()) {
            try {
                User user;

                // Social logins read data as an array and take its first element, while email
                // login reads data as an object. An empty array makes getJSONObject(0) throw,
                // which ends as failure.
                switch (loginType) {
                    case TWITTER:
                    case FACEBOOK:
                        user = User.parseFromJson(apiCallHelper.getResponseJson().getJSONArray("data").getJSONObject(0));
                        break;

                    default:
                        user = User.parseFromJson(apiCallHelper.getResponseJson().getJSONObject("data"));
                        break;
                }

                if (user != null) {
                    callResponse.setResponse(user);
                } else {
                    callResponse.setSuccess(false);
                }
            } catch (JSONException | ParseException e) {
                Log.d(TAG, "Cannot parse user JSON data", e);
                callResponse.setSuccess(false);
            }
        }

        return callResponse;
    }


    /**
     * Holds the state of one request. processCall fills response and responseJson, which
     * getApiResponse and getResponseJson read afterwards, so both stay null until processCall has
     * run. As an inner class, it uses the outer apiUrlString and TAG.
     */
    private class ApiCallHelper<T> {
        protected ApiResponse<T> response = null;
        protected JSONObject responseJson = null;

        /**
         * Blocks until the reply has been read. A null map sends an empty body. A JSON build error
         * becomes an IllegalArgumentException, which the public methods do not catch.
         */
        public void processCall(String methodName, Map<String, String> postParams)
                throws IOException {
            String params = "";

            if (postParams != null) {
                try {
                    JSONObject rootObject = new JSONObject();

                    // Each value goes in as a string, so a map of user_id to 7 becomes
                    // {"user_id":"7"}. A null value removes its key, so that key never appears in
                    // the body.
                    for (Map.Entry<String, String> item : postParams.entrySet()) {
                        rootObject.put(item.getKey(), item.getValue());
                    }

                    params = rootObject.toString();
                } catch (JSONException e) {
                    Log.e(TAG, "Cannot create request body", e);
                    throw new IllegalArgumentException("Invalid JSON POST parameters");
                }
            }

            // A new client is built for each call, with a 90-second connect timeout and a
            // 60-second read timeout. A timeout reaches the public method as an IOException.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(90, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // The endpoint name is appended directly to the base URL. Every call is a POST with a
            // JSON body.
            Request request = new Request.Builder()
                    .url(apiUrlString + methodName)
                    .post(RequestBody.create(MediaType.parse(MEDIA_TYPE_JSON), params))
                    .build();

            // execute() is synchronous, and Android does not allow network calls like this on the
            // main thread.
            Response apiResponse = client.newCall(request)
                    .execute();

            processResponse(apiResponse);
        }

        /**
         * Creates a fresh ApiResponse carrying the HTTP code, then dispatches on it. Only code 200
         * goes to success parsing; any other code, such as 201 or 500, goes to
         * processErrorResponse.
         */
        protected ApiResponse<T> processResponse(Response apiResponse) {
            int responseCode = apiResponse.code();

            response = new ApiResponse<>();
            response.setHttpResponseCode(responseCode);

            // body().string() reads the whole body. Any exception while reading or parsing marks
            // the response failed instead of propagating.
            try {
                if (responseCode == 200) {
                    processSuccessResponse(apiResponse.body().string());
                } else {
                    processErrorResponse(responseCode, apiResponse.body().string());
                }
            } catch (Exception e) {
                response.setSuccess(false);
            }

            return response;
        }

        /**
         * A 200 reply counts as success only when status equals 1. For example, status 0 is a
         * failure that must carry error_message. A non-JSON body, a missing status, or a failure
         * without error_message all end as success false with a null payload.
         */
        protected void processSuccessResponse(String responseData) {
            try {
                responseJson = new JSONObject(responseData);
                boolean success = responseJson.getInt("status") == 1;

                response.setSuccess(success);

                if (!success) {
                    response.setErrorMessage(responseJson.getString("error_message"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Cannot parse response JSON", e);
                response.setSuccess(false);
                response.setResponse(null);
            }
        }

        /**
         * Replaces response with a failed one holding the same code. The body is parsed only for
         * an optional error_message. If the body is not JSON, responseJson stays null and no
         * message is set.
         */
        protected void processErrorResponse(int responseCode, String responseData) {
            Log.w(TAG, "Request call not successful");
            ApiResponse<T> errorResponse = new ApiResponse<>();
            errorResponse.setHttpResponseCode(responseCode);
            errorResponse.setSuccess(false);
            response = errorResponse;

            try {
                responseJson = new JSONObject(responseData);

                if (responseJson.has("error_message")) {
                    errorResponse.setErrorMessage(responseJson.getString("error_message"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Corrupted JSON data", e);
            }
        }

        public ApiResponse<T> getApiResponse() {
            return response;
        }

        public JSONObject getResponseJson() {
            return responseJson;
        }
    }

    /**
     * Selects which parameter carries the secret in loginInternal, and whether the reply's data is
     * read as an object or as an array.
     */
    private enum LoginType {
        EMAIL,
        TWITTER,
        FACEBOOK
    }

    /**
     * Registered for the boxed Boolean type and decodes from the string form of the JSON value.
     * Only "1" and "true" give true: 1, "1", true and "true" are true, while "0", "yes" and "True"
     * are false because equals is case-sensitive.
     */
    private class BooleanTypeAdapter implements JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(final JsonElement jsonElement, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            String value = jsonElement.getAsString();

            return value != null && (value.equals("1") || value.equals("true"));
        }
    }
}
