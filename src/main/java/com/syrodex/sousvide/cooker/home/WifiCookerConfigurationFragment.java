/*
 * Collects the Wi-Fi password for the cooker while showing the SSID the phone is connected to,
 * then passes both to the configuration process screen. The arguments carry a following-fragment
 * id, a data bundle and an optional prefilled password. The id and data are forwarded unchanged to
 * whichever screen comes next. On each resume the screen re-reads the connected SSID, and it shows
 * the skip option only when a cooker MAC was stored earlier under SP_WIFI_COOKER_MAC. With no SSID
 * it shows an error dialog and leaves the screen.
 */
package com.syrodex.sousvide.cooker.home;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import com.syrodex.sousvide.FragmentContainerActivity;
import com.syrodex.sousvide.FragmentExt3;
import com.syrodex.sousvide.OnQueryResult;
import com.syrodex.sousvide.R;
import com.syrodex.sousvide.Utils;
import com.syrodex.sousvide.cooker.connection.DeviceConnectionType;

/**
 * Screen used for entering the Wifi password for the cooker, showing the connected SSID
 */

public class WifiCookerConfigurationFragment extends FragmentExt3 {
	
	private static final String TAG = WifiCookerConfigurationFragment.class.getSimpleName();
	
	/**
	 * Shared-preferences key for the cooker BSSID. The process screen writes it, uppercased, after
	 * a successful configuration and removes it after a failed one. Its presence is what reveals
	 * the skip button and label here.
	 */
	public static final String SP_WIFI_COOKER_MAC = "wifi_cooker_mac";
	
	/**
	 * Stays -1 when the arguments carry no following fragment, and is forwarded as is on both
	 * confirm and skip.
	 */
	private int followingFragmentId = -1;
	private Bundle followingFragmentData = null;
	
	private EspWifiAdminSimple mWifiAdmin;
	private EditText mPassword;
	private TextView mSsid;
	private Button mSkip;
	private TextView alreadyConnectedLabel;
	
	/**
	 * Prefilled password, present when the process screen sends the user back here after a failure
	 * or cancellation, so it need not be retyped; otherwise null.
	 */
	private String password;
	
	private View mRootView;
	
	public static WifiCookerConfigurationFragment newInstance(Bundle bundle) {
		WifiCookerConfigurationFragment fragment = new WifiCookerConfigurationFragment();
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
			
			// Reads the process fragment's key, so the bundle built by its
			// moveToConfigurationFragment comes back into this field.
			password = bundle.getString(WifiCookerConfigurationProcessFragment.BUNDLE_PASSWORD, null);
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_wifi_cooker_configuration, container, false);
		
		mSsid = mRootView.findViewById(R.id.configurationWifiSSID);
		mPassword = mRootView.findViewById(R.id.configurationWifiPassword);
		mSkip = mRootView.findViewById(R.id.configurationWifiSkip);
		alreadyConnectedLabel = mRootView.findViewById(R.id.alreadyConnectedToWifiLabel);
		
		((TextView) mRootView.findViewById(R.id.configurationWifiTitle)).setText(translation.getStep1ConnectWifi());
		((TextView) mRootView.findViewById(R.id.networkNameLabel)).setText(translation.getNetworkName());
		((TextView) mRootView.findViewById(R.id.enterWifiPasswordLabel)).setText(translation.getEnterWifiPassword());
		alreadyConnectedLabel.setText(translation.getSkipExplanation());
		mSkip.setText(translation.getSkip());
		
		// Only a returned password overwrites the field; otherwise the EditText keeps its layout
		// default.
		if (password != null) {
			mPassword.setText(password);
		}
		
		// The local password shadows the field and holds whatever is typed now, possibly empty.
		// The SSID is taken from the label set in onResume rather than queried again.
		mRootView.findViewById(R.id.configuration_wifi_confirm).setOnClickListener(v -> {
			String password = mPassword.getText().toString();
			
			Bundle bundle = new Bundle();
			bundle.putString(WifiCookerConfigurationProcessFragment.BUNDLE_SSID, mSsid.getText().toString());
			bundle.putString(WifiCookerConfigurationProcessFragment.BUNDLE_PASSWORD, password);
			bundle.putInt("bundle_following_fragment", followingFragmentId);
			bundle.putBundle("bundle_following_fragment_data", followingFragmentData);
			
			showFragment(FragmentContainerActivity.FRAGMENT_WIFI_CONFIGURATION_PROCESS_FRAGMENT, true, bundle, false, false);
		});
		
		// Skip bypasses provisioning and goes straight to device connection over WIFI. It is
		// visible only when a cooker MAC is already stored.
		mSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("bundle_connection_type", DeviceConnectionType.WIFI);
				bundle.putInt("bundle_following_fragment", followingFragmentId);
				bundle.putBundle("bundle_following_fragment_data", followingFragmentData);
				showFragment(FragmentContainerActivity.FRAGMENT_DEVICE_CONNECTION_FRAGMENT, true, bundle, false, false);
			}
		});
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The key is checked on every resume rather than once, so a value written or removed by
		// the process screen is reflected whenever this screen is resumed.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (sharedPref.contains(SP_WIFI_COOKER_MAC)) {
			mSkip.setVisibility(View.VISIBLE);
			alreadyConnectedLabel.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE rather than GONE, so the hidden skip button and label still take up their
			// space in the layout.
			mSkip.setVisibility(View.INVISIBLE);
			alreadyConnectedLabel.setVisibility(View.INVISIBLE);
		}
		
		String ssid = mWifiAdmin.getWifiConnectedSsid();
		// A null SSID is shown as an empty label, which is also the text the confirm button would
		// forward.
		mSsid.setText(ssid != null ? ssid : "");
		
		// isEmpty covers both a null SSID and an empty one.
		if (TextUtils.isEmpty(ssid)) {
			Utils.showMessageDialog(getContext(), translation.getNoWifiDetected(), translation.getError(), false, translation.getOk(), new OnQueryResult() {
				@Override
				public boolean onQueryResult(boolean confirmed) {
					// Whatever the confirmed flag, dismissing the dialog removes this fragment and
					// then sends a back press to the activity.
					getFragmentManager().beginTransaction().remove(WifiCookerConfigurationFragment.this).commit();
					getActivity().onBackPressed();
					return false;
				}
			});
		}
	}
	
	@Override
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_5;
	}
}
