/*
 * Shows the instructions, temperature, time and tips for one dish and starts or stops a sous vide
 * cooker with them. The dish comes from the fragment arguments: a calculator item, a recipe or a
 * saved recipe. When starting, the calculator item is used first, then the recipe, then the saved
 * recipe. PRO devices are driven over a bound BluetoothLeService; other device types go through
 * wifiCookerManager and a broadcast receiver registered in onResume. The cooking flag, changed
 * through setCooking, keeps the start button's label and the status in step, and is kept in the
 * saved instance state; for a logged-in user each started cook is also sent to history by a
 * background API call.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiCallFinishedListener;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.cooker.CookerConnectionState;
import com.syrodex.sousvide.cooker.CookerDevice;
import com.syrodex.sousvide.cooker.CookerState;
import com.syrodex.sousvide.cooker.ICookerManager;
import com.syrodex.sousvide.cooking.history.CookingHistoryItem;
import com.syrodex.sousvide.db.DaoWpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.models.RecipeItem;
import com.syrodex.sousvide.models.SavedRecipe;
import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as click listener for the start, cancel and view-recipes buttons, and onClick dispatches
 * on the clicked view's id.
 */
public class CookingInstructionsFragment extends FragmentExt3 implements View.OnClickListener
{
	private static final String TAG = "CookingInstructionsFragment";

	/**
	 * Keys of the arguments bundle given to newInstance; onCreate reads the parent id, item, saved
	 * recipe and recipe under them, each only when its key is present.
	 */
	public static final String ARG_ITEM = "item";
	public static final String ARG_IS_SAVED = "is_saved";
	public static final String ARG_PARENT_ID = "parent_id";
	public static final String ARG_RECIPE = "recipe";
	public static final String ARG_RECIPE_ITM = "recipe_itm";

	// 6 steps
	private int[] mTopBarCtrls = {
			R.id.imageStep1,
			R.id.labelStep2,
			R.id.labelStep3,
			R.id.labelStep4,
			R.id.labelStep5,
			R.id.imageStep6 };

	/**
	 * Background containers of the six header slots, paired index for index with mTopBarCtrls; a
	 * used slot gets the filled cell drawable.
	 */
	private int[] mTopBarCtrlsContainers = {
			R.id.container1,
			R.id.container2,
			R.id.container3,
			R.id.container4,
			R.id.container5,
			R.id.container6 };

	/**
	 * Recipe from ARG_RECIPE_ITM; when set, it fills the view on first creation and its id and
	 * type RECIPE go into the history entry.
	 */
	private RecipeItem mRecipe;

	/**
	 * Calculator item that updateUI shows; onResume replaces it with the last calculator step of a
	 * saved recipe, and it comes first when picking the temperature and time to cook with.
	 */
	private WpsCalculatorCategoryValueItem mLastItem;
	/**
	 * Created in onCreate and used to post the Bluetooth start and stop commands 300 ms later.
	 */
	private Handler mHandler;

	private WebView mWebview;
	private String mParentId;

	private static final String BUNDLE_IS_COOKING = "is_cooking";
	/**
	 * Inflated once and kept, so later onCreateView calls return the same view tree without
	 * repeating the setup.
	 */
	private View mRootView;
	/**
	 * Believed cooking state; after onCreate only setCooking changes it, and it decides whether
	 * the start button starts or stops.
	 */
	private boolean cooking = false;
	private SavedRecipe mSavedRecipe;

	/**
	 * Stays null when the activity doesn't implement OnInterfaceUpdate, and updateTopBar then does
	 * nothing.
	 */
	private OnInterfaceUpdate mUpdateTopBar;

