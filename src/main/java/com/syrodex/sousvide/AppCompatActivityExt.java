/*
 * Base activity that loads the current translation in onCreate and offers helpers for the progress
 * overlay, text views and the shared database.
 */
package com.syrodex.sousvide;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syrodex.sousvide.translation.Translation;
import com.syrodex.sousvide.translation.TranslationManager;

import uk.co.syravex.uitoolkit.db.DatabaseManager;

/**
 * Base of the app's stand-alone activities. The progress helpers use the layout's R.id.progress
 * overlay and its R.id.progress_text.
 */
public class AppCompatActivityExt extends AppCompatActivity {

    /**
     * Null until onCreate runs, so showProgress(true) and any text setup in subclasses must come
     * after super.onCreate.
     */
    protected Translation translation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        translation = TranslationManager.INSTANCE.getTranslation();
    }

    /**
     * The process-wide connection, the same one FragmentExt3.getDb returns.
     */
    public SQLiteDatabase getDb() {
        return DatabaseManager.getInstance().openDatabase(getClass().getSimpleName());
    }

    public void showProgress(boolean show) {
        if (show) {
            showProgress(translation.getLoading());
        } else {
            // Hiding leaves the previous text in place; the next show replaces it.
            setVisibility(R.id.progress, false);
        }
    }

    public void showProgress(String text) {
        setTextView(R.id.progress_text, text);
        setVisibility(R.id.progress, true);
    }

    public void setTextView(int id, String text) {
        // Views absent from the current layout are skipped silently, so screens without the
        // overlay can still call showProgress.
        TextView view = findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    public void setVisibility(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            // GONE rather than INVISIBLE, so the hidden overlay takes no space.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
