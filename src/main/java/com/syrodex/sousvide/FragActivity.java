/*
 * Hosts a single ManualHomeFragment in R.id.container, started with a temperature and a time of 20
 * each. Every OnShowFragment callback here has an empty body, so navigation, progress, status,
 * back and restore requests from fragments have no effect in this activity.
 */
package com.syrodex.sousvide;

import android.os.Bundle;

import com.syrodex.sousvide.models.ShareElements;

public class FragActivity extends SocialActivity implements OnShowFragment
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frag);
        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // a new one is added only on first creation.
        if (savedInstanceState == null)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("temperature", 20);
            bundle.putInt("time", 20);

            ManualHomeFragment fragment = ManualHomeFragment.newInstance(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

        }
    }

    @Override
    public void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment, boolean withBackStack)
    {

    }

    @Override
    public void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment, ShareElements shareElements)
    {

    }

    /**
     * The listener is not stored, so fragments that register here never receive events.
     */
    @Override
    public void setFragmentEventListener(OnFragmentEvent listener)
    {

    }

    @Override
    public void onShowFragment(int fragmentId, boolean showAnim, Bundle args, boolean setRootFragment)
    {

    }

    @Override
    public void onShowProgress(boolean isShow)
    {

    }

    @Override
    public void onShowProgress(int resourceId)
    {

    }

    @Override
    public void onShowProgress(String message)
    {

    }

    @Override
    public void onShowStatus(int status)
    {

    }

    /**
     * Go one step back
     */
    @Override
    public void onGoBack()
    {

    }

    @Override
    public void onPauseFragment(int fragmentId)
    {

    }

    @Override
    public void onRestoreFragment(int fragmentId, Bundle params)
    {

    }
}