	public static CookingInstructionsFragment newInstance(Bundle args) {
		CookingInstructionsFragment fragment = new CookingInstructionsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this back, so a recreated fragment still knows a cook was running.
		outState.putBoolean(BUNDLE_IS_COOKING, cooking);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnInterfaceUpdate) {
			mUpdateTopBar = (OnInterfaceUpdate) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing argument key leaves its field null, which later decides which dish source is
		// used.
		mParentId = null;
		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_PARENT_ID)) {
				mParentId = getArguments().getString(ARG_PARENT_ID);
			}
			if (getArguments().containsKey(ARG_ITEM)) {
				mLastItem = (WpsCalculatorCategoryValueItem) getArguments().getParcelable(ARG_ITEM);
			}
			if (getArguments().containsKey(ARG_RECIPE)) {
				mSavedRecipe = (SavedRecipe) getArguments().getParcelable(ARG_RECIPE);
			}
			if (getArguments().containsKey(ARG_RECIPE_ITM)) {
				mRecipe = (RecipeItem) getArguments().getParcelable(ARG_RECIPE_ITM);
			}
		}

		if (savedInstanceState != null) {
			cooking = savedInstanceState.getBoolean(BUNDLE_IS_COOKING, false);
		}

		// A Handler built with no Looper binds to the calling thread, here the main thread, so
		// posted runnables may touch views.
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setup runs only on first inflation; if the view is created again, the cached tree is
		// returned as it was left.
		if(mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_cooking_instructions, container, false);
			setContent(mRootView);

			((TextView)mRootView.findViewById(R.id.cookingInstructionsTitle)).setText(translation.getCookingInstructions());

			((TextView) mRootView.findViewById(R.id.choice)).setText(translation.getAboutChoice());
			((TextView) mRootView.findViewById(R.id.tip)).setText(translation.getChefTips());
			((TextView) mRootView.findViewById(R.id.btn_cancel_dlg)).setText(translation.getCancel());
			((TextView) mRootView.findViewById(R.id.viewRecipesButton)).setText(translation.getViewRecipes());
			((TextView) mRootView.findViewById(R.id.btn_start)).setText(translation.getStartCooking());

			setOnClick(R.id.btn_start, this);
			setOnClick(R.id.btn_cancel_dlg, this);
			setOnClick(R.id.viewRecipesButton, this);

			setVisibility(R.id.save_settings, false);
			changeFont((ViewGroup) mRootView, 0);

			mWebview = (WebView) mRootView.findViewById(R.id.instructions_recipe_choice);

			mWebview.setBackgroundColor(Color.TRANSPARENT);

			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.getSettings().setUseWideViewPort(false);
			mWebview.getSettings().setSupportZoom(false);

			// A plain WebViewClient keeps link loads inside this WebView instead of handing them
			// to another app.
			mWebview.setWebViewClient(new WebViewClient());

			mWebview.setVisibility(View.VISIBLE);

			// A recipe from ARG_RECIPE_ITM wins over the saved recipe's recipe; either way
			// makeHtml turns its instructions into the page shown.
			if (mRecipe != null) {
				showRecipe(mRecipe);
				mWebview.loadDataWithBaseURL(null, RecipeDetailFragment.makeHtml(mRecipe.instructions), "text/html", "utf-8", null);
			} else if (mSavedRecipe != null && mSavedRecipe.recipe != null) {
				showRecipe(mSavedRecipe.recipe);
				mWebview.loadDataWithBaseURL(null, RecipeDetailFragment.makeHtml(mSavedRecipe.recipe.instructions), "text/html", "utf-8", null);
			}
		}

		// Checked on every call: without both a parent id and a calculator item, going back to
		// recipes is not offered.
		if ((mParentId == null) || (mLastItem == null)) {
			setVisibility(R.id.viewRecipesButton, false);
		}

		return mRootView;
	}

	/**
	 * Update header
	 */
	public void updateTopBar() {
		if (mUpdateTopBar != null) {
			// The activity supplies the list of calculator steps chosen so far.
			updateTopBarExt(mUpdateTopBar.onInterfaceUpdate());
		}
	}

	/**
	 * Update header
	 */
	public void updateTopBarExt(List<WpsCalculatorCategoryValueItem> items) {
		if (items == null) {
			return;
		}

		// Six slots exist, but the last one holds the chef hat, so any items past the fifth are
		// ignored. Slot 0 and the last slot hold images and slots 1 to 4 hold text labels, which
		// is why index 0 is handled apart below.
		int size = Math.min(items.size(), 5);
		for (int i = 0; i < size; i++) {
			// Each used slot gets the filled background before its image or label is set.
			mRootView.findViewById(mTopBarCtrlsContainers[i]).setBackground(getResources().getDrawable(R.drawable.calculator_step_cell_filled));
			final WpsCalculatorCategoryValueItem item = items.get(i);

			if (i == 0) {
				ImageView lbl = (ImageView) mRootView.findViewById(mTopBarCtrls[i]);
				if (lbl != null) {
					lbl.setVisibility(View.VISIBLE);
					// uniqueID must parse as an integer; a value outside the six listed cases
					// leaves the image as it was.
					switch (Integer.valueOf(item.uniqueID)) {
						case 2806:
							lbl.setImageResource(R.drawable.calc_meat);
							break;
						case 3213:
							lbl.setImageResource(R.drawable.calc_poultry);
							break;
						case 3280:
							lbl.setImageResource(R.drawable.calc_game);
							break;
						case 3381:
							lbl.setImageResource(R.drawable.calc_fish);
							break;
						case 3611:
							lbl.setImageResource(R.drawable.calc_vegetables);
							break;
						case 3527:
							lbl.setImageResource(R.drawable.calc_fruit);
							break;
					}
				}
			} else {
				TextView lbl = (TextView) mRootView.findViewById(mTopBarCtrls[i]);
				if (lbl != null) {
					// Slots 1 to 4 show the item's value text.
					lbl.setText(item.val);
					lbl.setVisibility(View.VISIBLE);
				}
			}
		}

		// show chef hat
		// The last container is always filled, whatever the list length.
		mRootView.findViewById(mTopBarCtrlsContainers[5]).setBackground(getResources().getDrawable(R.drawable.calculator_step_cell_filled));
		// The hat goes into the control at index size, the slot after the last one filled; with
		// five or more items size is 5, the final image slot.
		ImageView lbl = (ImageView) mRootView.findViewById(mTopBarCtrls[size]);
		if (lbl != null) {
			lbl.setImageResource(R.drawable.iconchefhat);
			lbl.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		onRestoreFragment(FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION);

		// after all buttons and labels in place
		if (mSavedRecipe != null) {
			// Each stored step id is loaded from the database in order, so the header shows the
			// saved path and the last step becomes the current item.
			if (mSavedRecipe.calculatorSteps != null) {
				// restore calculator components
				List<WpsCalculatorCategoryValueItem> components = new ArrayList<>();
				DaoWpsCalculatorCategoryValueItem helper = new DaoWpsCalculatorCategoryValueItem();
				for (String uniqueID : mSavedRecipe.calculatorSteps) {
					components.add(helper.loadByUniqueId(uniqueID, getDb()));
				}

				if (components.size() > 0) {
					updateTopBarExt(components);

					// need to update current values
					mLastItem = components.get(components.size() - 1);
					updateUI();
				}
			}
		} else {
			// Without a saved recipe the header comes from the activity and the current item from
			// the arguments.
			updateTopBar();
			updateUI();
		}

		// PRO cookers use the Bluetooth service, bound here and unbound in onPause; the start
		// button is shown only while the link is up.
		if (currentDeviceType == CookerDevice.DeviceType.PRO) {
			Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
			getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

			isBtLEConnected(new OnQueryResult() {
				@Override
				public boolean onQueryResult(boolean result) {
					if (result) {
						mRootView.findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
						// The replies are not read: a preset is kept until the cook is stopped.
						setCooking(getService().getPresetTemp() > 0);
					} else {
						mRootView.findViewById(R.id.btn_start).setVisibility(View.GONE);
					}
					return true;
				}
			});
		} else {
			registerWiFiCookerReceiver(wifiCookerReceiver);
		}
	}

	public void updateUI() {
		if (mLastItem != null) {
			// recipeTemp is degrees Celsius and both values are truncated: "62.5" gives 62ºC and
			// 62.5 × 9 / 5 + 32 = 144.5, shown as 144ºF.
			float temp = Float.parseFloat(mLastItem.recipeTemp);
			int celsius = (int) temp;
			int fahrenheit = (int) ((temp * 9) / 5 + 32);
			mWebview.loadDataWithBaseURL(null, RecipeDetailFragment.makeHtml(mLastItem.instructions), "text/html", "utf-8", null);

			setTextView(R.id.tip_text, Utils.fromHtml(mLastItem.recipePara1));

			setTextView(R.id.tempLabel, String.format("%dºC %dºF", celsius, fahrenheit));
			setTextView(R.id.timeLabel, mLastItem.recipeTime);
			setOnClick(R.id.shareFacebook, this);
			setOnClick(R.id.shareTwitter, this);

			// A leading slash is dropped and the rest joined with dashes, so "/meat/beef/steak"
			// shows as "meat - beef - steak".
			if (!TextUtils.isEmpty(mLastItem.slug)) {
				String slug = mLastItem.slug;
				if (slug.startsWith("/")) {
					slug = slug.substring(1);
				}
				slug = slug.replace("/", " - ");
				setTextView(R.id.path, slug);
			}
		}
	}

	/**
	 * Fills temperature, time, tips and the recipe's name in as updateUI does for a calculator
	 * item; the instructions are loaded by the caller.
	 */
	private void showRecipe(RecipeItem recipe) {
		// recipe.temp is in Celsius; intValue truncates the fraction for display.
		BigDecimal temp = new BigDecimal(recipe.temp);
		setTextView(R.id.tempLabel, String.format("%dºC %dºF", temp.intValue(), TemperatureUtils.celsiusToFahrenheit(temp).intValue()));
		setTextView(R.id.timeLabel, recipe.cooking_time);
		setTextView(R.id.tip_text, Utils.fromHtml(recipe.tips));
		setTextView(R.id.path, recipe.title);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (currentDeviceType == CookerDevice.DeviceType.PRO) {
			// Undoes the binding or receiver registration made in onResume for the same device
			// type.
			getActivity().unbindService(mServiceConnection);
		} else if (currentDeviceType == CookerDevice.DeviceType.HOME) {
			unregisterWifiCookerReceiver(wifiCookerReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.viewRecipesButton:
            {
                ((MainActivity)getActivity()).showFragmentTab(FragmentContainerActivity.FRAGMENT_PAGE_RECIPES, true, null, true, 1);
                setVisibility(R.id.save_settings, false);
                return;
            }

            case R.id.btn_cancel_dlg:
            {
                setVisibility(R.id.save_settings, false);
                return;
            }

            case R.id.btn_start:
            {
				// While cooking, the same button stops: the flag is cleared at once and the stop
				// goes to the cooker for the current device type.
				if (cooking) {
					setCooking(false);

					if (currentDeviceType == CookerDevice.DeviceType.HOME) {
						Log.d(TAG, "Stop Wifi cooking");
						wifiCookerManager.stopCooking();

						// remove last cooking device, from now on there is no device running
						CookerUtils.persistCookingDevice(getContext(), null);
					} else if (currentDeviceType == CookerDevice.DeviceType.PRO) {
						// The Bluetooth stop is posted 300 ms later on the main thread, after
						// onClick has returned.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								getService().cookerStop();

								Log.d(TAG, "Stop BT cooking");
							}
						}, 300);

					}

					return;
				}

				// Source order is the calculator item, then the recipe, then the saved recipe's
				// recipe, then its last calculator step; with none of them nothing is sent.
				int time = 0;
				BigDecimal temp = BigDecimal.ZERO;
				if (mLastItem != null) {
					time = parseTimeMinutes(mLastItem.recipeTime);
					temp = BigDecimal.valueOf(Double.valueOf(mLastItem.recipeTemp));
				} else if (mRecipe != null) {
					time = mRecipe.cooking_time_mins;
					temp = BigDecimal.valueOf(Double.valueOf(mRecipe.temp));
				} else if (mSavedRecipe != null) {
					if (mSavedRecipe.recipe != null) {
						time = mSavedRecipe.recipe.cooking_time_mins;
						temp = BigDecimal.valueOf(Double.valueOf(mSavedRecipe.recipe.temp));
					} else if (mSavedRecipe.calculatorSteps != null) {
						// get the last component
						String uniqueID = mSavedRecipe.calculatorSteps.get(mSavedRecipe.calculatorSteps.size() - 1);
						DaoWpsCalculatorCategoryValueItem helper = new DaoWpsCalculatorCategoryValueItem();
						WpsCalculatorCategoryValueItem item = helper.loadByUniqueId(uniqueID, getDb());
						if (item == null) {
							Log.e(TAG, "No record for calculator step [" + uniqueID + "], cannot start cooking");
							return;
						}

						time = parseTimeMinutes(item.recipeTime);
						temp = BigDecimal.valueOf(Double.valueOf(item.recipeTemp));
					} else {
						Log.e(TAG, "No recipe present, cannot start cooking");
						return;
					}
				} else {
					Log.e(TAG, "No recipe present, cannot start cooking");
					return;
				}

				if (currentDeviceType == CookerDevice.DeviceType.HOME) {
					if (wifiCookerManager.isConnected()) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
						// The unit comes from the temperature_units preference, Celsius when
						// unset; a stored name that matches no enum constant makes valueOf throw.
						ICookerManager.TemperatureUnit temperatureUnit = ICookerManager.TemperatureUnit.valueOf(prefs.getString("temperature_units", ICookerManager.TemperatureUnit.CELSIUS.name()));
						if (temperatureUnit == ICookerManager.TemperatureUnit.FAHRENHEIT) {
							// Fahrenheit is sent as whole degrees converted from the Celsius
							// value.
							wifiCookerManager.startCooking(0, TemperatureUtils.celsiusToFahrenheit(temp).intValue(), ICookerManager.TemperatureUnit.FAHRENHEIT, time);
						} else {
							// Celsius is sent in tenths of a degree, so 62.5 goes out as 625.
							wifiCookerManager.startCooking(0, temp.multiply(BigDecimal.TEN).intValue(), ICookerManager.TemperatureUnit.CELSIUS, time);
						}

                        // History is saved only for a logged-in user, and only once the WiFi start
                        // has been sent.
                        if (AccountManager.INSTANCE.isUserLoggedIn()) {
                            saveCookingHistory();
                        }

                        // remember last cooking device
						CookerUtils.persistCookingDevice(getContext(), currentDeviceType);
						setCooking(true);

						new AlertDialog.Builder(getContext())
								.setTitle(translation.getAlert())
								.setMessage(translation.getWaterPreheating())
								.setPositiveButton(translation.getOk(), null)
								.create()
								.show();
					}
				} else if (currentDeviceType == CookerDevice.DeviceType.PRO) {
					// Bluetooth takes the same tenths of a degree; the preset goes first and the
					// start command follows.
					getService().cookerSetPreset(temp.multiply(BigDecimal.TEN).intValue(), time);
					Logger.logInfo("send preset command.");
					// Status, start command, history and the cooking flag all wait for this
					// delayed runnable on the main thread.
					mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
							setStatus(1);
							getService().cookerStart();

                            if (AccountManager.INSTANCE.isUserLoggedIn()) {
                                saveCookingHistory();
                            }

                            Logger.logInfo("send start command.");

							setCooking(true);
						}
					}, 300);
				}
				return;
			}
		}
	}

	private void saveCookingHistory() {
		// Only a failed response is reported, with the server's message if there is one, else a
		// generic error.
		saveCooking(response -> {
			if (!response.isSuccess()) {
				Utils.showMessageDialog(getContext(),
                        response.getErrorMessage() != null ? response.getErrorMessage() : translation.getUnknownError(),
                        translation.getWarning(), null);
			}
		});
	}

	private void saveCooking(ApiCallFinishedListener<Void> listener) {
		int time = 0;
		int temp = 0;
		// Same source order as the start button; the temperature is truncated to whole degrees
		// here, before it is scaled.
		if (mLastItem != null) {
			time = parseTimeMinutes(mLastItem.recipeTime);
			temp = BigDecimal.valueOf(Double.valueOf(mLastItem.recipeTemp)).intValue();
		} else if (mRecipe != null) {
			time = mRecipe.cooking_time_mins;
			temp = BigDecimal.valueOf(Double.valueOf(mRecipe.temp)).intValue();
		} else if (mSavedRecipe != null) {
			if (mSavedRecipe.recipe != null) {
				time = mSavedRecipe.recipe.cooking_time_mins;
				temp = BigDecimal.valueOf(Double.valueOf(mSavedRecipe.recipe.temp)).intValue();
			} else if (mSavedRecipe.calculatorSteps != null) {
				// get the last component
				String uniqueID = mSavedRecipe.calculatorSteps.get(mSavedRecipe.calculatorSteps.size() - 1);
				DaoWpsCalculatorCategoryValueItem helper = new DaoWpsCalculatorCategoryValueItem();
				WpsCalculatorCategoryValueItem item = helper.loadByUniqueId(uniqueID, getDb());
				if (item == null) {
					Log.e(TAG, "No record for calculator step [" + uniqueID + "], cannot start cooking");
					return;
				}

				time = parseTimeMinutes(item.recipeTime);
				temp = BigDecimal.valueOf(Double.valueOf(item.recipeTemp)).intValue();
			} else {
				// Processing goes on with time and temperature still zero, so the entry is sent
				// with those values.
				Log.e(TAG, "No recipe present, cannot start cooking");
			}
		}

		// The whole degrees are scaled to tenths: 62.5 becomes 62 and then 620.
		final int finalTemp = temp * 10;
		final int finalTime = time;

		// The progress indicator stays up until onPostExecute.
		showProgress(true);

		new AsyncTask<Void, Void, ApiResponse<Void>> () {
			@Override
			protected ApiResponse<Void> doInBackground(Void... params) {
				// Runs off the main thread; with no recipe the entry has no recipe id, type MANUAL
				// and the name from the manual_history_item_name string.
				return SousVideApplication.getInstance().getApi().saveCookingHistoryItem(finalTemp, finalTime, mRecipe != null ? Integer.parseInt(mRecipe.id) : null,
						mRecipe != null ? CookingHistoryItem.Type.RECIPE : CookingHistoryItem.Type.MANUAL,
						mRecipe == null ? getContext().getString(R.string.manual_history_item_name) : null,
						AccountManager.INSTANCE.getLoggedUser().getUserId(), mRecipe);
			}

			@Override
			protected void onPostExecute(ApiResponse<Void> response) {
				showProgress(false);

				// Progress is always hidden, but the listener is skipped when the fragment is no
				// longer visible, so no dialog opens over another screen.
				if (!isVisible()) {
					return;
				}

                listener.onCallFinished(response);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	@DrawableRes
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_4;
	}

	@Override
	protected boolean isWifiCookerServiceAware() {
		return true;
	}

	@Override
	protected void onWifiCookerServiceBound() {
		if (currentDeviceType == CookerDevice.DeviceType.HOME) {
			// Only runs for HOME devices; the label follows the cooker's state when one is known.
			synchronized (CookingInstructionsFragment.this) {
				Button cookButton = (Button) mRootView.findViewById(R.id.btn_start);
				CookerState cookerState = wifiCookerManager.getCurrentCookerState();
				if (cookerState != null) {
					if (cookerState.isCooking()) {
						cookButton.setText(translation.getStopCooking());
					} else {
						cookButton.setText(translation.getStartCooking());
					}
				}

				updateUIForCookerConnectionState(wifiCookerManager.getConnectionState());
				// When connected, the flag follows the cooker; otherwise the view is set to not
				// cooking and a reconnect is asked for.
				if (wifiCookerManager.getConnectionState() == CookerConnectionState.CONNECTED) {
					if (wifiCookerManager.getCurrentCookerState() != null) {
						setCooking(wifiCookerManager.getCurrentCookerState().isCooking());
					}
				} else {
					updateUIForCookerConnectionState(CookerConnectionState.DISCONNECTED);
					requestReconnect();
				}
			}
		}
	}

	private void updateUIForCookerConnectionState(CookerConnectionState cookerState) {
		// Update current state
		switch (cookerState) {
			// Losing the connection clears the cooking flag and resets the button to start.
			case DISCONNECTED:
				setCooking(false);
				break;
			case CONNECTED:
				// Do nothing in here
				break;
		}
	}

	private void requestReconnect() {
		// Reconnects only when the host activity allows it, and opens a progress message only if
		// none is already showing.
		if (getActivity() != null && ((MainActivity)getActivity()).isDoReconnectIfDisconnected()) {
			// Check if progress is not on already
			if (!isProgressActive()) {
				showProgress(translation.getConnectingToDevice());
			}
			// Notify that the process should run
			((MainActivity)getActivity()).requestReconnect();
		}
	}

	private final BroadcastReceiver wifiCookerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is ignored.
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			CookerState cookerState = intent.getParcelableExtra("bc_data_cooker_state");
			Log.d(TAG, "Received data from WiFi cooker [action=" + action + "], [data=" + cookerState + "]");

			synchronized (this) {
				// The connection state is read from wifiCookerManager, not from the intent, so
				// every broadcast refreshes it.
				switch (wifiCookerManager.getConnectionState()) {
					case CONNECTED:
						// Hide progress if visible
						if (isProgressActive()) {
							showProgress(false);
						}

						updateUIForCookerConnectionState(CookerConnectionState.CONNECTED);
						break;
					case DISCONNECTED:
						updateUIForCookerConnectionState(CookerConnectionState.DISCONNECTED);

						// Problem with wifi has been detected and if flag to initiate reconnect is set
						// we should initiate it here
						requestReconnect();
						break;
					default:
						break;
				}
			}

			// Update current state per device type
			if ("bc_action_device_data_received".equals(action)) {
				CookerState data = intent.getParcelableExtra("bc_data_cooker_state");
				if (data != null) {
					// update cooking state
					setCooking(data.isCooking());
				}
			}
		}
	};

	private int parseTimeMinutes(String value) {
		try {
			// "1:30" splits into hours and minutes: 1 × 60 + 30 = 90.
			if (value.contains(":")) {
				// hh:mm format
				String[] time = value.split(":");
				return (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]));
			}

			// Without a colon, "hr" and "min" parts are added up, so "45min" gives 45.
			int total = 0;
			if (value.contains("hr")) {
				// HH hr FORMAT
				total += Integer.parseInt(value.substring(0, value.indexOf("hr"))) * 60;
			}

			if (value.contains("min")) {
				if (value.contains(" ")) {
					// [HH hr] MM min
					total += Integer.parseInt(value.substring(value.indexOf(" ") + 1, value.indexOf("min")));
				} else {
					// MM min
					total += Integer.parseInt(value.substring(0, value.indexOf("min")));
				}
			}

			return total;
		} catch (Exception ex) {
			Log.e(TAG, "Cannot parse time [" + value + "]", ex);

			return 0;
		}
	}

	private void setCooking(boolean value) {
		// Repeating the current value changes nothing, so the label and status are set only on a
		// real change.
		if (this.cooking == value) {
			return;
		}

		if (value) {
			((Button)mRootView.findViewById(R.id.btn_start)).setText(translation.getStopCooking());
			setStatus(1);
		} else {
			((Button)mRootView.findViewById(R.id.btn_start)).setText(translation.getStartCooking());
			setStatus(0);
		}

		this.cooking = value;
	}

	/**
	 * Set when the Bluetooth service connects and cleared when it disconnects.
	 */
	private BluetoothLeService mBluetoothLeService;
	// ServiceConnection is passed to the bindService() method to establish connection
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			// An unconnected service is initialized first; the start button itself is shown or
			// hidden from the connection check in onResume.
			if (!mBluetoothLeService.isDeviceConnected()) {
				if (!mBluetoothLeService.initialize()) {
					Logger.logInfo("Unable to initialize Bluetooth");
					return;
				}
			} else {
                if (mBluetoothLeService.isDeviceConnected()) {
                    mRootView.findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
                } else {
                    mRootView.findViewById(R.id.btn_start).setVisibility(View.GONE);
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The service reference is dropped when the connection to it is lost.
			mBluetoothLeService = null;
		}
	};
}
