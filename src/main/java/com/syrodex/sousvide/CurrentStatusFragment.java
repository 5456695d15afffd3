/*
 * Displays the state of a running sous-vide cook and lets the user stop it. For Wi-Fi cookers the
 * base class binds the cooker service while the screen is resumed. The first state is drawn once
 * that binding completes, and later states come from local data broadcasts; each is passed to
 * showState. For the PRO cooker the Wi-Fi service is not bound: on resume the screen asks the
 * Bluetooth LE service whether it is connected, then draws the target temperature and time that
 * the service holds. Temperatures are converted from the cooker's unit to the unit stored in
 * preferences before they are displayed.
 */
package com.syrodex.sousvide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The running cook: target and water temperature in the chosen unit, target and counted time,
 * low water. Updated from the cooker's data broadcasts; stop ends the cook. The PRO cooker's
 * replies are not read, so for it only the target that the app sent is shown.
 */
public class CurrentStatusFragment extends FragmentExt3 implements View.OnClickListener {

	private View mRootView;

	public CurrentStatusFragment() {
		// Required empty public constructor
	}

	public static CurrentStatusFragment newInstance(Bundle bundle) {
		CurrentStatusFragment fragment = new CurrentStatusFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept so showState and showPreset can tell whether the view exists yet;
		// setContent lets the base helpers find views under it.
		mRootView = inflater.inflate(R.layout.fragment_current_status, container, false);
		setContent(mRootView);

		setTextView(R.id.targetTempLabel, translation.getSetTemp());
		setTextView(R.id.targetTimeLabel, translation.getSetTime());
		setTextView(R.id.status_stop, translation.getStopCooking());
		setOnClick(R.id.status_stop, this);
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tells the host that this screen is on top again; CurrentStatusActivity ignores this
		// call.
		onRestoreFragment(FragmentContainerActivity.FRAGMENT_CURRENT_STATUS);
		// The receiver is registered on every resume and unregistered in onPause, so no broadcasts
		// reach a paused screen.
		registerWiFiCookerReceiver(wifiCookerReceiver);
		if (currentDeviceType == CookerDevice.DeviceType.PRO) {
			isBtLEConnected(new OnQueryResult() {
				@Override
				public boolean onQueryResult(boolean connected) {
					// The preset is shown whatever the connection answer is, and the base class
					// does not read the callback's return value.
					showPreset(getService());
					return false;
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterWifiCookerReceiver(wifiCookerReceiver);
	}

	@Override
	protected boolean isWifiCookerServiceAware() {
		// The base class binds WifiCookerService while resumed only for cookers that are not PRO.
		return currentDeviceType != CookerDevice.DeviceType.PRO;
	}

	@Override
	protected void onWifiCookerServiceBound() {
		// Draws the manager's current state at once, so the screen is filled before the next data
		// broadcast arrives.
		showState(wifiCookerManager.getCurrentCookerState());
	}

	private final BroadcastReceiver wifiCookerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The base filter also delivers connecting, connected, failure and disconnect actions;
			// these leave the screen unchanged.
			if (ICookerManager.BC_ACTION_DEVICE_DATA_RECEIVED.equals(intent.getAction())) {
				showState(intent.getParcelableExtra(ICookerManager.BC_DATA_COOKER_STATE));
			}
		}
	};

	private void showState(CookerState state) {
		// A broadcast can carry no state, or can arrive before onCreateView has run; in either
		// case nothing is drawn.
		if (state == null || mRootView == null) {
			return;
		}
		ICookerManager.TemperatureUnit unit = unit();

		setTextView(R.id.targetTemp, formatTemp(state.getDesiredTemp(), state.getTemperatureUnit(), unit));
		setTextView(R.id.waterTemp, formatTemp(state.getCurrentTemp(), state.getTemperatureUnit(), unit));
		setTextView(R.id.targetTime, formatTime(state.getDesiredTimeMins()));
		setTextView(R.id.countedTime, formatTime(state.getCurrentTimeMins()));
		setVisibility(R.id.lowWater, state.isLowWater());
		// The stop button is visible only while the cooker reports that it is cooking.
		setVisibility(R.id.status_stop, state.isCooking());
	}

	/**
	 * The PRO cooker's target, as preset by the app (tenths of °C); the stop button while one is set.
	 */
	private void showPreset(BluetoothLeService service) {
		// The service is null until its binding completes, and a preset of zero or less means no
		// target has been sent; in these cases the screen is left as it is.
		if (service == null || service.getPresetTemp() <= 0 || mRootView == null) {
			return;
		}
		// valueOf with scale 1 turns tenths into degrees: 655 gives 65.5 °C, which is shown as
		// 149.9 °F if the preference is Fahrenheit.
		setTextView(R.id.targetTemp, formatTemp(BigDecimal.valueOf(service.getPresetTemp(), 1),
				ICookerManager.TemperatureUnit.CELSIUS, unit()));
		setTextView(R.id.targetTime, formatTime(service.getPresetMinutes()));
		setVisibility(R.id.status_stop, true);
	}

	private ICookerManager.TemperatureUnit unit() {
		// The preference holds an enum constant name; when none is stored, Celsius is used.
		return ICookerManager.TemperatureUnit.valueOf(PreferenceManager
				.getDefaultSharedPreferences(SousVideApplication.getAppContext())
				.getString("temperature_units", ICookerManager.TemperatureUnit.CELSIUS.name()));
	}

	/**
	 * The cooker reports in the unit it was started with; the value is shown in the unit chosen in
	 * More.
	 */
	private String formatTemp(BigDecimal temp, ICookerManager.TemperatureUnit from, ICookerManager.TemperatureUnit to) {
		if (from == ICookerManager.TemperatureUnit.CELSIUS && to == ICookerManager.TemperatureUnit.FAHRENHEIT) {
			temp = TemperatureUtils.celsiusToFahrenheit(temp);
		} else if (from == ICookerManager.TemperatureUnit.FAHRENHEIT && to == ICookerManager.TemperatureUnit.CELSIUS) {
			// Converts Fahrenheit to Celsius, rounded half up to one decimal: 149.9 gives 117.9 ×
			// 5 = 589.5, and 589.5 / 9 = 65.5. When the two units are equal, the value passes
			// through unchanged.
			temp = temp.subtract(BigDecimal.valueOf(32)).multiply(BigDecimal.valueOf(5)).divide(BigDecimal.valueOf(9), 1, RoundingMode.HALF_UP);
		}
		return temp.toPlainString() + getString(to == ICookerManager.TemperatureUnit.FAHRENHEIT ? R.string.fahrenheit : R.string.celsius);
	}

	private String formatTime(int minutes) {
		// Splits the total into whole hours and the remaining minutes: 135 gives "2 hr 15 min".
		return String.format("%d hr %d min", minutes / 60, minutes % 60);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.status_stop:
				boolean pro = currentDeviceType == CookerDevice.DeviceType.PRO;
				// The PRO cooker is stopped through the Bluetooth LE service and the others
				// through the Wi-Fi manager. If the one needed is not available yet, the click
				// does nothing.
				if (pro ? getService() != null : wifiCookerManager != null) {
					if (pro) {
						getService().cookerStop();
					} else {
						wifiCookerManager.stopCooking();
					}
					// remove last cooking device, from now on there is no device running
					CookerUtils.persistCookingDevice(getContext(), null);
					setStatus(0);
					setVisibility(R.id.status_stop, false);
				}
				break;
		}
	}

	@Override
	@DrawableRes
	public int getBackgroundDrawable() {
		// The host reads this as the page background for this screen.
		return R.drawable.bg_image_8;
	}
}
