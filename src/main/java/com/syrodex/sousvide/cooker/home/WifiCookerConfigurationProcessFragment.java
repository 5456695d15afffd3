/*
 * Runs an ESPTouch provisioning attempt that sends the SSID and password from the arguments to the
 * cooker. The attempt uses the BSSID of the network the phone is on at resume time. A resume with
 * no attempt running starts one AsyncTask on the thread pool, and the cancel button interrupts the
 * task created under configProcessLock. On success the cooker's BSSID is stored under
 * SP_WIFI_COOKER_MAC and device connection opens as step 2. On failure the stored value is
 * removed; after failure or cancellation the password screen opens with the password prefilled.
 * The following-fragment id and data travel through every exit.
 */
package com.syrodex.sousvide.cooker.home;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import com.syrodex.sousvide.FragmentContainerActivity;
import com.syrodex.sousvide.FragmentExt3;
import com.syrodex.sousvide.OnQueryResult;
import com.syrodex.sousvide.R;
import com.syrodex.sousvide.Utils;
import com.syrodex.sousvide.cooker.connection.DeviceConnectionType;

public class WifiCookerConfigurationProcessFragment extends FragmentExt3 {
	
	public static final String BUNDLE_SSID = "ssid";
	public static final String BUNDLE_PASSWORD = "password";
	private static final String TAG = WifiCookerConfigurationProcessFragment.class.getSimpleName();
	
	private int followingFragmentId = -1;
	private Bundle followingFragmentData = null;
	
	private EspWifiAdminSimple mWifiAdmin;
	private IEsptouchTask mEsptouchTask;
	private ImageView connectionProcessAnimView;
	
	/**
	 * Shared by the worker thread that creates mEsptouchTask and the UI-thread cancel handler that
	 * interrupts it.
	 */
	private final Object configProcessLock = new Object();
	
	private String ssid;
	private String password;
	
	/**
	 * True from the start of an attempt until its result is handled.
	 */
	private boolean configurationRunning;
	
	private View mRootView;
	
