/*
 * Drives the forum screens of MainActivity under Robolectric and checks each step against the
 * server that the inherited api talks to. The first test logs in through AccountManager and
 * creates a post through the form. It finds the post in the list by its random title, then opens,
 * comments on, likes and shares it. The second test seeds three posts through api and checks each
 * sort order. The third test stays logged out and checks each action's refusal dialog. The helpers
 * read the list of whichever fragment is shown, so they are called again after each screen change.
 */
package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.dialogMessage;
import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.models.ForumPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** The forum (More > Forum): adding, viewing, commenting on, liking and sharing a post; its sort orders; logged out. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest extends AppTestBase {

    @Test
    public void postIsAddedViewedCommentedLikedAndShared() {
        // newAccount returns the e-mail of a fresh account. The login must succeed before
        // skipToMain so that the forum opens for a logged-in user.
        String email = newAccount("pw");
        assertTrue(AccountManager.INSTANCE.loginEmail(email, "pw").isSuccess());
        // The random suffix keeps the title unique, so position() finds this post even when the
        // server already holds posts with the same text.
        String title = "Best steak? " + UUID.randomUUID();
        MainActivity main = skipToMain();
        ListView posts = openForum(main);
        main.findViewById(R.id.add).performClick();
        // After the add tap, the shown fragment is the post form, whose title and text fields use
        // the ingredients and recipe ids.
        View form = shown(main).getView();
        ((EditText) form.findViewById(R.id.ingredients)).setText(title);
        ((EditText) form.findViewById(R.id.recipe)).setText("Rump or sirloin?");
        form.findViewById(R.id.ico8).performClick();
        form.findViewById(R.id.add).performClick();

        // The form closes back to the list asynchronously. The instanceof check comes first, so
        // posts() and position() run only once the forum fragment is shown again.
        TestSupport.waitFor("the new post", () -> shown(main) instanceof ForumFragment && position(posts(main), title) >= 0);
        ListView list = posts(main);
        int i = position(list, title);
        // getView with no recycled view builds a fresh row for position i, so its texts can be
        // read without that row being laid out on screen.
        View row = list.getAdapter().getView(i, null, list);
        assertEquals("by User: Ann Cook", text(row, R.id.text3));
        assertEquals("0 likes", text(row, R.id.like));
        list.performItemClick(row, i, i);
        // The detail fragment receives the post as a Parcelable argument, and its id must come
        // through TestSupport.reparcel unchanged.
        ForumPost opened = shown(main).getArguments().getParcelable(ForumDetailFragment.ARG_POST);
        assertEquals(opened.postId, TestSupport.reparcel(opened).postId);

        View post = shown(main).getView();
        assertEquals(title, text(post, R.id.text1));
        assertEquals("Rump or sirloin?", text(post, R.id.post_text));
        ((EditText) post.findViewById(R.id.comment_text)).setText("Sirloin, 56 °C.");
        post.findViewById(R.id.add_comment).performClick();
        // Comment, like and share counts change only after the server answers, so each one is
        // waited for rather than asserted at once.
        TestSupport.waitFor("comment", () -> "1 comment".equals(text(post, R.id.comment)));
        assertEquals("Sirloin, 56 °C.", text(post.findViewById(R.id.comment_list), R.id.comment_s));
        post.findViewById(R.id.forum_detail_like).performClick();
        TestSupport.waitFor("like", () -> "1 like".equals(text(post, R.id.like)));

        post.findViewById(R.id.forum_detail_share).performClick();
        // The share tap starts an ACTION_SEND activity for a result. Its text is the title and the
        // post text joined by a newline.
        Intent share = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(title + "\nRump or sirloin?", share.getStringExtra(Intent.EXTRA_TEXT));
        // The share count is waited for only after RESULT_OK has been fed back to the activity.
        shadowOf(main).receiveResult(share, Activity.RESULT_OK, null);
        TestSupport.waitFor("share", () -> "1 share".equals(text(post, R.id.share)));
    }

    @Test
    public void sortOrdersFollowDateAndLikes() throws InterruptedException {
        // The posts are seeded straight through api under this user's id, not through the UI.
        int user = api.loginEmail(newAccount("pw"), "pw").getResponse().getUserId();
        // Every seeded title ends with this tag, so order() ignores posts from other tests on the
        // same server.
        String tag = UUID.randomUUID().toString();
        // A: oldest, 1 like; B: 0 likes; C: newest, 2 likes (dates are to the second)
        for (String name : new String[]{"A", "B", "C"}) {
            String id = api.addForumPost(name + tag, "text", "1", user).getResponse();
            // "BAC".indexOf(name) gives each post's like count: B at index 0 gets 0 likes, A gets
            // 1 and C gets 2.
            for (int like = 0; like < "BAC".indexOf(name); like++) {
                assertTrue(api.likeForumPost(id, user).isSuccess());
            }
            // The 1100 ms pause puts A, B and C in three different seconds. No pause is needed
            // after C, the last post.
            Thread.sleep(name.equals("C") ? 0 : 1100);
        }
        MainActivity main = skipToMain();
        openForum(main);
        // Waits for C, the last post added, before the spinner is used.
        TestSupport.waitFor("the posts", () -> position(posts(main), "C" + tag) >= 0);
        Spinner sort = shown(main).getView().findViewById(R.id.forumSpinner);
        // Expected first letters for spinner positions 0 to 3. The dates run A before B before C,
        // and the likes are B 0, A 1, C 2. So CBA is newest first, ABC oldest first, CAB most
        // liked first and BAC least liked first.
        String[] expected = {"CBA", "ABC", "CAB", "BAC"};
        // Walking from the last position down to 0 makes every setSelection a change from the
        // current item, including the final move back to 0.
        for (int i = expected.length - 1; i >= 0; i--) {
            sort.setSelection(i);
            String order = expected[i];
            // The wait's label joins the spinner item and the expected order for its failure
            // message.
            TestSupport.waitFor(sort.getItemAtPosition(i) + " " + order, () -> order.equals(order(posts(main), tag)));
        }
    }

    @Test
    public void loggedOutUserIsToldToLogIn() {
        // A post is seeded under a fresh account through api, but AccountManager never logs in.
        // The UI therefore stays logged out, and the list has a row to open.
        assertTrue(api.addForumPost("Knives " + UUID.randomUUID(), "Which whetstone?", "7",
                api.loginEmail(newAccount("pw"), "pw").getResponse().getUserId()).isSuccess());
        MainActivity main = skipToMain();
        ListView posts = openForum(main);
        main.findViewById(R.id.add).performClick();
        View form = shown(main).getView();
        ((EditText) form.findViewById(R.id.ingredients)).setText("Title");
        ((EditText) form.findViewById(R.id.recipe)).setText("Text");
        form.findViewById(R.id.add).performClick();
        // The refusal dialog is shown straight after the tap, with no wait.
        assertEquals("Please log in to add a post.", dialogMessage());

        // Back leaves the form, and the list must hold rows again before row 0 can be clicked.
        main.onBackPressed();
        TestSupport.waitFor("posts", () -> shown(main) instanceof ForumFragment && posts(main).getCount() > 0);
        // performItemClick is given no view. Any row opens the detail screen, whichever post it
        // is.
        posts(main).performItemClick(null, 0, 0);
        View post = shown(main).getView();
        ((EditText) post.findViewById(R.id.comment_text)).setText("Nice");
        post.findViewById(R.id.add_comment).performClick();
        assertEquals("Please log in to post a comment.", dialogMessage());
        post.findViewById(R.id.forum_detail_like).performClick();
        assertEquals("Please log in to like a post.", dialogMessage());
        post.findViewById(R.id.forum_detail_share).performClick();
        assertEquals("Please log in to share a post.", dialogMessage());
    }

    /**
     * Opens More and taps the row labelled Forum. The returned ListView belongs to the fragment
     * shown at that moment.
     */
    private static ListView openForum(MainActivity main) {
        main.findViewById(R.id.moreBarButton).performClick();
        TestSupport.click(shown(main).getView().findViewById(R.id.moreSupportListView), "Forum");
        return posts(main);
    }

    private static ListView posts(MainActivity main) {
        return shown(main).getView().findViewById(R.id.list);
    }

    /**
     * Scans the adapter items for an exact title match. It returns -1 when none matches, which the
     * waits treat as not listed yet.
     */
    private static int position(ListView posts, String title) {
        for (int i = 0; i < posts.getCount(); i++) {
            if (title.equals(((ForumPost) posts.getItemAtPosition(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    /** The first letters of the listed posts whose titles end with the tag, top to bottom. */
    private static String order(ListView posts, String tag) {
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < posts.getCount(); i++) {
            String title = ((ForumPost) posts.getItemAtPosition(i)).title;
            // Posts without the tag are skipped. Each tagged title's first character is its A, B
            // or C.
            if (title.endsWith(tag)) {
                order.append(title.charAt(0));
            }
        }
        return order.toString();
    }

}
