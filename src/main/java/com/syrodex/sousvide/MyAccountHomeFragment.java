/*
 * Older account menu, marked deprecated, whose rows are four fixed English labels that also serve
 * as the keys for tap handling. onCreateView builds the list and adapter. onResume calls the base
 * class's restore hook with the account page id and then refills the rows. A tap passes the row's
 * label to rowClicked, which opens personal details, saved recipes, password change or logout.
 * Unlike a translated menu, editing one of these constants changes both what users see and what
 * rowClicked matches.
 */
package com.syrodex.sousvide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class MyAccountHomeFragment extends FragmentExt3 {

	/**
	 * Each constant is both a row's text and the key rowClicked compares against, so display and
	 * dispatch cannot drift apart.
	 */
	public static final String MENUITEM_PERSONAL_DETAILS = "Personal details";
	public static final String MENUITEM_SAVED_RECIPES = "Saved Recipes";
	public static final String MENUITEM_PASSWORD_CHANGE = "Password Change";
	public static final String MENUITEM_LOGOUT = "Logout";

	private View mRootView;

	private ListView myAccountListView;

	private List<String> mData;
	private MyAccountAdapter mAdapter;

	public static MyAccountHomeFragment newInstance(Bundle bundle) {
		MyAccountHomeFragment myAccountHomeFragment = new MyAccountHomeFragment();
		myAccountHomeFragment.setArguments(bundle);
		return myAccountHomeFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(
				R.layout.fragment_my_account_home, container, false);
		
		setContent(mRootView);

		// Starts empty; onResume supplies the rows.
		mData = new ArrayList<String>();
		mAdapter = new MyAccountAdapter(getActivity(), inflater, R.layout.row_recipe, R.id.text, mData);

		myAccountListView = (ListView) mRootView.findViewById(R.id.myAccountListView);
		if (myAccountListView != null) {
			myAccountListView.setAdapter(mAdapter);
			myAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String name = mAdapter.getItem(position);
					rowClicked(name);
				}
			});
		}

		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs before the list refill on every resume.
		onRestoreFragment(FragmentContainerActivity.FRAGMENT_PAGE_ACCOUNT);

		updateUI_load();
	}

	public void updateUI_load() {
		// This list is fixed-size, but only its elements are copied into the adapter, so the
		// adapter's own backing list stays mutable.
		List<String> menuItems = Arrays.asList(
				MENUITEM_PERSONAL_DETAILS,
				MENUITEM_SAVED_RECIPES,
				MENUITEM_PASSWORD_CHANGE,
				MENUITEM_LOGOUT);

		// Clearing first prevents duplicate rows when the screen resumes again.
		mAdapter.clear();
		mAdapter.addAll(menuItems);
	}

	private void rowClicked(String rowId) {
		// A label that matches none of the four constants falls through every branch and does
		// nothing.
		if (rowId.equals(MENUITEM_PERSONAL_DETAILS)) {
			Intent intent = new Intent(getActivity(), PersonalDetailsActivity.class);
			intent.putExtra("type", rowId);
			startActivity(intent);
		} else if (rowId.equals(MENUITEM_SAVED_RECIPES)) {
			// Saved recipes opens as a fragment through the base class, not as a new activity.
			showFragment(FragmentContainerActivity.FRAGMENT_SAVED_RECIPES);
		} else if (rowId.equals(MENUITEM_PASSWORD_CHANGE)) {
			Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
			startActivity(intent);
		} else if (rowId.equals(MENUITEM_LOGOUT)) {
            AccountManager.INSTANCE.logout();
    		Intent intent = new Intent(getActivity(), LoginActivity.class);
	        intent.putExtra("load_data", false);
	        // Without CLEAR_TASK the task is not emptied, so the finish() call below is what
	        // removes the current activity from behind the login screen.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		}
	}

	public class MyAccountAdapter extends ArrayAdapter<String> {
		public LayoutInflater mInflater;
		public Context mCtx;

		public MyAccountAdapter(Context context, LayoutInflater inflater, int resource, int textResourceId, String[] data) {
			super(context, resource, textResourceId, data);
			mInflater = inflater;
			mCtx = context;
		}

		public MyAccountAdapter(Context context, LayoutInflater inflater, int resource, int textResourceId, List<String> data) {
			super(context, resource, textResourceId, data);
			mInflater = inflater;
			mCtx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				view = mInflater.inflate(R.layout.row_simple, null);
			} else {
				view = convertView;
			}

			String rowId = getItem(position);

			// The label text is set again on every call, so recycled rows also show it.
			final TextView look = view.findViewById(R.id.look);
			if (look != null) {
				look.setText(translation.getTakeALook());
			}

			TextView textView = (TextView) view.findViewById(R.id.rowTextView);
			if (rowId != null && textView != null) {
				textView.setText(rowId);
			}

			return view;
		}
	}
}