	public static WifiCookerConfigurationProcessFragment newInstance(Bundle bundle) {
		WifiCookerConfigurationProcessFragment fragment = new WifiCookerConfigurationProcessFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWifiAdmin = new EspWifiAdminSimple(getActivity());
		
		Bundle bundle = getArguments();
		
		if (bundle != null) {
			if (bundle.containsKey("bundle_following_fragment"))
				followingFragmentId = bundle.getInt("bundle_following_fragment");
			if (bundle.containsKey("bundle_following_fragment_data"))
				followingFragmentData = bundle.getBundle("bundle_following_fragment_data");
			
			ssid = bundle.getString(BUNDLE_SSID, null);
			// A missing password becomes "" rather than null, while a missing SSID stays null.
			password = bundle.getString(BUNDLE_PASSWORD, "");
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_wifi_cooker_configuration_process, container, false);
		connectionProcessAnimView = mRootView.findViewById(R.id.configuration_wifi_process_icon_anim);
		
		((TextView) mRootView.findViewById(R.id.connectionInProgressLabel)).setText(translation.getConnectingInstructionsIvide());
		((TextView) mRootView.findViewById(R.id.configuration_wifi_process_cancel)).setText(translation.getCancel());
		((TextView) mRootView.findViewById(R.id.configurationWifiTitle)).setText(translation.getStep1ConnectWifi());
		
		mRootView.findViewById(R.id.configuration_wifi_process_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelConfigurationProcess();
			}
		});
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// A resume starts a new attempt unless one is still running, using the BSSID of the network
		// the phone is on at that moment.
		if (!configurationRunning) {
			String bssid = mWifiAdmin.getWifiConnectedBssid();
			performWifiCookerConfiguration(ssid, bssid, password);
		}
	}
	
	/**
	 * The three strings travel as AsyncTask varargs in this order and are read back by index in
	 * doInBackground.
	 */
	private void performWifiCookerConfiguration(String ssid, String bssid, String password) {
		new AsyncTask<String, Void, IEsptouchResult>() {
			
			@Override
			protected void onPreExecute() {
				// Set on the UI thread before the background work starts, so a resume during the
				// attempt does not launch a second one.
				configurationRunning = true;
				((AnimationDrawable) connectionProcessAnimView.getDrawable()).start();
			}
			
			@Override
			protected IEsptouchResult doInBackground(String... strings) {
				try {
					synchronized (configProcessLock) {
						String ssid = strings[0];
						String bssid = strings[1];
						String password = strings[2];
						
						mEsptouchTask = new EsptouchTask(ssid, bssid, password, getActivity());
					}
					
					// Runs outside the lock, so cancelConfigurationProcess can take the lock and
					// interrupt the task while this call is still working.
					return mEsptouchTask.executeForResult();
				}
				catch (RuntimeException e) {
					Log.e(TAG, "Error when syncing with Wifi cooker", e);
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(IEsptouchResult result) {
				// The flag and the animation, reset to its first frame, are cleared before the
				// context check, so they are reset even when the fragment has been detached.
				configurationRunning = false;
				((AnimationDrawable) connectionProcessAnimView.getDrawable()).stop();
				((AnimationDrawable) connectionProcessAnimView.getDrawable()).selectDrawable(0);
				
				// A null context means the fragment was detached during the attempt, so no dialog
				// is shown and no navigation happens.
				if (getContext() == null) {
					Log.w(TAG, "Returned to onPostExecute with null context, quitting...");
					return;
				}
				
				// There are three outcomes. A successful, uncancelled result shows success. A null
				// or uncancelled unsuccessful result shows an error. A cancelled result returns to
				// the password screen silently.
				if (result != null && (!result.isCancelled()) && result.isSuc()) {
					Utils.showMessageDialog(getContext(),
							translation.getWifiConnectionSuccess(),
							translation.getSuccess(),
							true, translation.getOk(), new OnQueryResult() {
						@Override
						public boolean onQueryResult(boolean confirmed) {
							SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
							// The BSSID is uppercased so the stored MAC has one consistent case
							// whatever case the result reports.
							sharedPref.edit().putString(WifiCookerConfigurationFragment.SP_WIFI_COOKER_MAC, result.getBssid().toUpperCase()).apply();
							
							Bundle bundle = new Bundle();
							bundle.putInt("bundle_following_fragment", followingFragmentId);
							bundle.putBundle("bundle_following_fragment_data", followingFragmentData);
							// Tells the device connection screen it is being opened as step 2,
							// after a successful provisioning.
							bundle.putBoolean("bundle_is_step_2", true);
							bundle.putSerializable("bundle_connection_type", DeviceConnectionType.WIFI);
							showFragment(FragmentContainerActivity.FRAGMENT_DEVICE_CONNECTION_FRAGMENT, true, bundle, false, false);
							return false;
						}
					});
				}
				else if (result == null || !result.isCancelled()) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
					// Dropping the stored MAC hides the skip option when the password screen
					// resumes.
					sharedPref.edit().remove(WifiCookerConfigurationFragment.SP_WIFI_COOKER_MAC).apply();
					
					Utils.showMessageDialog(getContext(), translation.getWifiConnectionUnsuccessful5g(),
							translation.getError(), false, translation.getHelp(), new OnQueryResult() {
								@Override
								public boolean onQueryResult(boolean confirmed) {
									moveToConfigurationFragment();
									return false;
								}
							});
				}
				else {
					// Cancelled by the user, so the password screen opens without an error dialog.
					moveToConfigurationFragment();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ssid, bssid, password);
	}
	
	/**
	 * Runs on the UI thread from the cancel button. It interrupts only a task that already exists,
	 * and the attempt's outcome still arrives through onPostExecute.
	 */
	private void cancelConfigurationProcess() {
		synchronized (configProcessLock) {
			Log.i(TAG, "progress dialog is canceled");
			if (mEsptouchTask != null)
				mEsptouchTask.interrupt();
		}
	}
	
	private void moveToConfigurationFragment() {
		Bundle bundle = new Bundle();
		bundle.putInt("bundle_following_fragment", followingFragmentId);
		bundle.putBundle("bundle_following_fragment_data", followingFragmentData);
		// Sends the password back so the configuration screen prefills it.
		bundle.putString(BUNDLE_PASSWORD, password);
		bundle.putSerializable("bundle_connection_type", DeviceConnectionType.WIFI);
		
		showFragment(FragmentContainerActivity.FRAGMENT_WIFI_CONFIGURATION_FRAGMENT, true, bundle, false, false);
	}
	
	@Override
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_5;
	}
}
