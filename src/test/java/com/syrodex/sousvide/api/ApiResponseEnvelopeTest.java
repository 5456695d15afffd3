/*
 * Checks how ApiResponse reports outcomes against the server started by TestSupport.startStandIns.
 * A successful call reports success with HTTP code 200, while a rejected one fails and carries the
 * server's error text. An AccountManager call made after logout yields a failed response.
 */
package com.syrodex.sousvide.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrodex.sousvide.SousVideApplication;
import com.syrodex.sousvide.TestSupport;
import com.syrodex.sousvide.account.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiResponseEnvelopeTest {

    @Test
    public void statusDecidesSuccessAndCarriesPayloadOrServerMessage() {
        TestSupport.startStandIns();
        SousVideApi api = SousVideApplication.getInstance().getApi();

        ApiResponse<?> settings = api.getGeneralSettings();
        assertTrue(settings.isSuccess());
        assertEquals(200, settings.getHttpResponseCode());

        // For an address no account uses, forgottenPassword fails, and getErrorMessage returns the
        // text the server sent back.
        ApiResponse<String> unknownUser = api.forgottenPassword("nobody@example.com");
        assertFalse(unknownUser.isSuccess());
        assertEquals("No account uses this e-mail address.", unknownUser.getErrorMessage());

        // no call made: an empty response is a failure
        AccountManager.INSTANCE.logout();
        assertFalse(AccountManager.INSTANCE.changePassword("new", "old").isSuccess());
    }
}
