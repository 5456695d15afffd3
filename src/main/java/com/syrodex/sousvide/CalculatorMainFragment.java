/*
 * Shows one level of a category tree read from the local database, chosen by parent id, with the
 * root category as default. Tapping a row reports the item to the host activity's top bar and then
 * looks up the item's children. If there are any, the same screen opens again for them; otherwise
 * the cooking instructions open with the item. The host's OnInterfaceUpdate, when present, keeps
 * the chosen items and is cleared when a fresh root level is created.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.db.DaoWpsCalculatorCategoryValueItem;
import com.syrodex.sousvide.models.WpsCalculatorCategoryValueItem;

import java.util.List;

/**
 * One level of the calculator tree: the items stored under parent_id. A choice is pushed on the
 * host's selection stack, then opens the next level, or the cooking instructions for a leaf.
 */
public class CalculatorMainFragment extends FragmentExt3 {

	public static final String ARG_USE_ICONS = "use_icons";
	public static final String ARG_PARENT_ID = "parent_id";

	private String mParentId;
	private boolean mUseIcons;
	private View mRootView;
	/**
	 * Null when the host activity does not implement OnInterfaceUpdate; then selections are not
	 * reported.
	 */
	private OnInterfaceUpdate mUpdateTopBar;
	private final DaoWpsCalculatorCategoryValueItem mDao = new DaoWpsCalculatorCategoryValueItem();

	public CalculatorMainFragment() {
		// Required empty public constructor
	}

	public static CalculatorMainFragment newInstance(Bundle bundle) {
		CalculatorMainFragment fragment = new CalculatorMainFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate, so the host is known when onCreate decides whether to
		// clear.
		if (activity instanceof OnInterfaceUpdate) {
			mUpdateTopBar = (OnInterfaceUpdate) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParentId = DaoWpsCalculatorCategoryValueItem.ROOT_CATEGORY;
		if (getArguments() != null) {
			mParentId = getArguments().getString(ARG_PARENT_ID, mParentId);
			// A missing key gives false. Deeper levels are opened without it, so only a level
			// whose arguments set it shows icons.
			mUseIcons = getArguments().getBoolean(ARG_USE_ICONS);
		}
		// The first level starts a new run, so no earlier selections are left on the stack.
		if (savedInstanceState == null && mUpdateTopBar != null
				&& DaoWpsCalculatorCategoryValueItem.ROOT_CATEGORY.equals(mParentId)) {
			// A null savedInstanceState check skips the clear when the fragment is recreated after
			// a configuration change, which keeps the selections made so far.
			mUpdateTopBar.clearItems();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_calculator_main, container, false);
		setContent(mRootView);

		setTextView(R.id.calculatorTitle, translation.getCalculator());

		// Queried on the main thread each time the view is built.
		List<WpsCalculatorCategoryValueItem> items = mDao.loadItemsByParentID(mParentId, getDb());
		final ItemAdapter adapter = new ItemAdapter(getActivity(), inflater, items);
		ListView list = (ListView) mRootView.findViewById(R.id.calculatorListView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemClicked(adapter.getItem(position));
			}
		});
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		onRestoreFragment(FragmentContainerActivity.FRAGMENT_PAGE_CALCULATOR);
	}

	private void itemClicked(WpsCalculatorCategoryValueItem item) {
		if (mUpdateTopBar != null) {
			mUpdateTopBar.selectItem(item);
		}

		Bundle bundle = new Bundle();
		// Each tap queries the database again to tell a branch from a leaf.
		List<WpsCalculatorCategoryValueItem> children = mDao.loadItemsByParentID(item.uniqueID, getDb());
		if (children != null && !children.isEmpty()) {
			// E.g. a row with uniqueID 2806 that has children opens a level whose parent_id is
			// 2806.
			bundle.putString(ARG_PARENT_ID, item.uniqueID);
			showFragment(FragmentContainerActivity.FRAGMENT_PAGE_CALCULATOR, true, bundle, false);
		} else {
			// A leaf carries the temperature, time and instructions.
			bundle.putParcelable(CookingInstructionsFragment.ARG_ITEM, item);
			// The leaf's own level id goes along with it.
			bundle.putString(CookingInstructionsFragment.ARG_PARENT_ID, mParentId);
			showFragment(FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION, true, bundle, false);
		}
	}

	@Override
	@DrawableRes
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_5;
	}

	/**
	 * Icons of the food categories, by uniqueID, as in the cooking instructions' top bar.
	 */
	@DrawableRes
	private static int getIcon(String uniqueID) {
		// Unknown ids give 0, which the adapter treats as no icon.
		switch (uniqueID) {
			case "2806":
				return R.drawable.calc_meat;
			case "3213":
				return R.drawable.calc_poultry;
			case "3280":
				return R.drawable.calc_game;
			case "3381":
				return R.drawable.calc_fish;
			case "3611":
				return R.drawable.calc_vegetables;
			case "3527":
				return R.drawable.calc_fruit;
		}
		return 0;
	}

	public class ItemAdapter extends ArrayAdapter<WpsCalculatorCategoryValueItem> {
		public LayoutInflater mInflater;

		public ItemAdapter(Context context, LayoutInflater inflater, List<WpsCalculatorCategoryValueItem> objects) {
			// The row layout and text view are also given to the base class, though getView
			// inflates and fills the row itself.
			super(context, R.layout.row_calculator_main, R.id.calculatorItemText, objects);
			this.mInflater = inflater;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Recycled rows are reused, so every field is set again below.
			if (v == null) {
				v = mInflater.inflate(R.layout.row_calculator_main, parent, false);
			}
			WpsCalculatorCategoryValueItem item = getItem(position);

			((TextView) v.findViewById(R.id.calculatorItemText)).setText(item.val);

			ImageView icon = (ImageView) v.findViewById(R.id.calculatorItemIcon);
			int iconId = mUseIcons && item.uniqueID != null ? getIcon(item.uniqueID) : 0;
			// Resource 0 clears the image, so a recycled row does not keep an earlier icon.
			icon.setImageResource(iconId);
			icon.setVisibility(iconId != 0 ? View.VISIBLE : View.GONE);
			return v;
		}
	}
}
