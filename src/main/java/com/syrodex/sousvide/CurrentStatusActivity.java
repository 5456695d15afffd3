/*
 * Shows the cooking status screen as a stand-alone activity: it inflates a layout with a container
 * and puts one status fragment in it, with no arguments. Progress requests from the fragment are
 * shown through the base activity, and going back closes the activity. The navigation, status,
 * restore, pause and listener requests are accepted and dropped.
 */
package com.syrodex.sousvide;

import android.os.Bundle;

import com.syrodex.sousvide.models.ShareElements;

/**
 * Hosts CurrentStatusFragment outside MainActivity, opened from the cooking notification. It
 * shows no other screen, so navigation requests are ignored.
 */
public class CurrentStatusActivity extends AppCompatActivityExt implements OnShowFragment
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_status);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            // The fragment gets null arguments, so it starts with no bundle; R.id.container must
            // exist in activity_current_status.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CurrentStatusFragment.newInstance(null)).commit();
        }
    }

    @Override
    public void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment)
    {
    }

    @Override
    public void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment, ShareElements shareElements)
    {
    }

    @Override
    public void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment, boolean withBackStack)
    {
    }

    @Override
    public void onShowProgress(String message)
    {
        showProgress(message);
    }

    @Override
    public void onShowProgress(boolean isShow)
    {
        showProgress(isShow);
    }

    @Override
    public void onShowStatus(int status)
    {
    }

    @Override
    public void onShowProgress(int resourceId)
    {
        // The resource id is resolved to its text first, then shown the same way as the String
        // overload.
        showProgress(getString(resourceId));
    }

    @Override
    public void onGoBack()
    {
        // Going back closes this activity rather than popping a fragment, since it holds only the
        // one screen.
        finish();
    }

    @Override
    public void onRestoreFragment(int fragmentId, Bundle args)
    {
    }

    @Override
    public void onPauseFragment(int fragmentId)
    {
    }

    @Override
    public void setFragmentEventListener(OnFragmentEvent listener)
    {
    }
}
