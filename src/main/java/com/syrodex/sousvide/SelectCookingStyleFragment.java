/*
 * Shows a menu screen where the user picks between calculator-guided and manual cooking, with
 * translated labels. Clicks on the two tiles are routed through this fragment's onClick to the
 * matching page fragment.
 */
package com.syrodex.sousvide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.sousvide.db.DaoWpsCalculatorCategoryValueItem;

public class SelectCookingStyleFragment extends FragmentExt3 implements View.OnClickListener {

	public SelectCookingStyleFragment() {
		// Required empty public constructor
	}

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	private View mRootView;

	public static SelectCookingStyleFragment newInstance(Bundle bundle) {
		SelectCookingStyleFragment fragment = new SelectCookingStyleFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_select_cooking_style, container, false);
		setContent(mRootView);

		((TextView) mRootView.findViewById(R.id.selectCookingStyleLabel)).setText(
				translation.getSelectCookingStyle());
		((TextView) mRootView.findViewById(R.id.calculator_str)).setText(
				translation.getCalculator());
		((TextView) mRootView.findViewById(R.id.manual_str)).setText(
				translation.getManual());

		// The fragment handles clicks for both tiles, and onClick tells them apart by view id.
		setOnClick(R.id.manual, this);
		setOnClick(R.id.calculator, this);

		return mRootView;
	}

	@Override
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_5;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.calculator:
				Bundle extras = new Bundle();
				extras.putBoolean("use_icons", true);
				// The calculator opens at the root category with icons shown. The same page is
				// presumably reused for deeper categories with other parent_id values.
				extras.putString("parent_id", DaoWpsCalculatorCategoryValueItem.ROOT_CATEGORY);
				showFragment(FragmentContainerActivity.FRAGMENT_PAGE_CALCULATOR, true, extras, false);
				break;

			case R.id.manual:
				// The manual page receives no arguments.
				showFragment(FragmentContainerActivity.FRAGMENT_PAGE_MANUAL, true, null, false);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		onRestoreFragment(FragmentContainerActivity.FRAGMENT_SELECT_COOKING_STYLE);
	}
}
