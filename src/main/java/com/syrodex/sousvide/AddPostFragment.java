/*
 * Builds a screen for writing a forum post: the user types a title and a body, picks one of ten
 * icons and taps add. onCreateView routes clicks from the add button and all ten icons to onClick,
 * and tints every icon the same grey. Icon taps keep a single selected view in
 * selectedPostIconView. The add tap turns that view into a string from "1" to "10" (or leaves it
 * empty), checks that a user is logged in and sends the post off the main thread through
 * addForumPost. The response comes back on the main thread: success opens the forum screen, and
 * failure shows a warning dialog.
 */
package com.syrodex.sousvide;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiCallFinishedListener;
import com.syrodex.sousvide.api.ApiResponse;

public class AddPostFragment extends FragmentExt3 implements View.OnClickListener {
    private static final String TAG = "AddPostFragment";

    /**
     * The icon the user last tapped; it stays null until an icon is tapped, and in that case the
     * post is sent with an empty icon string.
     */
    private View selectedPostIconView = null;
    private View mRootView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AddPostFragment.
     */
    public static AddPostFragment newInstance(Bundle bundle) {
        AddPostFragment fragment = new AddPostFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public AddPostFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_add_post, container, false);
        setContent(mRootView);

        setOnClick(R.id.add, this);
        setOnClick(R.id.ico1, this);
        setOnClick(R.id.ico2, this);
        setOnClick(R.id.ico3, this);
        setOnClick(R.id.ico4, this);
        setOnClick(R.id.ico5, this);
        setOnClick(R.id.ico6, this);
        setOnClick(R.id.ico7, this);
        setOnClick(R.id.ico8, this);
        setOnClick(R.id.ico9, this);
        setOnClick(R.id.ico10, this);
        // Opaque grey (alpha 255, each colour channel 180) that is applied as a colour filter to
        // all ten icons alike.
        int c = Color.argb(255, 180, 180, 180);
        ((ImageView)mRootView.findViewById(R.id.ico1)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico2)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico3)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico4)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico5)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico6)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico7)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico8)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico9)).setColorFilter(c);
        ((ImageView)mRootView.findViewById(R.id.ico10)).setColorFilter(c);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_ADD_POST);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // The post title comes from the field with id ingredients, and the body comes from
                // the field with id recipe.
                String title = ((TextView)mRootView.findViewById(R.id.ingredients)).getText().toString();
                String content = ((TextView) mRootView.findViewById(R.id.recipe)).getText().toString();
                String icon = "";
                // View.NO_ID matches no case, so icon stays "" when nothing was picked; for
                // example, a tap on the third icon earlier gives "3".
                switch (selectedPostIconView != null ? selectedPostIconView.getId() : View.NO_ID) {
                    case R.id.ico1:
                        icon = "1";
                        break;
                    case R.id.ico2:
                        icon = "2";
                        break;
                    case R.id.ico3:
                        icon = "3";
                        break;
                    case R.id.ico4:
                        icon = "4";
                        break;
                    case R.id.ico5:
                        icon = "5";
                        break;
                    case R.id.ico6:
                        icon = "6";
                        break;
                    case R.id.ico7:
                        icon = "7";
                        break;
                    case R.id.ico8:
                        icon = "8";
                        break;
                    case R.id.ico9:
                        icon = "9";
                        break;
                    case R.id.ico10:
                        icon = "10";
                        break;
                }

                AccountManager am = AccountManager.INSTANCE;
                // A guest only sees a warning dialog; break leaves the switch before progress is
                // shown or any request is made.
                if (!am.isUserLoggedIn()) {
                    Utils.showMessageDialog(getActivity(), R.string.forum_add_post_unregistered, R.string.warning, null);
                    break;
                }

                showProgress(true);
                // The logged-in user's id goes with the post, so this lookup must come after the
                // login check above.
                int userId = am.getLoggedUser().getUserId();
                addForumPost(title, content, icon, userId, new ApiCallFinishedListener<String>() {
                    @Override
                    public void onCallFinished(ApiResponse<String> data) {
                        // The response can arrive after the fragment has left its activity;
                        // getActivity() is then null and the UI calls below would fail, so the
                        // result is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        showProgress(false);
                        if (data.isSuccess()) {
                            showFragment(FragmentContainerActivity.FRAGMENT_FORUM, null);
                        } else {
                            // Shows the server's error message when there is one, and otherwise
                            // the localized generic failure text.
                            Utils.showMessageDialog(getActivity(), data.getErrorMessage() != null ? data.getErrorMessage() : getResources().getString(R.string.forum_add_post_failed), R.string.warning, null);
                        }
                    }
                });
                break;
            case R.id.ico1:
            case R.id.ico2:
            case R.id.ico3:
            case R.id.ico4:
            case R.id.ico5:
            case R.id.ico6:
            case R.id.ico7:
            case R.id.ico8:
            case R.id.ico9:
            case R.id.ico10:
                // Clears the previous icon before marking the tapped one, so at most one icon
                // shows as selected; tapping the same icon again leaves it selected.
                if (selectedPostIconView != null) {
                    selectedPostIconView.setSelected(false);
                }

                v.setSelected(true);
                selectedPostIconView = v;
                break;
        }
    }

    /**
     * Runs the API call on AsyncTask's shared thread pool rather than the default serial executor,
     * so it does not queue behind other AsyncTasks; onPostExecute hands the response to listener
     * on the main thread.
     */
    private void addForumPost(final String title, final String content, final String icon, final int userId, @NonNull final ApiCallFinishedListener<String> listener) {
        new AsyncTask<Void, Void, ApiResponse<String>>() {
            @Override
            protected ApiResponse<String> doInBackground(Void... voids) {
                return SousVideApplication.getInstance().getApi().addForumPost(title, content, icon, userId);
            }

            @Override
            protected void onPostExecute(ApiResponse<String> result) {
                listener.onCallFinished(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
