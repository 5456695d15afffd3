package uk.co.syravex.uitoolkit;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Base activity of the toolkit, with helpers that act on a view of the content by id. Ids not in
 * the layout are ignored.
 */
public class FragmentActivityExt<T> extends FragmentActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Hidden views are GONE, so they take no room in the layout.
     */
    public void setVisibility(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setTextViewColor(int id, int color) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setTextColor(color);
        }
    }
}
