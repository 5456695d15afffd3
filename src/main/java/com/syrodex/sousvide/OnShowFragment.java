/*
 * Contract for a host that shows fragments by integer id, with options for animation, arguments,
 * root fragment, back stack and shared elements. It also shows progress as text, a flag or a
 * string resource, and shows a status. Beyond that, it goes back, takes restore and pause reports
 * for a fragment id, and accepts an OnFragmentEvent listener.
 */
package com.syrodex.sousvide;

import android.os.Bundle;
import android.support.annotation.StringRes;

import com.syrodex.sousvide.models.ShareElements;

public interface OnShowFragment {
    void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment);
    void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment, ShareElements shareElements);
    void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment, boolean withBackStack);
    void onShowProgress(String msg);
    void onShowProgress(boolean show);
    void onShowStatus(int status);
    void onShowProgress(@StringRes int msg);
    void onGoBack();
    void onRestoreFragment(int fragmentId, Bundle params);
    void onPauseFragment(int fragmentId);
    void setFragmentEventListener(OnFragmentEvent listener);
}
