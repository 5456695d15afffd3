/*
 * Shows forum posts fetched from the app API in a list, lets the user reorder them with a spinner,
 * and opens a detail screen when a row is tapped. onCreateView builds the list, its PostAdapter
 * over mData, and the sort spinner. onResume then calls loadData, which fetches posts on a
 * background thread and, back on the UI thread, refills the adapter and re-applies the sort chosen
 * in the spinner. loadData reads mAdapter, mList and dropdown, so the view must be created before
 * it runs. When attached to a MainActivity, the fragment registers itself as that activity's event
 * listener, and any event it receives opens the add-post screen.
 */
package com.syrodex.sousvide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.syrodex.sousvide.api.ApiResponse;
import com.syrodex.sousvide.models.ForumPost;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ForumFragment extends FragmentExt3 implements OnFragmentEvent
{


    private static final String TAG = "ForumFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Both date comparators parse ForumPost.date with this pattern. A date that doesn't match
     * makes the pair compare as equal rather than failing the sort.
     */
    private SimpleDateFormat forumPostsDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String mParam1;
    private String mParam2;

    /**
     * Wraps mData, so the adapter's clear, addAll and sort all act on that same list.
     */
    private PostAdapter mAdapter;
    private List<ForumPost> mData;
    private ListView mList;
    private View mRootView;

    /**
     * The selected index decides the sort order, and loadData reads it again after each fetch so
     * new data keeps the user's chosen order.
     */
    private Spinner dropdown;

    public static ForumFragment newInstance(Bundle args)
    {
        ForumFragment fragment = new ForumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ForumFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_forum, container, false);


        setContent(mRootView);

        // A new list is created each time the view is created, so rows from an earlier view are
        // not carried over.
        mData = new ArrayList<>();
        // getView below inflates row_forum and fills every field itself, so the text view id
        // passed here never receives row text.
        mAdapter = new PostAdapter(getActivity(), inflater, R.layout.row_forum, R.id.text, mData);
        mList = (ListView) mRootView.findViewById(R.id.list);
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tapped post goes to the detail screen as a Parcelable under the key "post".
                ForumPost post = mAdapter.getItem(i);
                Bundle bundle = new Bundle();
                bundle.putParcelable("post", post);
                showFragment(FragmentContainerActivity.FRAGMENT_FORUM_DETAIL, bundle);
            }
        });



        // The order of these labels must match the cases 0 to 3 in sortForumPosts, because the
        // selected index is passed straight through.
        String[] items = new String[]{"Newest - Oldest", "Oldest - Newest", "Most popular", "Least Popular"};

        dropdown = (Spinner) mRootView.findViewById(R.id.forumSpinner);

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.row_forum_sort_spinner, items);
        dropdown.setAdapter(adapter);

        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Re-sorts the posts the adapter already holds; no new fetch is made.
                sortForumPosts(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return mRootView;
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // If the host is not a MainActivity, the cast throws and is swallowed, and the fragment is
        // simply not registered for events.
        try
        {
            // Register event listener
            MainActivity owner = (MainActivity) activity;
            owner.setOnFragmentEvent(this);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs every time the fragment returns to the foreground, so the list is fetched again
        // after the user comes back from the detail or add-post screens.
        onRestoreFragment(FragmentContainerActivity.FRAGMENT_FORUM);
        loadData();
    }

    public void loadData()
    {
        // Show progress
        showProgress(true);

        // Load forum posts in background thread
        Tasks.executeInBackground(getActivity(), new BackgroundWork<ApiResponse<List<ForumPost>>>()
        {

            // Runs off the UI thread, so it must not touch views. Any exception thrown here goes
            // to onError below instead of onSuccess.
            @Override
            public ApiResponse<List<ForumPost>> doInBackground() throws Exception
            {
                //Call API to get forum posts
                return SousVideApplication.getInstance().getApi().getForumPosts();
            }
        },
                // This code will be executed on the UI thread after the posts have been loaded
                new Completion<ApiResponse<List<ForumPost>>>()
        {
            // Reaching this point only means the call didn't throw; the response itself can still
            // report failure, which the else branch handles.
            @Override
            public void onSuccess(Context context, ApiResponse<List<ForumPost>> result)
            {
                // Hide progress
                showProgress(false);
                // Check result
                if (result.isSuccess())
                {
                    //Fill view
                    mAdapter.clear();
                    mAdapter.addAll(result.getResponse());
                    // Sorting after addAll keeps the spinner's order, for example "Most popular"
                    // stays in effect after a refresh.
                    sortForumPosts(dropdown.getSelectedItemPosition());
                    mAdapter.notifyDataSetChanged();
                    mList.setSelection(mList.getSelectedItemPosition());
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context)
                            .setTitle(R.string.warning)
                            .setPositiveButton(translation.getOk(), null);

                    // The server's own error text is preferred; the string resource is used only
                    // when the response has no message.
                    if(result.getErrorMessage()!=null)
                        builder.setMessage(result.getErrorMessage());
                    else
                        builder.setMessage(R.string.forum_load_data_error_dialog_message);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            // Called when doInBackground threw, for example on a network failure. The user sees a
            // fixed English message.
            @Override
            public void onError(Context context, Exception e)
            {
                // Hide progress
                showProgress(false);

                // Show a default error message to user
                Utils.showMessageDialog(context, "An error occurred while loading data.", R.string.warning, null);
            }
        });
    }

    private void filterPressed(LinearLayout linearLayout)
    {

    }

    private void sortByString(String sortType)
    {

    }


    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        switch (pos)
        {
            default:
                break;
        }
    }

    @Override
    public void onEvent(int eventType, Bundle data)
    {
        // eventType and data are ignored, so every event opens the add-post screen, but only while
        // the fragment is attached to its activity.
        if (isAdded())
        {
            showFragment(FragmentContainerActivity.FRAGMENT_ADD_POST, null);
        }
    }

    /**
     * Renders one post per row. A missing view in the row layout is skipped instead of causing a
     * crash.
     */
    public class PostAdapter extends ArrayAdapter<ForumPost>
    {
        public LayoutInflater mInflater;

        public PostAdapter(Context context, LayoutInflater inflater, int resource, int textViewResourceId, List<ForumPost> objects)
        {
            super(context, resource, textViewResourceId, objects);
            mInflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // A recycled row is reused as is, so every field set below overwrites what the
            // previous post left in it.
            if (v == null)
            {
                v = mInflater.inflate(R.layout.row_forum, null);
            }

            ForumPost o = getItem(position);

            TextView text1 = (TextView) v.findViewById(R.id.text1);

            if (text1 != null) text1.setText(o.title);

            TextView text2 = (TextView) v.findViewById(R.id.text2);
            if (text2 != null) text2.setText("Added on: " + o.date);

            TextView text3 = (TextView) v.findViewById(R.id.text3);
            // A null or empty user_name shows as "by User: Anonymous".
            if (text3 != null) text3.setText("by User: " + (o.user_name != null && !o.user_name.isEmpty() ? o.user_name : "Anonymous"));

            // Likes
            TextView textLike = (TextView) v.findViewById(R.id.like);
            if (textLike != null)
            {
                // getQuantityString picks the plural form from the count. For example, 1 like uses
                // the singular form and 5 likes the plural, giving "5 " followed by that word.
                String format = getResources().getQuantityString(R.plurals.str_like, o.likes);
                String value = String.format("%d %s", o.likes, format);
                textLike.setText(value);
            }

            // Shares
            TextView textShare = (TextView) v.findViewById(R.id.share);
            if (textShare != null)
            {
                // Plural
                String format = getResources().getQuantityString(R.plurals.str_share, o.shares);
                String value = String.format("%d %s", o.shares, format);
                textShare.setText(value);
            }

            // Comments
            TextView textComment = (TextView) v.findViewById(R.id.comment);
            if (textComment != null)
            {
                // Plural
                String format = getResources().getQuantityString(R.plurals.str_comment, o.mComments.size());
                String value = String.format("%d %s", o.mComments.size(), format);
                textComment.setText(value);
            }

            // Get image view
            ImageView imageView = (ImageView) v.findViewById(R.id.img);
            if (imageView != null)
            {
                String image = o.image;
                // Only the strings "1" to "10" choose an icon; any other value leaves the view's
                // current image unchanged.
                switch (image)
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
            }
            return v;
        }
    }

    /**
     * Positions 0 to 3 match the spinner labels, and any other value leaves the order as it is.
     * ArrayAdapter.sort reorders the backing list and refreshes the list view.
     */
    private  void sortForumPosts(int position)
    {
        switch (position)
        {
            case 0: // Newest - Oldest

                mAdapter.sort(new Comparator<ForumPost>() {
                    @Override
                    public int compare(ForumPost lhs, ForumPost rhs) {
                        try {
                            // Multiplying by -1 reverses the natural date order, so the later post
                            // comes first.
                            return forumPostsDateFormatter.parse(lhs.date).compareTo(forumPostsDateFormatter.parse(rhs.date)) * -1;
                        } catch (ParseException e) {
                            Log.e(TAG, "Cannot parse forum post date", e);
                        }
                        // Reached only after a parse failure, so the two posts count as equal and
                        // keep no defined order between them.
                        return 0;
                    }
                });
                break;

            case 1: // Oldest - Newest
                mAdapter.sort(new Comparator<ForumPost>() {
                    @Override
                    public int compare(ForumPost lhs, ForumPost rhs) {
                        try {
                            return forumPostsDateFormatter.parse(lhs.date).compareTo(forumPostsDateFormatter.parse(rhs.date));
                        } catch (ParseException e) {
                            Log.e(TAG, "Cannot parse forum post date", e);
                        }
                        return 0;
                    }
                });
                break;

            case 2: // Most popular
                mAdapter.sort(new Comparator<ForumPost>() {
                    @Override
                    public int compare(ForumPost lhs, ForumPost rhs) {
                        // Sorts by likes in descending order. With lhs at 3 likes and rhs at 7,
                        // the result is 4, which is positive, so rhs is placed first.
                        return (rhs.likes - lhs.likes);
                    }
                });
                break;

            case 3: // Least popular
                mAdapter.sort(new Comparator<ForumPost>() {
                    @Override
                    public int compare(ForumPost lhs, ForumPost rhs) {
                        // The reverse of the case above, giving ascending likes: 3 likes against 7
                        // gives -4, so lhs comes first.
                        return (lhs.likes - rhs.likes);
                    }
                });
                break;

        }

    }

}
