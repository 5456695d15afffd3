/*
 * Lists the cooker devices returned by the API, marks each as connected or not, and routes a
 * selection to the Wi-Fi (HOME) or Bluetooth LE (PRO) flow. The arguments may carry a follow-up
 * fragment id and a data bundle, which are forwarded through the connection screens. Once a device
 * is connected, the user lands on the cooking instruction screen with "recipe_itm" when data
 * exists, or on the follow-up fragment otherwise. Connection status is refreshed after the list
 * loads and when the Wi-Fi service binds, whichever comes last. Each row's button links to a store
 * page while the device is disconnected and disconnects it while connected.
 */
package com.syrodex.sousvide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrodex.sousvide.api.ApiCallFinishedListener;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.connection.DeviceConnectionType;

import java.util.ArrayList;
import java.util.List;

public class SelectProductFragment extends FragmentExt3 {

	private static final String TAG = SelectProductFragment.class.getSimpleName();
	public final static String ARG_COOKING_INSTRUCTION = "cook_instruction";
	public final static String ARG_RECIPE = "recipe";
	private View mRootView;
	private List<CookerDevice> mData;
	private ListView mList;
	private MyAdapter mAdapter;
	/**
	 * Last Bluetooth LE state reported by the status query in updateCookersConnectionStatus.
	 */
	private boolean mBtConnected;
	private boolean mCookingInstruction;

	public SelectProductFragment() {}

	private String mParam1;
	private String mParam2;

	/**
	 * Stays -1 when the arguments give no follow-up fragment. It is forwarded as-is to the
	 * connection screens and used directly as the target once a device is connected.
	 */
	private int followingFragmentId = -1;
	private Bundle followingFragmentData = null;

