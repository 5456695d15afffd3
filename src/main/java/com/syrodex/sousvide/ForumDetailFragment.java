/*
 * Shows one forum post received as a Parcelable argument, fills the layout with its title, date,
 * author, counts, text and comments, and lets the user add a comment, like the post or share it.
 * Each action runs an API call on AsyncTask's thread pool and, on success, calls reloadForumPost,
 * which fetches the whole post list, finds the entry with the same postId, replaces mPost and
 * redraws the comments and counters. Sharing starts another activity with startActivityForResult,
 * and onActivityResult then reports the share to the API. mPost and mRootView are shared by every
 * method: onCreate must set mPost before onCreateView builds mRootView, and the background tasks
 * read mPost.postId while they run.
 */
package com.syrodex.sousvide;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.api.ApiCallFinishedListener;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.models.ForumComment;
import com.syrodex.sousvide.models.ForumPost;

import java.util.List;

public class ForumDetailFragment extends FragmentExt3 implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult in sendShareForumPostIntent, so that
     * onActivityResult can tell the share activity's result apart from any other.
     */
    private static final int SHARE_INTENT_REQUEST_CODE = 1000;

    public static final String ARG_POST = "post";

    private String mParam1;
    private String mParam2;

    private static final String TAG = "ForumDetailFragment";

    /**
     * The post on screen, set from the arguments in onCreate and replaced by the fresh copy each
     * time reloadForumPost finds a matching postId.
     */
    private ForumPost mPost;

    /**
     * Kept after onCreateView so the asynchronous callbacks and showComments can look up child
     * views after inflation.
     */
    private View mRootView;

    public ForumDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is expected to hold a ForumPost under ARG_POST; without it mPost stays null and
     * onCreateView leaves the content views as the layout defines them.
     */
    public static ForumDetailFragment newInstance(Bundle bundle) {
        ForumDetailFragment fragment = new ForumDetailFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when newInstance was not used, so the post is read only when
        // arguments exist.
        if (getArguments() != null) {
            mPost = getArguments().getParcelable(ARG_POST);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_forum_detail, container, false);
        setContent(mRootView);

        // The share and like icons are tinted and wired before the mPost null check, so they
        // respond to clicks even when no post was supplied.
        ImageView imageView = (ImageView) mRootView.findViewById(R.id.forum_detail_share);
        imageView.setColorFilter(getResources().getColor(R.color.cervena));
        imageView.setOnClickListener(this);

        imageView = (ImageView) mRootView.findViewById(R.id.forum_detail_like);
        imageView.setColorFilter(getResources().getColor(R.color.cervena));
        imageView.setOnClickListener(this);

        if (mPost != null) {
            // post_image
            imageView = (ImageView) mRootView.findViewById(R.id.post_image);
            // Maps the post's image code to a bundled icon, for example "3" to iconchefhat; any
            // value outside "1" to "10" matches no case and the view keeps the layout's image. A
            // switch on a String calls hashCode on it, so mPost.image must not be null here.
            switch (mPost.image)
            {
                case "1":
                    imageView.setImageResource(R.drawable.iconbroccoli);
                    break;
                case "2":
                    imageView.setImageResource(R.drawable.iconcheese);
                    break;
                case "3":
                    imageView.setImageResource(R.drawable.iconchefhat);
                    break;
                case "4":
                    imageView.setImageResource(R.drawable.iconchilli);
                    break;
                case "5":
                    imageView.setImageResource(R.drawable.iconcookingpot);
                    break;
                case "6":
                    imageView.setImageResource(R.drawable.iconfryingpan);
                    break;
                case "7":
                    imageView.setImageResource(R.drawable.iconknife);
                    break;
                case "8":
                    imageView.setImageResource(R.drawable.iconmeat);
                    break;
                case "9":
                    imageView.setImageResource(R.drawable.iconmeatonbone);
                    break;
                case "10":
                    imageView.setImageResource(R.drawable.iconsaladbowl);
                    break;
            }

            // title
            TextView textView = (TextView) mRootView.findViewById(R.id.text1);
            if (textView != null) {
                String text = mPost.title;

                textView.setText(text);
            }

            // date
            textView = (TextView) mRootView.findViewById(R.id.text2);
            if (textView != null) {
                // String concatenation turns a null date into the text "null", so no separate null
                // check is needed to avoid a crash.
                String text = "Added on: " + mPost.date;

                textView.setText(text);
            }

            // user name
            textView = (TextView) mRootView.findViewById(R.id.text3);
            if (textView != null) {
                String userName = mPost.user_name;
                // A missing or empty author name is shown as "Anonymous", giving for example "by
                // User: Anonymous".
                if (userName == null || userName.isEmpty()) {
                    userName = "Anonymous";
                }

                String text = "by User: " + userName;

                textView.setText(text);
            }

            // like TextView
            textView = (TextView) mRootView.findViewById(R.id.like);
            if (textView != null) {
                // getQuantityString picks the plural form for the count, so with 3 likes the text
                // becomes "3 " followed by the form that str_like defines for that quantity.
                String likeString = getResources().getQuantityString(R.plurals.str_like, mPost.likes);
                String text = String.format("%d %s", mPost.likes, likeString);

                textView.setText(text);
            }

            // share TextView
            textView = (TextView) mRootView.findViewById(R.id.share);
            if (textView != null) {
                String shareString = getResources().getQuantityString(R.plurals.str_share, mPost.shares);
                String text = String.format("%d %s", mPost.shares, shareString);

                textView.setText(text);
            }

            // comment TextView
            textView = (TextView) mRootView.findViewById(R.id.comment);
            if (textView != null) {
                String commentString = getResources().getQuantityString(R.plurals.str_comment, mPost.mComments.size());
                String text = String.format("%d %s", mPost.mComments.size(), commentString);

                textView.setText(text);
            }

            // img
            imageView = (ImageView) mRootView.findViewById(R.id.img);
            if (imageView != null) {
                // The avatar is always the same bundled drawable, loaded through Glide, whatever
                // the post contains.
                Glide.with(getActivity()).load(R.drawable.forum_avatar1).into(imageView);
            }

            // post_text
            textView = (TextView) mRootView.findViewById(R.id.post_text);
            if (textView != null) {
                textView.setText(mPost.post_text);
            }

            // Routes taps on the add-comment control to onClick, where the add_comment case
            // handles them.
            setOnClick(R.id.add_comment, this);

            // display comments
            showComments(mPost.mComments);
        }

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment comes back to the foreground, passing this screen's
        // FRAGMENT_FORUM_DETAIL constant.
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_FORUM_DETAIL);
    }

    @Override
    public void onClick(View v) {
        final AccountManager accountManager = AccountManager.INSTANCE;
        // The like and add-comment branches call showProgress(true) and rely on the completion
        // callbacks, or on likeForumPost's logged-out branch, to call showProgress(false).
        switch (v.getId()) {
            case R.id.add_comment:
                final String commentString = getEditString(R.id.comment_text);
                // TextUtils.isEmpty is true for both null and "", and this check runs before the
                // login check, so empty input is reported even to a user who is not logged in.
                if (TextUtils.isEmpty(commentString)) {
                    Utils.showMessageDialog(getActivity(), getResources().getString(R.string.forum_detail_comment_missing),
                            R.string.warning, null);
                    return;
                }

                if (accountManager.isUserLoggedIn()) {
                    showProgress(true);
                    // The user id is read here on the main thread before the task starts; the like
                    // and share tasks read it later on the worker thread instead.
                    addPostComment(commentString, accountManager.getLoggedUser().getUserId(), new ApiCallFinishedListener<Void>() {
                        @Override
                        public void onCallFinished(final ApiResponse<Void> response) {
                            if (response.isSuccess()) {
                                // After a successful comment, the post is reloaded so the new
                                // comment appears; the reload also clears the comment field and
                                // calls showProgress(false) itself before this listener runs.
                                reloadForumPost(new ApiCallFinishedListener<List<ForumPost>>() {
                                    @Override
                                    public void onCallFinished(ApiResponse<List<ForumPost>> response) {
                                        showProgress(false);
                                    }
                                });
                            }
                            else {
                                showProgress(false);
                                Utils.showMessageDialogWithOneButton(getActivity(), getResources().getString(R.string.forum_detail_comment_sending_failure),
                                        R.string.warning, null);
                            }
                        }
                    });
                }
                else {
                    Utils.showMessageDialogWithOneButton(getActivity(), getResources().getString(R.string.forum_detail_log_in_to_post_comment),
                            R.string.warning, null);
                }
                break;
            case R.id.forum_detail_like:
                showProgress(true);
                likeForumPost(new ApiCallFinishedListener<Void>() {
                    @Override
                    public void onCallFinished(final ApiResponse<Void> response) {
                        if (response.isSuccess()) {
                            reloadForumPost(new ApiCallFinishedListener<List<ForumPost>>() {
                                @Override
                                public void onCallFinished(ApiResponse<List<ForumPost>> response) {
                                    showProgress(false);
                                }
                            });
                        }
                        else {
                            showProgress(false);
                            Utils.showMessageDialogWithOneButton(getActivity(), getResources().getString(R.string.forum_detail_like_failure),
                                    R.string.warning, null);
                        }
                    }
                });
                break;
            case R.id.forum_detail_share:
                // Only starts the share activity; the share is reported to the API later, in
                // onActivityResult.
                sendShareForumPostIntent();
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not examined, so the share is reported to the API however the share
        // activity returns.
        if (requestCode == SHARE_INTENT_REQUEST_CODE) {
            showProgress(true);
            // shareForumPost checks the login again, because the user may log out while the share
            // activity is open.
            shareForumPost(new ApiCallFinishedListener<Void>() {
                @Override
                public void onCallFinished(final ApiResponse<Void> response) {
                    if (response.isSuccess()) {
                        reloadForumPost(new ApiCallFinishedListener<List<ForumPost>>() {
                            @Override
                            public void onCallFinished(ApiResponse<List<ForumPost>> response) {
                                showProgress(false);
                            }
                        });
                    }
                    else {
                        showProgress(false);
                        Utils.showMessageDialogWithOneButton(getActivity(), getResources().getString(R.string.forum_detail_share_failure),
                                R.string.warning, null);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the comment list in the comment_list container from row_comment rows, using one row
     * per comment.
     */
    private void showComments(List<ForumComment> comments) {
        LinearLayout linearLayout = (LinearLayout) mRootView.findViewById(R.id.comment_list);
        if (linearLayout != null) {
            // The size test reads mPost.mComments rather than the parameter; every caller passes
            // mPost.mComments, so the two are the same list. When the list is empty the container
            // is left as it was.
            if (mPost.mComments.size() > 0) {
                linearLayout.removeAllViews();
                for (ForumComment comment : comments) {
                    // Inflating with a null parent creates a detached row, so layout parameters
                    // come from the row's own root element.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.row_comment, null);
                    if (view != null) {
                        TextView textView = (TextView) view.findViewById(R.id.comment_s);
                        textView.setText(comment.comment_text);
                        textView = (TextView) view.findViewById(R.id.comment_u);
                        textView.setText(comment.user_name);

                        // Padding and background are cleared only when a user image URL exists, so
                        // rows without one keep the layout's placeholder styling.
                        if (comment.user_image != null && !comment.user_image.isEmpty()) {
                            ImageView imageView = (ImageView) view.findViewById(R.id.comment_img);
                            imageView.setPadding(0, 0, 0, 0);
                            imageView.setBackground(null);
                            Glide.with(getActivity()).load(comment.user_image).into(imageView);
                        }

                        // find root view
                        View rootView = view.findViewById(R.id.root);

                        // now remove root view from view
                        ((ViewGroup) view).removeView(rootView);

                        linearLayout.addView(rootView);
                    }
                }
            }
        }
    }

    private void addPostComment(final String comment, final int userId, final ApiCallFinishedListener<Void> listener) {
        // Runs the API call on AsyncTask's thread pool so it does not block the main thread;
        // onPostExecute runs back on the main thread, where the listener may touch views.
        new AsyncTask<Void, Void, ApiResponse<Void>>() {
            @Override
            protected ApiResponse<Void> doInBackground(Void... params) {
                return SousVideApplication.getInstance().getApi().addForumPostComment(mPost.postId, comment, userId);
            }
            @Override
            protected void onPostExecute(final ApiResponse<Void> response) {
                listener.onCallFinished(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches every forum post, because only the full list is requested, and updates this screen
     * from the entry whose postId equals mPost.postId.
     */
    private void reloadForumPost(final ApiCallFinishedListener<List<ForumPost>> listener) {
        new AsyncTask<Void, Void, ApiResponse<List<ForumPost>>>() {
            @Override
            protected ApiResponse<List<ForumPost>> doInBackground(Void... voids) {
                return SousVideApplication.getInstance().getApi().getForumPosts();
            }

            @Override
            protected void onPostExecute(final ApiResponse<List<ForumPost>> response) {
                if (response.isSuccess()) {
                    // The comment field is cleared only after a successful reload, so a failed
                    // reload leaves the typed text in place.
                    setEditText(R.id.comment_text, "");

                    // find current post
                    List<ForumPost> posts = response.getResponse();
                    // The loop does not stop at the first match, so if postIds repeat the last
                    // matching post wins; with no match mPost and the counters stay unchanged.
                    for (ForumPost post : posts) {
                        if (mPost.postId.equals(post.postId)) {
                            mPost = post;

                            // display refreshed comments
                            showComments(mPost.mComments);

                            // Unlike onCreateView, these lookups are not null-checked, so the
                            // layout must contain the comment, like and share views.
                            TextView textView = (TextView) mRootView.findViewById(R.id.comment);
                            String text = String.format("%d %s", mPost.mComments.size(),
                                    getResources().getQuantityString(R.plurals.str_comment, mPost.mComments.size()));

                            textView.setText(text);

                            textView = (TextView) mRootView.findViewById(R.id.like);
                            text = String.format("%d %s", mPost.likes,
                                    getResources().getQuantityString(R.plurals.str_like, mPost.likes));

                            textView.setText(text);

                            textView = (TextView) mRootView.findViewById(R.id.share);
                            text = String.format("%d %s", mPost.shares,
                                    getResources().getQuantityString(R.plurals.str_share, mPost.shares));

                            textView.setText(text);
                        }
                    }
                }
                else {
                    Utils.showMessageDialogWithOneButton(getActivity(), getResources().getString(R.string.forum_detail_comment_load_failure),
                            R.string.warning, null);
                }

                // Progress is hidden on both outcomes before the listener runs, so listeners that
                // also call showProgress(false) repeat a call already made.
                showProgress(false);

                if (listener != null) {
                    listener.onCallFinished(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sendShareForumPostIntent() {
        AccountManager accountManager = AccountManager.INSTANCE;
        if (accountManager.isUserLoggedIn()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The shared text is the title, a newline, then the post body, for example
            // "Title\nBody".
            intent.putExtra(Intent.EXTRA_TEXT, mPost.title + "\n" + mPost.post_text);
            intent.setType("text/plain");
            // The result comes back through onActivityResult with SHARE_INTENT_REQUEST_CODE, which
            // then reports the share.
            startActivityForResult(intent, SHARE_INTENT_REQUEST_CODE);
        }
        else {
            // Logged-out users get a warning and no share activity starts, so onActivityResult is
            // never reached for them.
            Utils.showMessageDialog(getActivity(), R.string.forum_detail_log_in_to_share_post, R.string.warning, null);
        }
    }

    private void shareForumPost(@NonNull final ApiCallFinishedListener<Void> listener) {
        final AccountManager accountManager = AccountManager.INSTANCE;
        if (accountManager.isUserLoggedIn()) {
            new AsyncTask<Void, Void, ApiResponse<Void>>() {
                @Override
                protected ApiResponse<Void> doInBackground(Void... params) {
                    // getLoggedUser is called on the worker thread when the task runs, not when it
                    // is created.
                    return SousVideApplication.getInstance().getApi().shareForumPost(mPost.postId, accountManager.getLoggedUser().getUserId());
                }

                @Override
                protected void onPostExecute(final ApiResponse<Void> response) {
                    // Called on the main thread; onActivityResult's listener either reloads the
                    // post or hides progress and shows a failure dialog.
                    listener.onCallFinished(response);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            // Hides the progress that onActivityResult showed; the listener is never called here.
            showProgress(false);
            Utils.showMessageDialog(getActivity(), R.string.forum_detail_log_in_to_share_post, R.string.warning, null);
        }
    }

    /**
     * Registers a like by the logged-in user for mPost; the caller has already called
     * showProgress(true).
     */
    private void likeForumPost(@NonNull final ApiCallFinishedListener<Void> listener) {
        final AccountManager accountManager = AccountManager.INSTANCE;
        if (accountManager.isUserLoggedIn()) {
            new AsyncTask<Void, Void, ApiResponse<Void>>() {
                @Override
                protected ApiResponse<Void> doInBackground(Void... params) {
                    // Like the share call, this reads the logged user on the worker thread, after
                    // the login check on the main thread.
                    return SousVideApplication.getInstance().getApi().likeForumPost(mPost.postId, accountManager.getLoggedUser().getUserId());
                }

                @Override
                protected void onPostExecute(final ApiResponse<Void> response) {
                    listener.onCallFinished(response);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            // The listener is never called when logged out, so progress shown by onClick is hidden
            // here before the warning appears.
            showProgress(false);
            Utils.showMessageDialog(getActivity(), R.string.forum_detail_log_in_to_like_post, R.string.warning, null);
        }
    }
}
