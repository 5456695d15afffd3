/*
 * Holds the interface texts of one language as Gson reads them from a JSON object: each private
 * String field is bound by @SerializedName to the key of the same spelling, and each getter
 * returns its field unchanged. With no declared constructor or setters, Gson builds the object
 * through the implicit no-arg constructor, so the three field initializers run first; keys present
 * in the JSON then overwrite their fields and absent keys leave them as they were. Gson's
 * reflective reading skips keys the class does not declare, and nothing here checks that any
 * particular text arrived.
 */
package com.syrodex.sousvide.translation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The texts of one language, from the server's "language_values". The key of each text is its
 * getter's name without "get", starting in lower case. A text the server does not send is null, but
 * for the first start's error dialog, which shows before any language is loaded.
 */
public class Translation {

    @Expose @SerializedName("aboutChoice") private String aboutChoice;
    @Expose @SerializedName("aboutSousvide") private String aboutSousvide;
    @Expose @SerializedName("aboutSupport") private String aboutSupport;
    @Expose @SerializedName("acceptTermsHeader") private String acceptTermsHeader;
    @Expose @SerializedName("alert") private String alert;
    @Expose @SerializedName("appFeedback") private String appFeedback;
    @Expose @SerializedName("basicInfo") private String basicInfo;
    @Expose @SerializedName("browse") private String browse;
    @Expose @SerializedName("buy") private String buy;
    @Expose @SerializedName("calculator") private String calculator;
    @Expose @SerializedName("cancel") private String cancel;
    @Expose @SerializedName("category") private String category;
    @Expose @SerializedName("celcius") private String celcius;
    @Expose @SerializedName("changeImage") private String changeImage;
    @Expose @SerializedName("changeLanguage") private String changeLanguage;
    @Expose @SerializedName("chefTips") private String chefTips;
    @Expose @SerializedName("chefsTipsCreate") private String chefsTipsCreate;
    @Expose @SerializedName("chooseImageFrom") private String chooseImageFrom;
    @Expose @SerializedName("chooseNewProfilePic") private String chooseNewProfilePic;
    @Expose @SerializedName("close") private String close;
    @Expose @SerializedName("confirm") private String confirm;
    /**
     * confirm and confirmPassword, like every key here, are matched whole and case for case, so a
     * JSON "confirm" fills only the first. If one key occurs twice in the object, Gson sets the
     * field at each occurrence, leaving the last value.
     */
    @Expose @SerializedName("confirmPassword") private String confirmPassword;
    @Expose @SerializedName("connect") private String connect;
    @Expose @SerializedName("connectYourDevice") private String connectYourDevice;
    @Expose @SerializedName("connected") private String connected;
    @Expose @SerializedName("connectingInstructionsIvide") private String connectingInstructionsIvide;
    @Expose @SerializedName("connectingToDevice") private String connectingToDevice;
    @Expose @SerializedName("cookingHistory") private String cookingHistory;
    @Expose @SerializedName("cookingInstructions") private String cookingInstructions;
    @Expose @SerializedName("cookingTemp") private String cookingTemp;
    @Expose @SerializedName("cookingTime") private String cookingTime;
    @Expose @SerializedName("createAccount") private String createAccount;
    @Expose @SerializedName("createAnAccount") private String createAnAccount;
    @Expose @SerializedName("difficultyLevel") private String difficultyLevel;
    @Expose @SerializedName("disconnectIvide") private String disconnectIvide;
    @Expose @SerializedName("done") private String done;
    @Expose @SerializedName("easy") private String easy;
    @Expose @SerializedName("emailAddress") private String emailAddress;
    @Expose @SerializedName("enterIngredients") private String enterIngredients;
    @Expose @SerializedName("enterMethod") private String enterMethod;
    @Expose @SerializedName("enterNameRecipe") private String enterNameRecipe;
    @Expose @SerializedName("enterWifiPassword") private String enterWifiPassword;
    /**
     * One of just three fields with an initializer. Because Gson runs the no-arg constructor, an
     * object without "error" keeps "Error", while {"error": "Fehler"} makes it "Fehler". A key
     * sent as JSON null still sets the field to null, since Gson writes null into non-primitive
     * fields.
     */
    @Expose @SerializedName("error") private String error = "Error";
    @Expose @SerializedName("farenheit") private String farenheit;
    @Expose @SerializedName("fillAllFields") private String fillAllFields;
    @Expose @SerializedName("fillOutIngredientsMethod") private String fillOutIngredientsMethod;
    @Expose @SerializedName("firstTimeOpenError") private String firstTimeOpenError = "The latest data could not be downloaded. Please check your internet connection and try again.";
    @Expose @SerializedName("forum") private String forum;
    @Expose @SerializedName("fullName") private String fullName;
    @Expose @SerializedName("go") private String go;
    @Expose @SerializedName("gotADevice") private String gotADevice;
    @Expose @SerializedName("hard") private String hard;
    @Expose @SerializedName("help") private String help;
    @Expose @SerializedName("hintsList") private String hintsList;
    @Expose @SerializedName("hintsTips") private String hintsTips;
    @Expose @SerializedName("hr") private String hr;
    @Expose @SerializedName("hrsShort") private String hrsShort;
    @Expose @SerializedName("iHaveRead") private String iHaveRead;
    @Expose @SerializedName("ivideNotResponding") private String ivideNotResponding;
    @Expose @SerializedName("letsGetCooking") private String letsGetCooking;
    @Expose @SerializedName("library") private String library;
    @Expose @SerializedName("loading") private String loading;
    @Expose @SerializedName("loginRegister") private String loginRegister;
    @Expose @SerializedName("loginWith") private String loginWith;
    @Expose @SerializedName("logout") private String logout;
    @Expose @SerializedName("manual") private String manual;
    @Expose @SerializedName("medium") private String medium;
    @Expose @SerializedName("methodIngredient") private String methodIngredient;
    @Expose @SerializedName("min") private String min;
    @Expose @SerializedName("minsShort") private String minsShort;
    @Expose @SerializedName("more") private String more;
    @Expose @SerializedName("mustAcceptTerms") private String mustAcceptTerms;
    @Expose @SerializedName("myAccount") private String myAccount;
    @Expose @SerializedName("myWifiChanged") private String myWifiChanged;
    @Expose @SerializedName("needAccount") private String needAccount;
    @Expose @SerializedName("networkName") private String networkName;
    @Expose @SerializedName("next") private String next;
    @Expose @SerializedName("noDeviceConnected") private String noDeviceConnected;
    @Expose @SerializedName("noWifiDetected") private String noWifiDetected;
    @Expose @SerializedName("notCurrentlyLoggedIn") private String notCurrentlyLoggedIn;
    @Expose @SerializedName("notGotADevice") private String notGotADevice;
    @Expose @SerializedName("ok") private String ok;
    @Expose @SerializedName("password") private String password;
    @Expose @SerializedName("passwordChange") private String passwordChange;
    @Expose @SerializedName("passwordsDontMatch") private String passwordsDontMatch;
    @Expose @SerializedName("personalDetails") private String personalDetails;
    @Expose @SerializedName("pleaseEnterTempTime") private String pleaseEnterTempTime;
    @Expose @SerializedName("pleaseSelect") private String pleaseSelect;
    @Expose @SerializedName("pleaseSelectProduct") private String pleaseSelectProduct;
    @Expose @SerializedName("prep") private String prep;
    @Expose @SerializedName("privacyPolicy") private String privacyPolicy;
    @Expose @SerializedName("problemConnecting") private String problemConnecting;
    @Expose @SerializedName("profileImage") private String profileImage;
    @Expose @SerializedName("profileImageUploaded") private String profileImageUploaded;
    @Expose @SerializedName("recipes") private String recipes;
    @Expose @SerializedName("registerNow") private String registerNow;
    @Expose @SerializedName("registeredSuccess") private String registeredSuccess;
    @Expose @SerializedName("registering") private String registering;
    @Expose @SerializedName("removing") private String removing;
    @Expose @SerializedName("retrievingLatestData") private String retrievingLatestData;
    /**
     * Third and last defaulted field, with the same rules as error: an absent key keeps "Retry"
     * and a present one replaces it.
     */
    @Expose @SerializedName("retry") private String retry = "Retry";
    @Expose @SerializedName("routerHelp") private String routerHelp;
    @Expose @SerializedName("routerHelpDescription") private String routerHelpDescription;
    @Expose @SerializedName("save") private String save;
    @Expose @SerializedName("savedRecipes") private String savedRecipes;
    @Expose @SerializedName("search") private String search;
    @Expose @SerializedName("selectCategory") private String selectCategory;
    @Expose @SerializedName("selectCookingStyle") private String selectCookingStyle;
    @Expose @SerializedName("selectDifficulty") private String selectDifficulty;
    @Expose @SerializedName("serves") private String serves;
    @Expose @SerializedName("setTemp") private String setTemp;
    @Expose @SerializedName("setTime") private String setTime;
    @Expose @SerializedName("settings") private String settings;
    @Expose @SerializedName("skip") private String skip;
    @Expose @SerializedName("skipExplanation") private String skipExplanation;
    @Expose @SerializedName("startCooking") private String startCooking;
    @Expose @SerializedName("step1ConnectWifi") private String step1ConnectWifi;
    @Expose @SerializedName("step2ConnectDevice") private String step2ConnectDevice;
    @Expose @SerializedName("stopCooking") private String stopCooking;
    @Expose @SerializedName("success") private String success;
    @Expose @SerializedName("support") private String support;
    @Expose @SerializedName("takeALook") private String takeALook;
    @Expose @SerializedName("takePhoto") private String takePhoto;
    @Expose @SerializedName("temperatureUnits") private String temperatureUnits;
    @Expose @SerializedName("terms") private String terms;
    @Expose @SerializedName("termsConfirmedSuccess") private String termsConfirmedSuccess;
    @Expose @SerializedName("termsOfUse") private String termsOfUse;
    @Expose @SerializedName("timeTemp") private String timeTemp;
    @Expose @SerializedName("unknownError") private String unknownError;
    @Expose @SerializedName("update") private String update;
    @Expose @SerializedName("updateAvailableText") private String updateAvailableText;
    @Expose @SerializedName("uploadImageRecipe") private String uploadImageRecipe;
    @Expose @SerializedName("userManual") private String userManual;
    @Expose @SerializedName("username") private String username;
    @Expose @SerializedName("viewInstructions") private String viewInstructions;
    @Expose @SerializedName("viewPrivacy") private String viewPrivacy;
    @Expose @SerializedName("viewRecipes") private String viewRecipes;
    @Expose @SerializedName("viewTerms") private String viewTerms;
    @Expose @SerializedName("warning") private String warning;
    @Expose @SerializedName("waterPreheating") private String waterPreheating;
    @Expose @SerializedName("whatLikeCook") private String whatLikeCook;
    @Expose @SerializedName("wifiConnectionSuccess") private String wifiConnectionSuccess;
    @Expose @SerializedName("wifiConnectionUnsuccessful5g") private String wifiConnectionUnsuccessful5g;
    @Expose @SerializedName("wifiConnectionUnsuccessfulHints") private String wifiConnectionUnsuccessfulHints;
    @Expose @SerializedName("wifiLightOff") private String wifiLightOff;
    /**
     * Last field in key order. A new text goes at its key's sorted place, as a private String with
     * both annotations, and needs a getter at the matching place below.
     */
    @Expose @SerializedName("yourDetails") private String yourDetails;

