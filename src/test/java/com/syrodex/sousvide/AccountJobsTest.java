package com.syrodex.sousvide;

import static com.syrodex.sousvide.TestSupport.dialogMessage;
import static com.syrodex.sousvide.TestSupport.fill;
import static com.syrodex.sousvide.TestSupport.shown;
import static com.syrodex.sousvide.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.syrodex.sousvide.account.AccountManager;
import com.syrodex.sousvide.cooking.history.CookingHistoryFragment;
import com.syrodex.sousvide.cooking.history.CookingHistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Registering, social sign-in with the terms, and the My account page: history, personal details, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    @Test
    public void newAccountIsRegisteredThroughTheTermsScreen() {
        // Clicking the link only records the started intent; the create screen is built from that
        // intent so it gets the same extras.
        login.findViewById(R.id.registerNowLabel).performClick();
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // Cleared so that the null check after the failed attempt sees only what the create screen
        // itself starts.
        shadowOf(create).clearNextStartedActivities();
        // A random address keeps this registration from clashing with accounts already on the
        // server.
        String email = UUID.randomUUID() + "@example.com";
        fill(create, R.id.name, "Bea Baker");
        fill(create, R.id.email, email);
        fill(create, R.id.password, "pw-1");
        // The confirmation differs on purpose, so the first tap must stop at the mismatch dialog.
        fill(create, R.id.confirm_password, "pw-2");
        create.findViewById(R.id.create).performClick();
        assertEquals("The passwords do not match.", dialogMessage());
        // No terms screen is started for a result while the passwords differ.
        assertNull(shadowOf(create).getNextStartedActivityForResult());

        fill(create, R.id.confirm_password, "pw-1");
        create.findViewById(R.id.create).performClick();
        // With matching passwords, the create screen hands over to the terms screen for a result
        // instead of registering at once.
        Intent termsIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class, termsIntent).setup().get();
        terms.findViewById(R.id.terms_confirm).performClick();
        // Confirming with the terms switch off shows a refusal and leaves the result unset.
        assertEquals("You must accept the terms of use to continue.", dialogMessage());
        ((Switch) terms.findViewById(R.id.terms_switch_terms)).setChecked(true);
        terms.findViewById(R.id.terms_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

        // Handing the OK back is what makes the create screen send the registration, which runs in
        // the background; hence the wait for the success dialog.
        shadowOf(create).receiveResult(termsIntent, Activity.RESULT_OK, null);
        TestSupport.waitFor("registered", () -> "Your account has been created. You can now log in.".equals(dialogMessage()));
        TestSupport.pressOk();
        // Pressing OK on the success dialog closes the create screen.
        assertTrue(create.isFinishing());
        // Logging in with the new credentials shows that the server stored the typed name.
        assertEquals("Bea Baker", api.loginEmail(email, "pw-1").getResponse().getName());
    }

    @Test
    public void facebookFirstSignInConfirmsTheTermsThenTwitterToTheSameAddressGoesStraightIn() {
        String email = UUID.randomUUID() + "@example.com";
        login.findViewById(R.id.loginFacebookButton).performClick();
        signInOnTheStandInPage(email);
        TestSupport.waitFor("terms screen", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent termsIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        // A first social sign-in opens the terms with this extra set, so the terms screen sends
        // the acceptance to the server itself.
        assertTrue(termsIntent.getBooleanExtra("confirm_immediately", false));
        // Left (or rotated) before the server accepts: no dialog on the gone screen, the acceptance is kept
        CountDownLatch hold = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor until the latch opens or ten seconds pass, so the
        // acceptance task queued by the tap below cannot run before its screen is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
        ActivityController<TermsConditionsActivity> left = Robolectric.buildActivity(TermsConditionsActivity.class, termsIntent).setup();
        ((Switch) left.get().findViewById(R.id.terms_switch_terms)).setChecked(true);
        left.get().findViewById(R.id.terms_confirm).performClick();
        // The screen goes through pause, stop and destroy while its task is still held back;
        // countDown then lets that task run for an activity that is already gone.
        left.pause().stop().destroy();
        hold.countDown();
        TestSupport.waitForBackgroundWork("the acceptance");
        // No thank-you dialog may appear for the destroyed screen, yet the next assertion shows
        // the acceptance still reached the logged-in user.
        assertNotEquals("Thank you for accepting the terms of use.", dialogMessage());
        assertTrue(AccountManager.INSTANCE.getLoggedUser().isHasConfirmedTerms());
        // A fresh terms screen built from the same intent repeats the acceptance and this time
        // shows the thank-you dialog.
        TermsConditionsActivity terms = Robolectric.buildActivity(TermsConditionsActivity.class, termsIntent).setup().get();
        ((Switch) terms.findViewById(R.id.terms_switch_terms)).setChecked(true);
        terms.findViewById(R.id.terms_confirm).performClick();
        TestSupport.waitFor("confirmed", () -> "Thank you for accepting the terms of use.".equals(dialogMessage()));
        TestSupport.pressOk();
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        // The launcher reacts to the terms result by starting the main screen.
        shadowOf(login).receiveResult(termsIntent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        AccountManager.INSTANCE.logout();
        // Drops what the first launcher started, so nothing from the earlier sign-in is left
        // queued.
        shadowOf(login).clearNextStartedActivities();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent(login, LoginActivity.class).putExtra("load_data", false)).setup().get();
        again.findViewById(R.id.loginTwitterButton).performClick();
        signInOnTheStandInPage(email);
        // The same address through Twitter finds terms already confirmed, so the main screen
        // starts with no terms step.
        TestSupport.waitFor("main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccountManager.INSTANCE.getLoggedUser().isHasConfirmedTerms());
        assertEquals(email, AccountManager.INSTANCE.getLoggedUser().getEmail());
    }

    @Test
    public void cookingHistoryListsTheCooksAndRemovesOne() {
        int user = logIn();
        // Two manual cooks are saved through the api before the app loads the history; 565 and 620
        // are tenths of a degree, and 90 and 45 are minutes.
        assertTrue(api.saveCookingHistoryItem(565, 90, null, CookingHistoryItem.Type.MANUAL, "Pork belly", user, null).isSuccess());
        assertTrue(api.saveCookingHistoryItem(620, 45, null, CookingHistoryItem.Type.MANUAL, "Eggs", user, null).isSuccess());
        MainActivity main = skipToMain();
        accountRow(main, "Cooking history");
        RecyclerView history = shown(main).getView().findViewById(R.id.cookingHistoryView);
        assertTrue(shown(main) instanceof CookingHistoryFragment);
        // laidOut makes the RecyclerView lay out its rows, so getChildCount reflects the loaded
        // items.
        TestSupport.waitFor("history", () -> TestSupport.laidOut(history).getChildCount() == 2);
        View first = history.getChildAt(0);
        assertEquals("Pork belly", text(first, R.id.cookingHistoryTitle));
        // 90 minutes is shown as hours and minutes: 1h 30m.
        assertEquals("1h 30m", text(first, R.id.cookingHistoryTimeView));
        // 565 tenths give 56.5°C, which is 133.7°F and is shown as 133.
        assertEquals("56.5°C 133°F", text(first, R.id.cookingHistoryTempView));

        // The row's remove control deletes the cook on the server as well as in the list, as the
        // count check below shows.
        first.findViewById(R.id.swipeRemoveView).performClick();
        TestSupport.waitFor("row removed", () -> TestSupport.laidOut(history).getChildCount() == 1);
        assertEquals("Eggs", text(history.getChildAt(0), R.id.cookingHistoryTitle));
        assertEquals(1, api.getCookingHistory(user).getResponse().size());
    }

    @Test
    public void personalDetailsTakeANewPhotoAndLogOutReturnsToTheLoginScreen() throws Exception {
        logIn();
        MainActivity main = skipToMain();
        accountRow(main, "Personal details");
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<PersonalDetailsActivity> screen = Robolectric.buildActivity(PersonalDetailsActivity.class, open).setup();
        PersonalDetailsActivity details = screen.get();
        // The name comes from the account that logIn registered.
        assertEquals("Ann Cook", text(details.findViewById(android.R.id.content), R.id.account_personal_name));
        Bundle state = new Bundle();
        // The saved state is reparcelled and handed to a new screen, and the name must survive
        // that round trip.
        screen.saveInstanceState(state);
        PersonalDetailsActivity restored = Robolectric.buildActivity(PersonalDetailsActivity.class, open).setup(TestSupport.reparcel(state)).get();
        assertEquals("Ann Cook", text(restored.findViewById(android.R.id.content), R.id.account_personal_name));

        details.findViewById(R.id.changeImageButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Uri image = Uri.parse("content://media/test/2");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed to JPEG gives the resolver real image bytes to read for the
        // upload.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(details.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(image));
        details.findViewById(R.id.saveButton).performClick();
        TestSupport.waitFor("uploaded", () -> "Your profile image has been uploaded.".equals(dialogMessage()));
        assertTrue(AccountManager.INSTANCE.getLoggedUser().getUserImagePath().startsWith("http://127.0.0.1:18080/images/user_"));

        // a photo taken while the system recreates the screen
        details.findViewById(R.id.changeImageButton).performClick();
        // Prepares the camera path so that the photo intent has a file it can be written to.
        TestSupport.cameraCanWriteAFile();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = TestSupport.takePhoto(details);
        // Kept so that the wait below can tell a new upload dialog from this older one.
        Dialog uploaded = ShadowDialog.getLatestDialog();
        // The screen is recreated between taking the photo and receiving its result, so the result
        // is delivered to the new activity instance.
        details = screen.recreate().get();
        shadowOf(details).receiveResult(camera, Activity.RESULT_OK, null);
        details.findViewById(R.id.saveButton).performClick();
        TestSupport.waitFor("photo uploaded", () -> ShadowDialog.getLatestDialog() != uploaded
                && "Your profile image has been uploaded.".equals(dialogMessage()));
        // saved again, then left before the answer: no dialog on the gone screen
        Dialog shown = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.saveButton).performClick();
        // The second save is still in flight when the screen is destroyed.
        screen.pause().stop().destroy();
        TestSupport.waitForBackgroundWork("the upload");
        // Background work and then the main looper are drained, so any dialog the finished upload
        // would post has had its chance to appear.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the one from the previous upload.
        assertSame(shown, ShadowDialog.getLatestDialog());

        accountRow(main, "Log out");
        // Log out starts the launcher with load_data false and FLAG_ACTIVITY_CLEAR_TASK set, and
        // ends the session.
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertFalse(toLogin.getBooleanExtra("load_data", true));
        assertTrue((toLogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(AccountManager.INSTANCE.isUserLoggedIn());
    }

    /** The sign-in page of the Facebook and Twitter stand-ins: types the account's e-mail and confirms. */
    private static void signInOnTheStandInPage(String email) {
        android.app.AlertDialog page = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(page).getView()).setText(email);
        // The positive button submits the typed e-mail as the account for the social sign-in.
        page.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Opens My account from the navigation bar, then taps the list row whose text matches row.
     */
    private static void accountRow(MainActivity main, String row) {
        main.findViewById(R.id.navi_myaccount).performClick();
        TestSupport.click(shown(main).getView().findViewById(R.id.myAccountListView), row);
    }
}
