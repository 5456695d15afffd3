package uk.co.syravex.uitoolkit;

import android.support.v4.app.Fragment;

/**
 * Base fragment of the toolkit.
 */
public class FragmentExt extends Fragment {
}