    /**
     * Every getter returns its field as Gson left it, with no trimming, formatting or fallback to
     * another language or to a similar key. For any text other than error, firstTimeOpenError and
     * retry, a key missing from the server's object therefore yields null here, and callers must
     * allow for that.
     */
    public String getAboutChoice() {
        return aboutChoice;
    }

    public String getAboutSousvide() {
        return aboutSousvide;
    }

    public String getAboutSupport() {
        return aboutSupport;
    }

    public String getAcceptTermsHeader() {
        return acceptTermsHeader;
    }

    /**
     * alert, error and warning are three separate keys; only error has a default, so getAlert and
     * getWarning return null when their keys are absent.
     */
    public String getAlert() {
        return alert;
    }

    public String getAppFeedback() {
        return appFeedback;
    }

    public String getBasicInfo() {
        return basicInfo;
    }

    public String getBrowse() {
        return browse;
    }

    public String getBuy() {
        return buy;
    }

    public String getCalculator() {
        return calculator;
    }

    public String getCancel() {
        return cancel;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Gson matches the key "celcius" letter for letter, so a JSON key spelled any other way is
     * ignored and this returns null. The same exact match decides "farenheit", read by
     * getFarenheit.
     */
    public String getCelcius() {
        return celcius;
    }

    public String getChangeImage() {
        return changeImage;
    }

    public String getChangeLanguage() {
        return changeLanguage;
    }

    public String getChefTips() {
        return chefTips;
    }

    public String getChefsTipsCreate() {
        return chefsTipsCreate;
    }

    public String getChooseImageFrom() {
        return chooseImageFrom;
    }

    public String getChooseNewProfilePic() {
        return chooseNewProfilePic;
    }

    public String getClose() {
        return close;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getConfirmPassword() {
        return confirmPassword;
    }

    public String getConnect() {
        return connect;
    }

    public String getConnectYourDevice() {
        return connectYourDevice;
    }

    /**
     * Returns a label String, as getSuccess and getError do; nothing in this class tracks whether
     * anything is connected or has succeeded.
     */
    public String getConnected() {
        return connected;
    }

    public String getConnectingInstructionsIvide() {
        return connectingInstructionsIvide;
    }

    public String getConnectingToDevice() {
        return connectingToDevice;
    }

    public String getCookingHistory() {
        return cookingHistory;
    }

    public String getCookingInstructions() {
        return cookingInstructions;
    }

    public String getCookingTemp() {
        return cookingTemp;
    }

    public String getCookingTime() {
        return cookingTime;
    }

    /**
     * createAccount and createAnAccount are read as two keys, so a server object holding only one
     * leaves the other getter returning null.
     */
    public String getCreateAccount() {
        return createAccount;
    }

    public String getCreateAnAccount() {
        return createAnAccount;
    }

    public String getDifficultyLevel() {
        return difficultyLevel;
    }

    public String getDisconnectIvide() {
        return disconnectIvide;
    }

    public String getDone() {
        return done;
    }

    /**
     * easy, medium and hard are label texts only; this class maps none of them to any value.
     */
    public String getEasy() {
        return easy;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getEnterIngredients() {
        return enterIngredients;
    }

    public String getEnterMethod() {
        return enterMethod;
    }

    public String getEnterNameRecipe() {
        return enterNameRecipe;
    }

    public String getEnterWifiPassword() {
        return enterWifiPassword;
    }

    /**
     * Returns "Error" for an object whose JSON lacked the key, the server's text when the key is
     * present, and null only when the key came as JSON null.
     */
    public String getError() {
        return error;
    }

    public String getFarenheit() {
        return farenheit;
    }

    public String getFillAllFields() {
        return fillAllFields;
    }

    public String getFillOutIngredientsMethod() {
        return fillOutIngredientsMethod;
    }

    /**
     * A Translation made with new and never filled from JSON returns the English default here.
     * After parsing, a language that omits this key still returns English, while one that sends it
     * returns its own text.
     */
    public String getFirstTimeOpenError() {
        return firstTimeOpenError;
    }

    public String getForum() {
        return forum;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGo() {
        return go;
    }

    public String getGotADevice() {
        return gotADevice;
    }

    public String getHard() {
        return hard;
    }

    public String getHelp() {
        return help;
    }

    public String getHintsList() {
        return hintsList;
    }

    public String getHintsTips() {
        return hintsTips;
    }

    /**
     * getHr and getHrsShort, like getMin and getMinsShort, return separate texts. Either may be
     * null while the other is set, and this class never substitutes one for the other.
     */
    public String getHr() {
        return hr;
    }

    public String getHrsShort() {
        return hrsShort;
    }

    /**
     * The getter capitalises both leading letters, but the key lowers only the first, giving
     * "iHaveRead". A JSON "IHaveRead" would not match, because Gson compares keys
     * case-sensitively.
     */
    public String getIHaveRead() {
        return iHaveRead;
    }

    public String getIvideNotResponding() {
        return ivideNotResponding;
    }

    public String getLetsGetCooking() {
        return letsGetCooking;
    }

    public String getLibrary() {
        return library;
    }

    public String getLoading() {
        return loading;
    }

    public String getLoginRegister() {
        return loginRegister;
    }

    public String getLoginWith() {
        return loginWith;
    }

    public String getLogout() {
        return logout;
    }

    /**
     * manual and userManual are independent keys, and neither getter falls back to the other.
     */
    public String getManual() {
        return manual;
    }

    public String getMedium() {
        return medium;
    }

    public String getMethodIngredient() {
        return methodIngredient;
    }

    public String getMin() {
        return min;
    }

    public String getMinsShort() {
        return minsShort;
    }

    public String getMore() {
        return more;
    }

    public String getMustAcceptTerms() {
        return mustAcceptTerms;
    }

    public String getMyAccount() {
        return myAccount;
    }

    public String getMyWifiChanged() {
        return myWifiChanged;
    }

    public String getNeedAccount() {
        return needAccount;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNext() {
        return next;
    }

    public String getNoDeviceConnected() {
        return noDeviceConnected;
    }

    public String getNoWifiDetected() {
        return noWifiDetected;
    }

    public String getNotCurrentlyLoggedIn() {
        return notCurrentlyLoggedIn;
    }

    public String getNotGotADevice() {
        return notGotADevice;
    }

    public String getOk() {
        return ok;
    }

    /**
     * password, passwordChange and passwordsDontMatch share a prefix, yet each is matched as a
     * whole key, so a JSON "password" fills only this one.
     */
    public String getPassword() {
        return password;
    }

    public String getPasswordChange() {
        return passwordChange;
    }

    public String getPasswordsDontMatch() {
        return passwordsDontMatch;
    }

    public String getPersonalDetails() {
        return personalDetails;
    }

    public String getPleaseEnterTempTime() {
        return pleaseEnterTempTime;
    }

    public String getPleaseSelect() {
        return pleaseSelect;
    }

    public String getPleaseSelectProduct() {
        return pleaseSelectProduct;
    }

    public String getPrep() {
        return prep;
    }

    /**
     * privacyPolicy and viewPrivacy are distinct keys, so a language that sends only one returns
     * null from the other getter.
     */
    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getProblemConnecting() {
        return problemConnecting;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getProfileImageUploaded() {
        return profileImageUploaded;
    }

    public String getRecipes() {
        return recipes;
    }

    public String getRegisterNow() {
        return registerNow;
    }

    public String getRegisteredSuccess() {
        return registeredSuccess;
    }

    public String getRegistering() {
        return registering;
    }

    public String getRemoving() {
        return removing;
    }

    public String getRetrievingLatestData() {
        return retrievingLatestData;
    }

    /**
     * Returns "Retry" unless the JSON carried the key; error describes the null case.
     */
    public String getRetry() {
        return retry;
    }

    public String getRouterHelp() {
        return routerHelp;
    }

    public String getRouterHelpDescription() {
        return routerHelpDescription;
    }

    public String getSave() {
        return save;
    }

    public String getSavedRecipes() {
        return savedRecipes;
    }

    public String getSearch() {
        return search;
    }

    public String getSelectCategory() {
        return selectCategory;
    }

    public String getSelectCookingStyle() {
        return selectCookingStyle;
    }

    public String getSelectDifficulty() {
        return selectDifficulty;
    }

    /**
     * A number sent for a key is read as its text, so {"serves": 4} makes this return "4". An
     * object or array sent for any key makes Gson fail the whole parse instead of skipping that
     * one text.
     */
    public String getServes() {
        return serves;
    }

    /**
     * Gson tells setTime from settings only by the case of the fourth letter, so the two keys
     * never fill each other's field.
     */
    public String getSetTemp() {
        return setTemp;
    }

    public String getSetTime() {
        return setTime;
    }

    public String getSettings() {
        return settings;
    }

    public String getSkip() {
        return skip;
    }

    public String getSkipExplanation() {
        return skipExplanation;
    }

    public String getStartCooking() {
        return startCooking;
    }

    public String getStep1ConnectWifi() {
        return step1ConnectWifi;
    }

    public String getStep2ConnectDevice() {
        return step2ConnectDevice;
    }

    public String getStopCooking() {
        return stopCooking;
    }

    public String getSuccess() {
        return success;
    }

    public String getSupport() {
        return support;
    }

    public String getTakeALook() {
        return takeALook;
    }

    public String getTakePhoto() {
        return takePhoto;
    }

    public String getTemperatureUnits() {
        return temperatureUnits;
    }

    /**
     * terms, termsConfirmedSuccess, termsOfUse and viewTerms are four separate keys, and this
     * getter returns only "terms".
     */
    public String getTerms() {
        return terms;
    }

    public String getTermsConfirmedSuccess() {
        return termsConfirmedSuccess;
    }

    public String getTermsOfUse() {
        return termsOfUse;
    }

    public String getTimeTemp() {
        return timeTemp;
    }

    /**
     * Unlike getError, this has no default: a missing "unknownError" key returns null, not
     * "Error".
     */
    public String getUnknownError() {
        return unknownError;
    }

    public String getUpdate() {
        return update;
    }

    public String getUpdateAvailableText() {
        return updateAvailableText;
    }

    public String getUploadImageRecipe() {
        return uploadImageRecipe;
    }

    public String getUserManual() {
        return userManual;
    }

    public String getUsername() {
        return username;
    }

    public String getViewInstructions() {
        return viewInstructions;
    }

    public String getViewPrivacy() {
        return viewPrivacy;
    }

    public String getViewRecipes() {
        return viewRecipes;
    }

    public String getViewTerms() {
        return viewTerms;
    }

    public String getWarning() {
        return warning;
    }

    public String getWaterPreheating() {
        return waterPreheating;
    }

    public String getWhatLikeCook() {
        return whatLikeCook;
    }

    public String getWifiConnectionSuccess() {
        return wifiConnectionSuccess;
    }

    /**
     * Under the class's getter-to-key rule this maps to "wifiConnectionUnsuccessful5g": drop
     * "get", lower the W, and keep the digit and the final lower-case g as written.
     */
    public String getWifiConnectionUnsuccessful5g() {
        return wifiConnectionUnsuccessful5g;
    }

    public String getWifiConnectionUnsuccessfulHints() {
        return wifiConnectionUnsuccessfulHints;
    }

    public String getWifiLightOff() {
        return wifiLightOff;
    }

    /**
     * Last getter. Adding a text takes both a field and a getter; a field without a getter is
     * still filled by Gson but cannot be read through this class's methods.
     */
    public String getYourDetails() {
        return yourDetails;
    }
}
