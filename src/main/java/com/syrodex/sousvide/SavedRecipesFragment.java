/*
 * Shows the logged-in user's saved recipes in a list and lets them open or delete each one. Every
 * resume reloads the list from the API and replaces the adapter's contents. A row tap opens the
 * cooking instruction screen, a name tap opens recipe detail, and the remove button deletes on the
 * server and then reloads. Both network calls run on AsyncTask's thread pool and deliver results
 * on the main thread through ApiCallFinishedListener. onResume depends on onCreateView having
 * already created mAdapter.
 */
package com.syrodex.sousvide;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiCallFinishedListener;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.models.SavedRecipe;

import java.util.ArrayList;
import java.util.List;

public class SavedRecipesFragment extends FragmentExt3 implements View.OnClickListener {

	public SavedRecipesFragment() {
		// Required empty public constructor
	}

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;
	private View mRootView;
	private ListView mList;
	/**
	 * Backing list handed to the adapter; ArrayAdapter keeps this list reference, so clear() and
	 * addAll() on the adapter change it directly.
	 */
	private List<SavedRecipe> mData;
	private RecipesAdapter mAdapter;

	public static SavedRecipesFragment newInstance(Bundle bundle) {
		SavedRecipesFragment fragment = new SavedRecipesFragment();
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
		mRootView = inflater.inflate(R.layout.fragment_saved_recipes, container, false);
		setContent(mRootView);

		((TextView) mRootView.findViewById(R.id.savedRecipesTitle)).setText(translation.getSavedRecipes());

		mList = (ListView) mRootView.findViewById(R.id.savedRecipesListView);

		// The adapter and row-click handling are set up only when the layout provides the list
		// view.
		if (mList != null) {
			mData = new ArrayList<SavedRecipe>();
			mAdapter = new RecipesAdapter(getActivity(), inflater, R.layout.row_saved_recipe, R.id.nameLabel, mData);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					SavedRecipe item = mAdapter.getItem(position);
					// Both branches pass the whole SavedRecipe under "recipe" with is_saved set to
					// true. A row with neither calculatorSteps nor recipe does nothing when
					// tapped.
					if (item != null) {
						if (item.calculatorSteps != null) {
							Bundle bundle = new Bundle();
							bundle.putParcelable("recipe", item);
							bundle.putBoolean("is_saved", true);
							showFragment(FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION, bundle);
						} else if (item.recipe != null) {
							Bundle bundle = new Bundle();
							bundle.putBoolean("is_saved", true);
							bundle.putParcelable("recipe", item);
							showFragment(FragmentContainerActivity.FRAGMENT_COOKING_INSTRUCTION, bundle);
						}
					}
				}
			});
		}

		return mRootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	@DrawableRes
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_7;
	}

	@Override
	public void onResume() {
		super.onResume();

		onRestoreFragment(FragmentContainerActivity.FRAGMENT_SAVED_RECIPES);

		AccountManager accountManager = AccountManager.INSTANCE;
		// A logged-out user gets a warning dialog instead of a request, and the list keeps
		// whatever it showed before.
		if (accountManager.isUserLoggedIn()) {
			showProgress(true);
			loadSavedRecipes(accountManager.getLoggedUser().getUserId(), new ApiCallFinishedListener<List<SavedRecipe>>() {
				@Override
				public void onCallFinished(ApiResponse<List<SavedRecipe>> response) {
					// A null activity means the fragment was detached while the request ran, so
					// the result is dropped before any UI is touched.
					if (getActivity() == null) {
						return;
					}

					showProgress(false);
					if (response.isSuccess()) {
						// Clearing before addAll replaces the list rather than appending to it, so
						// repeated resumes don't duplicate rows.
						mAdapter.clear();
						mAdapter.addAll(response.getResponse());
						mAdapter.notifyDataSetChanged();
					} else {
						Utils.showMessageDialog(getActivity(), R.string.recipe_saved_load_error, R.string.warning, null);
					}
				}
			});
		} else {
			Utils.showMessageDialog(getActivity(), R.string.recipe_saved_unregistered, R.string.warning, null);
		}
	}

	/**
	 * Inner, non-static adapter, so its row handlers can call the fragment's showProgress,
	 * showFragment and removeSavedRecipe and reach mAdapter.
	 */
	public class RecipesAdapter extends ArrayAdapter<SavedRecipe> {
		public LayoutInflater mInflater;
		public Context mCtx;

		public RecipesAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId, SavedRecipe[] objects) {
			super(context, resource, textViewResourceId, objects);
			mInflater = inflater;
			mCtx = context;
		}

		public RecipesAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId, List<SavedRecipe> objects) {
			super(context, resource, textViewResourceId, objects);
			mInflater = inflater;
			mCtx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the listeners below are set again on every bind to point at
			// this position's recipe.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_saved_recipe, null);
			}

			final SavedRecipe recipe = getItem(position);

			final int userId = AccountManager.INSTANCE.getLoggedUser().getUserId();
			convertView.findViewById(R.id.savedRecipeRemove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProgress(true);
					// The progress indicator stays visible across the delete and the reload that
					// follows, and the reload callback hides it. A failed delete hides it and
					// shows an error, while a failed reload leaves the list unchanged.
					removeSavedRecipe(recipe.id, userId, new ApiCallFinishedListener<Void>() {
						@Override
						public void onCallFinished(ApiResponse<Void> response) {
							if (getActivity() == null) {
								return;
							}

							if (response.isSuccess()) {
								loadSavedRecipes(userId, new ApiCallFinishedListener<List<SavedRecipe>>() {
									@Override
									public void onCallFinished(ApiResponse<List<SavedRecipe>> response) {
										showProgress(false);
										if (response.isSuccess()) {
											mAdapter.clear();
											mAdapter.addAll(response.getResponse());
											mAdapter.notifyDataSetChanged();
										}
									}
								});
							} else {
								showProgress(false);
								Utils.showMessageDialog(getActivity(), R.string.recipe_saved_remove_error, R.string.warning, null);
							}
						}
					});
				}
			});

			TextView nameV = (TextView) convertView.findViewById(R.id.nameLabel);
			if (recipe != null && nameV != null) {
				nameV.setText(recipe.name);
			}
			// Unlike the row tap, the name tap passes only the inner recipe object and opens the
			// detail screen.
			nameV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putParcelable("recipe", recipe.recipe);
					showFragment(FragmentContainerActivity.FRAGMENT_DETAIL_RECIPE, false, b, false);
				}
			});

			return convertView;
		}
	}

	/**
	 * Runs the fetch on AsyncTask's thread pool, so it doesn't queue behind other serial
	 * AsyncTasks. The listener is called on the main thread from onPostExecute.
	 */
	private void loadSavedRecipes(final int userId, @NonNull final ApiCallFinishedListener<List<SavedRecipe>> listener) {
		new AsyncTask<Void, Void, ApiResponse<List<SavedRecipe>>>() {
			@Override
			protected ApiResponse<List<SavedRecipe>> doInBackground(Void... voids) {
				return SousVideApplication.getInstance().getApi().getSavedRecipes(userId);
			}

			@Override
			protected void onPostExecute(ApiResponse<List<SavedRecipe>> result) {
				listener.onCallFinished(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Same pattern as loadSavedRecipes. The result carries only success or failure, with no
	 * payload.
	 */
	private void removeSavedRecipe(@NonNull final String savedRecipeId, final int userId,
								   @NonNull final ApiCallFinishedListener<Void> listener) {
		new AsyncTask<Void, Void, ApiResponse<Void>>() {
			@Override
			protected ApiResponse<Void> doInBackground(Void... voids) {
				return SousVideApplication.getInstance().getApi().removeSavedRecipe(savedRecipeId, userId);
			}

			@Override
			protected void onPostExecute(ApiResponse<Void> result) {
				listener.onCallFinished(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
