/*
 * Builds the account menu screen: a list of four rows whose labels come from translation, each row
 * opening a different destination when tapped. onCreateView sets up the list, adapter and title.
 * onResume refills the adapter each time the screen comes back. The click listener hands the
 * tapped label to rowClicked, which picks the target by comparing that label against the same
 * translation getters. The label text is therefore both the row users see and the key that decides
 * where a tap goes.
 */
package com.syrodex.sousvide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class MyAccountFragment extends FragmentExt3 {

    private ListView myAccountListView;

    /**
     * Backing list of the adapter; the adapter's clear and addAll change this list, so it always
     * holds the current row labels.
     */
    private List<String> mData;
    private MyAccountAdapter mAdapter;
    private ViewGroup rootView;

    public static MyAccountFragment newInstance(Bundle bundle) {
        MyAccountFragment myAccountFragment = new MyAccountFragment();
        myAccountFragment.setArguments(bundle);
        return myAccountFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_account, container, false);

        // Starts empty, and rows arrive only in onResume, so the list shows nothing before the
        // first resume.
        mData = new ArrayList<>();
        mAdapter = new MyAccountAdapter(getContext(), getLayoutInflater(), R.layout.row_recipe, R.id.text, mData);

        myAccountListView = rootView.findViewById(R.id.myAccountListView);
        // The click listener is attached only when the inflated layout actually contains the list
        // view.
        if (myAccountListView != null) {
            myAccountListView.setAdapter(mAdapter);
            myAccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the adapter's current labels, so tapping the first row
                    // after a refill yields the cooking-history label.
                    String name = mAdapter.getItem(position);
                    rowClicked(name);
                }
            });
        }

        final TextView title = rootView.findViewById(R.id.accountTitleView);
        title.setText(translation.getMyAccount());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading here rather than in onCreateView refreshes the labels every time the fragment
        // resumes.
        updateUI_load();
    }

    /**
     * Rebuilds the rows in a fixed order: cooking history, personal details, password change,
     * logout. Clearing first keeps repeated resumes from stacking duplicate rows, and each adapter
     * change notifies the list.
     */
    public void updateUI_load() {
        List<String> menuItems = new ArrayList<>();

        menuItems.add(translation.getCookingHistory());
        menuItems.add(translation.getPersonalDetails());
        menuItems.add(translation.getPasswordChange());
        menuItems.add(translation.getLogout());

        mAdapter.clear();
        mAdapter.addAll(menuItems);
    }

    /**
     * Compares the tapped label against each translated label in turn, and a label that matches
     * none does nothing. For example, the fourth row carries getLogout(), so a tap on it takes the
     * logout branch.
     */
    private void rowClicked(String rowId) {
        if (rowId.equals(translation.getPersonalDetails())) {
            Intent intent = new Intent(getContext(), PersonalDetailsActivity.class);
            intent.putExtra("type", rowId);
            startActivity(intent);
        } else if (rowId.equals(translation.getPasswordChange())) {
            Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
            startActivity(intent);
        } else if (rowId.equals(translation.getLogout())) {
            AccountManager.INSTANCE.logout();
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra("load_data", false);
            // CLEAR_TASK together with NEW_TASK empties the current task before login starts, so
            // Back cannot return to the account screens after logout.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (rowId.equals(translation.getCookingHistory())) {
            // Assumes the host is a MainActivity; any other host makes this cast throw.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showFragment(FragmentContainerActivity.FRAGMENT_COOKING_HISTORY, false, null, false);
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

            TextView look = view.findViewById(R.id.look);
            if (look != null) {
                look.setText(translation.getTakeALook());
            }

            String rowId = getItem(position);

            TextView textView = view.findViewById(R.id.rowTextView);
            if (rowId != null && textView != null) {
                textView.setText(rowId);
            }

            return view;
        }
    }

    /**
     * Background image resource this screen hands to its base class.
     */
    @DrawableRes
    @Override
    public int getBackgroundDrawable() {
        return R.drawable.bg_image_3;
    }

    @Override
    public boolean isStatusBarVisible() {
        return false;
    }
}