	public static SelectProductFragment newInstance(Bundle bundle) {
		SelectProductFragment fragment = new SelectProductFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset before the arguments are read, so a fragment created without arguments defaults to
		// false.
		mCookingInstruction = false;
		Bundle args = getArguments();

		if (args != null) {
			mCookingInstruction = getArguments().getBoolean(ARG_COOKING_INSTRUCTION, false);

			if (args.containsKey("bundle_following_fragment")) {
				followingFragmentId = args.getInt("bundle_following_fragment");
			}

			if (args.containsKey("bundle_following_fragment_data")) {
				followingFragmentData = args.getBundle("bundle_following_fragment_data");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated only once and kept, so the list and adapter survive when the
		// fragment returns from the back stack. onResume's empty-adapter check then skips
		// reloading.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_select_product, container, false);
			setContent(mRootView);

			((TextView)mRootView.findViewById(R.id.selectProductLabelView)).setText(
					translation.getPleaseSelectProduct());

			mData = new ArrayList<CookerDevice>();

			mList = (ListView) mRootView.findViewById(R.id.list);
			mAdapter = new MyAdapter(getActivity(), inflater, R.layout.row_product, R.id.text, mData);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					CookerDevice device = mAdapter.getItem(position);

					// The chosen type is stored in the base-class field and app-wide before the
					// handler runs, so the screens opened next see the selection.
					if (device != null && device.getDeviceType() != null) {
						currentDeviceType = device.getDeviceType();
						SousVideApplication.getInstance().setCurrentCookerDevice(currentDeviceType);

						switch (device.getDeviceType()) {
							case HOME:
								handleWiFiDeviceSelected();
								break;
							case PRO:
								handleBluetoothLEDeviceSelected();
								break;
							default:
								Log.w(TAG, "Unknown device type, ignoring... [deviceType=" + device.getDeviceType().name() + "]");
								break;
						}
					}
				}
			});
		}

		return mRootView;
	}

	@Override
	@DrawableRes
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_8;
	}

	@Override
	protected boolean isWifiCookerServiceAware() {
		return true;
	}

	/**
	 * If the list arrives after the service binds, onResume's load callback does the refresh
	 * instead.
	 */
	@Override
	protected void onWifiCookerServiceBound() {
		// This refreshes statuses once the device list has loaded; a list loaded before the
		// service binds gets its statuses here.
		if (mAdapter.getCount() > 0) {
			updateCookersConnectionStatus();
		}
	}

	/**
	 * HOME devices are updated right away from wifiCookerManager. PRO devices are updated later in
	 * the Bluetooth LE query callback, which also hides the progress view and notifies the adapter
	 * again. The final notify covers the immediate updates.
	 */
	private void updateCookersConnectionStatus() {
		int deviceCount = mAdapter.getCount();
		for (int i = 0; i < deviceCount; i++) {
			final CookerDevice device = mAdapter.getItem(i);
			if (device == null || device.getDeviceType() == null) {
				continue;
			}

			switch (device.getDeviceType()) {
				case PRO:
					isBtLEConnected(new OnQueryResult() {
						@Override
						public boolean onQueryResult(boolean isOpen) {
							SelectProductFragment.this.setVisibility(R.id.progress, false);
							mBtConnected = isOpen;
							device.setConnected(isOpen);
							mAdapter.notifyDataSetChanged();
							return false;
						}
					});
					break;
				case HOME:
					device.setConnected(wifiCookerManager.isConnected());
					break;
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Inner adapter, so rows can use the fragment's translation, showFragment, getService and
	 * wifiCookerManager.
	 */
	public class MyAdapter extends ArrayAdapter<CookerDevice> {
		public LayoutInflater mInflater;

		public MyAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId,
						 CookerDevice[] objects) {
			super(context, resource, textViewResourceId, objects);
			mInflater = inflater;
		}

		public MyAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId,
						 List<CookerDevice> objects) {
			super(context, resource, textViewResourceId, objects);
			mInflater = inflater;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is offered; listeners and images are rebound below
			// for this position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_product, null);
			}

			final CookerDevice device = getItem(position);

			TextView nameV = (TextView) convertView.findViewById(R.id.text);
			if (nameV != null) {
				nameV.setText(device.getName());
			}

			// Glide loads the device image asynchronously, and a new load into a recycled
			// ImageView replaces any earlier one.
			Glide
					.with(getActivity())
					.load(device.getImageUrl())
					.into((ImageView) convertView.findViewById(R.id.img));

			// The status text and status icon both follow isConnected, e.g. connected shows the
			// "connected" text with status_1.
			TextView status = (TextView) convertView.findViewById(R.id.status);
			if (status != null) {
				if (device.isConnected()) {
					status.setText(translation.getConnected());
				} else {
					status.setText(translation.getConnect());
				}
			}

			ImageView imgStatus = (ImageView) convertView.findViewById(R.id.img_status);
			if (imgStatus != null) {
				if (device.isConnected()) {
					imgStatus.setImageResource(R.drawable.status_1);
				} else {
					imgStatus.setImageResource(R.drawable.status_0);
				}
			}

			TextView textPlusCart = (TextView) convertView.findViewById(R.id.text1);
			if (textPlusCart != null) {
				if (device.isStatus()) {
					textPlusCart.setText(translation.getBuy());
				} else {
					textPlusCart.setText(translation.getBuy());
				}
			}

			// The icon matches what the button does below: disconnect when connected, buy when
			// not.
			ImageView buyDisconnectImage = (ImageView) convertView.findViewById(R.id.buyDisconnectImageView);
			if (buyDisconnectImage != null) {
				if (device.isConnected()) {
					buyDisconnectImage.setImageResource(R.drawable.disconnect_icon);
				} else {
					buyDisconnectImage.setImageResource(R.drawable.buy_icon);
				}
			}

			// Disconnected devices open the store page in the in-app web fragment. Connected
			// devices first clear the current device type app-wide, then disconnect according to
			// their type.
			convertView.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!device.isConnected()) {
						Bundle b = new Bundle();
						b.putString("url", "http://www.kitchen-store.example");
						showFragment(FragmentContainerActivity.FRAGMENT_WEB, true, b, false);
					} else {
						currentDeviceType = null;
						SousVideApplication.getInstance().setCurrentCookerDevice(currentDeviceType);

						switch (device.getDeviceType()) {
							case HOME:
								if (wifiCookerManager != null) {
									device.setStatus(false);
									device.setConnected(false);
									mAdapter.notifyDataSetChanged();

									((MainActivity) getActivity()).setDoReconnectIfDisconnected(false);
									wifiCookerManager.disconnect();
								}
								break;
							case PRO:
								// For PRO, the service is closed and then disconnected. Row state
								// is cleared only when the service is available.
								final BluetoothLeService bluetooth = getService();
								if (bluetooth != null) {
									bluetooth.close();
									bluetooth.disconnect();

									device.setStatus(false);
									device.setConnected(false);
									mAdapter.notifyDataSetChanged();
								}
								break;
							default:
								Log.w(TAG, "Unsupported device type [" + device.getDeviceType().name() + "]");
								break;
						}
					}
				}
			});

			return convertView;
		}
	}

	public boolean showTranslucentWhiteLayer() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		onRestoreFragment(FragmentContainerActivity.FRAGMENT_SELECT_PRODUCTS);

		// Loads only while the adapter is empty, because addAll below appends without clearing.
		// Resuming with the kept view must not add the devices twice.
		if (mAdapter.getCount() == 0) {
			showProgress(true);
			getAvailableDevices(new ApiCallFinishedListener<List<CookerDevice>>() {
				@Override
				public void onCallFinished(ApiResponse<List<CookerDevice>> response) {
					if (getActivity() == null) {
						return;
					}

					showProgress(false);
					if (response.isSuccess()) {
						List<CookerDevice> devices = response.getResponse();
						mAdapter.addAll(devices);
						mAdapter.notifyDataSetChanged();

						// Without a Wi-Fi manager yet, statuses are refreshed later by
						// onWifiCookerServiceBound.
						if (wifiCookerManager != null) {
							updateCookersConnectionStatus();
						}
					} else {
						Utils.showMessageDialog(getActivity(), R.string.calculator_get_devices_error, R.string.warning, null);
					}
				}
			});
		}
	}

	/**
	 * Fetches the device list on AsyncTask's thread pool and hands the result to the listener on
	 * the main thread.
	 */
	private void getAvailableDevices(@NonNull final ApiCallFinishedListener<List<CookerDevice>> listener) {
		new AsyncTask<Void, Void, ApiResponse<List<CookerDevice>>>() {
			@Override
			protected ApiResponse<List<CookerDevice>> doInBackground(Void... params) {
				return SousVideApplication.getInstance().getApi().getAvailableCookerDevices();
			}

			@Override
			protected void onPostExecute(ApiResponse<List<CookerDevice>> result) {
				listener.onCallFinished(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Before checking Bluetooth, any Wi-Fi connection is dropped; the null device means only the
	 * adapter is refreshed. If Bluetooth LE is not connected, the Bluetooth screen opens with the
	 * cooking-style screen as its fixed follow-up, not followingFragmentId. Otherwise the routing
	 * matches the connected Wi-Fi case.
	 */
	private void handleBluetoothLEDeviceSelected() {

		disconnectWifiCooker(null);

		isBtLEConnected(new OnQueryResult() {
			@Override
			public boolean onQueryResult(boolean connected) {
				if (!connected) {
					Bundle extras = new Bundle();
					extras.putInt("bundle_following_fragment", FragmentContainerActivity.FRAGMENT_SELECT_COOKING_STYLE);
					showFragment(FragmentContainerActivity.FRAGMENT_BT, true, extras, false);
				} else if (followingFragmentData != null) {
					Bundle extras = new Bundle();
					extras.putParcelable("recipe_itm",
							followingFragmentData.getParcelable("recipe_itm"));
					showFragment(FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION, true, extras, false);
				} else {
					showFragment(followingFragmentId, true, null, false);
				}

				return false;
			}
		});
	}

	/**
	 * The Bluetooth LE check runs asynchronously and is not awaited, so the Wi-Fi routing below
	 * goes ahead while a Bluetooth disconnect may still be pending. A saved "wifi_cooker_mac"
	 * decides between full Wi-Fi configuration and the simplified Wi-Fi connection screen. Both
	 * receive the follow-up id and data.
	 */
	private void handleWiFiDeviceSelected() {

		isBtLEConnected(new OnQueryResult() {
			@Override
			public boolean onQueryResult(boolean connected) {
				if (connected) {
					disconnectBTCooker(null);
				}
				return false;
			}
		});

		if (wifiCookerManager == null || !wifiCookerManager.isConnected()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			if (!prefs.contains("wifi_cooker_mac")) {
				Bundle extras = new Bundle();
				extras.putInt("bundle_following_fragment", followingFragmentId);
				extras.putBundle("bundle_following_fragment_data", followingFragmentData);

				showFragment(FragmentContainerActivity.FRAGMENT_WIFI_CONFIGURATION_FRAGMENT, true, extras, false);
			} else {
				Bundle bundle = new Bundle();
				bundle.putSerializable("bundle_connection_type", DeviceConnectionType.WIFI);
				bundle.putInt("bundle_following_fragment", followingFragmentId);
				bundle.putBundle("bundle_following_fragment_data", followingFragmentData);
				bundle.putBoolean("bundle_simplified_display", true);

				showFragment(FragmentContainerActivity.FRAGMENT_DEVICE_CONNECTION_FRAGMENT, true, bundle, false);
			}
		} else {
			// Already connected over Wi-Fi: go straight to the cooking instruction screen when
			// follow-up data exists, otherwise to followingFragmentId.
			Bundle bundle = new Bundle();
			if (followingFragmentData != null) {
				bundle.putParcelable("recipe_itm",
						followingFragmentData.getParcelable("recipe_itm"));

				showFragment(FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION, true, bundle, false);
			} else {
				showFragment(followingFragmentId, true, null, false);
			}
		}
	}

	/**
	 * With a null device, as this class passes, nothing in the list is marked. The adapter is only
	 * redrawn, and only when the Bluetooth service exists.
	 */
	private void disconnectBTCooker(final CookerDevice device) {
		final BluetoothLeService bluetooth = getService();
		if (bluetooth != null) {
			bluetooth.close();
			bluetooth.disconnect();

			if (device != null) {
				device.setStatus(false);
				device.setConnected(false);
			}

			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The adapter is refreshed before disconnecting, and disconnect() is called only when the
	 * manager reports a live connection.
	 */
	private void disconnectWifiCooker(final CookerDevice device) {
		if (wifiCookerManager != null) {
			if (device != null) {
				device.setStatus(false);
				device.setConnected(false);
			}

			mAdapter.notifyDataSetChanged();

			if (wifiCookerManager.isConnected()) {
				wifiCookerManager.disconnect();
			}
		}
	}
}
