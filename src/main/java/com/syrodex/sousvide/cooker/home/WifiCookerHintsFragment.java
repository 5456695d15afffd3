/*
 * Shows a list of Wi-Fi connection hints with a single close button, which sends a back press to
 * the host activity.
 */
package com.syrodex.sousvide.cooker.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.sousvide.FragmentExt3;
import com.syrodex.sousvide.R;

/**
 * Hints used for connecting to Wifi
 */
public class WifiCookerHintsFragment extends FragmentExt3 {
	
	public static WifiCookerHintsFragment newInstance(Bundle bundle) {
		WifiCookerHintsFragment fragment = new WifiCookerHintsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_cooker_wifi_hints, container, false);
		
		((TextView) layout.findViewById(R.id.connection_wifi_hint_content)).setText(translation.getHintsList());
		((TextView) layout.findViewById(R.id.connection_wifi_button_configure)).setText(translation.getClose());
		
		// The button keeps the configure id but is labelled with the close text. Its only action
		// is a back press to the activity.
		layout.findViewById(R.id.connection_wifi_button_configure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		
		return layout;
	}
	
	@Override
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_5;
	}
}
