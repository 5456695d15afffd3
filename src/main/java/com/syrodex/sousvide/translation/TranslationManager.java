/*
 * Keeps the app's current language and the codes of downloaded languages across restarts. The code
 * list and the chosen code live in shared preferences, and each language lives in its own JSON
 * file in private storage. init must run first: it reads the list and the chosen code, which
 * defaults to the system language, then loads that file. If a load fails, a chain picks a stored
 * language matching the system locale, then the "en" file, then a built-in English with an empty
 * Translation. The in-memory refresh in setLanguages and every load pass the JSON through
 * preprocessJson, so translation values hold plain text.
 */
package com.syrodex.sousvide.translation;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.syrodex.sousvide.Logger;
import com.syrodex.sousvide.SousVideApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationManager {

    /**
     * One shared instance; its two fields are the only in-memory state.
     */
    public static TranslationManager INSTANCE = new TranslationManager();

    private static final String TAG = TranslationManager.class.getSimpleName();

    private static final String SHARED_PREFS_CURRENT_LANGUAGE_CODE = "__current_language_code";

    /**
     * Kept in the order codes first arrive, and saved as one comma-joined string.
     */
    private List<String> availableLanguageCodes = new ArrayList<>();
    /**
     * Null until init runs; after init or changeLanguage the fallback chain always leaves it set.
     */
    private Language currentLanguage;

    public void init() {
        availableLanguageCodes = loadStoredLanguageCodes();
        String storedLanguageCode = PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext())
                .getString(SHARED_PREFS_CURRENT_LANGUAGE_CODE, getSystemLanguageCode());
        Log.i(TAG, "Stored language code: " + storedLanguageCode);
        currentLanguage = loadLanguage(storedLanguageCode, Language.class);
        if (currentLanguage == null) {
            setSystemLanguage();
        }
    }

    public String getCurrentLanguageCode() {
        // Before init this reports the system language code instead.
        return currentLanguage != null ? currentLanguage.getCode() : getSystemLanguageCode();
    }

    public Translation getTranslation() {
        // Requires init to have run, because currentLanguage is null before that.
        return currentLanguage.getTranslation();
    }

    public List<LanguageInfo> getLanguagesInfo() {
        List<LanguageInfo> languages = new ArrayList<>();
        for (String code : availableLanguageCodes) {
            // Each file is parsed as LanguageInfo, so Gson skips "language_values". A code whose
            // file can't be loaded adds a null entry.
            LanguageInfo language = loadLanguage(code, LanguageInfo.class);
            languages.add(language);
        }
        return languages;
    }

    public void changeLanguage(LanguageInfo language) {
        currentLanguage = loadLanguage(language.getCode(), Language.class);
        // The requested code is saved even when its file fails to load, so the next init tries it
        // again and falls back again.
        PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext()).edit()
                .putString(SHARED_PREFS_CURRENT_LANGUAGE_CODE, language.getCode()).apply();
        if (currentLanguage == null) {
            setSystemLanguage();
        }
    }

    public void setLanguages(List<Language> languages) {
        for (Language language : languages) {
            if (!availableLanguageCodes.contains(language.getCode())) {
                availableLanguageCodes.add(language.getCode());
            }
            // When the current language arrives, it is replaced in memory so the new strings apply
            // without a reload, with HTML turned into text as a load from file does. This reads
            // currentLanguage, so init must have run.
            if (language.getCode().equals(currentLanguage.getCode())) {
                Gson gson = SousVideApplication.getInstance().getApi().getGson();
                currentLanguage = gson.fromJson(preprocessJson(gson.toJson(language)), Language.class);
            }
            // Every received language rewrites its file, new or not. The file holds the raw JSON,
            // and HTML is converted only on load.
            storeLanguage(language);
        }
        // The code list is saved once, after all languages are handled.
        storeLanguageCodes(availableLanguageCodes);
    }

    //region Internal

    public String getSystemLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public void setSystemLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Compares only language parts: with system "de" and current "de" nothing changes.
        // Otherwise the first stored code whose language is "de" is loaded, and English is used if
        // none matches.
        if (currentLanguage == null
                || !language.equals(new Locale(currentLanguage.getCode()).getLanguage())) {
            boolean found = false;
            for (String code : availableLanguageCodes) {
                if (language.equals(new Locale(code).getLanguage())) {
                    setLanguage(code);
                    found = true;
                    break;
                }
            }
            if (!found) {
                setDefaultLanguage();
            }
        }
    }

    private void setLanguage(String languageCode) {
        Language language = loadLanguage(languageCode, Language.class);
        if (language != null) {
            currentLanguage = language;
        } else {
            // A listed code whose file is gone falls through to English.
            setDefaultLanguage();
        }
    }

    private void setDefaultLanguage() {
        Language language = loadLanguage("en", Language.class);
        if (language != null) {
            currentLanguage = language;
        } else {
            setFallbackLanguage();
        }
    }

    private void setFallbackLanguage() {
        // Needs no file, so currentLanguage is never left null after a fallback.
        currentLanguage = new Language(new Translation(), "en", "English");
    }

    /**
     * Returns null when the file is missing, reading fails or its JSON cannot be parsed.
     */
    private <T extends LanguageInfo> T loadLanguage(String languageCode, Class<T> klazz) {
        // klazz decides how much is parsed: Language includes the translation, while LanguageInfo
        // only gets code and name.
        Log.i(TAG, "Trying to load " + languageCode + " language");

        FileInputStream fis = null;
        try {
            fis = SousVideApplication.getAppContext().openFileInput(getLanguageFileName(languageCode));
            String jsonStr = readFile(fis);
            // readFile returns null on a read error, which is treated like a missing file.
            if (jsonStr == null) {
                return null;
            }
            jsonStr = preprocessJson(jsonStr);
            return SousVideApplication.getInstance().getApi().getGson().fromJson(jsonStr, klazz);
        } catch (FileNotFoundException | JsonParseException e) {
            Log.e(TAG, "Cannot load " + languageCode + " language");
        } finally {
            // The finally block also closes the stream on the early null return and on successful
            // parsing.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Turns HTML in each non-empty translation value into plain text before Gson sees it, e.g.
     * "Fish &amp; Chips" becomes "Fish & Chips". Unparseable JSON is returned unchanged.
     */
    private String preprocessJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("language_values")) {
                JSONObject innerJsonObject = jsonObject.getJSONObject("language_values");
                Iterator<String> keys = innerJsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = innerJsonObject.getString(key);
                    // Empty values are left as they are.
                    if (!TextUtils.isEmpty(value)) {
                        innerJsonObject.put(key, Html.fromHtml(value).toString());
                    }
                }
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            Logger.logError("preprocessJson", e);
            // The original text is returned so Gson still gets a try; if Gson throws
            // JsonParseException, loadLanguage catches it and returns null.
            return jsonStr;
        }
    }

    private void storeLanguage(Language language) {
        String json = SousVideApplication.getInstance().getApi().getGson().toJson(language);
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier file of the same code instead of appending to it.
            fos = SousVideApplication.getAppContext().openFileOutput(getLanguageFileName(language.getCode()), Context.MODE_PRIVATE);
            // Android's default charset is UTF-8, matching the decoding in readFile.
            fos.write(json.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "Cannot store " + language.getCode() + " language");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private List<String> loadStoredLanguageCodes() {
        List<String> availableLanguageCodes = new ArrayList<>();
        String codesStr = PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext())
                .getString("__lang_codes_available", null);
        if (codesStr != null) {
            String[] codes = codesStr.split(",");
            for (String code : codes) {
                availableLanguageCodes.add(code);
            }
        }
        return availableLanguageCodes;
    }

    private void storeLanguageCodes(List<String> codes) {
        PreferenceManager.getDefaultSharedPreferences(SousVideApplication.getAppContext()).edit()
                .putString("__lang_codes_available", TextUtils.join(",", codes)).apply();
    }

    private String readFile(FileInputStream fis) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        try {
            // Reads in 1 KB chunks until the stream reports -1 at its end.
            while ((read = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot open a photo", e);
            return null;
        }
    }

    private String getLanguageFileName(String languageCode) {
        // For example "de" maps to "_lang_de.json"; storeLanguage and loadLanguage both use this
        // name.
        return "_lang_" + languageCode + ".json";
    }

    //endregion

}
