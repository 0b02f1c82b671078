/*
 * Checks token upkeep against the test host that setUp starts and logs into. The test first
 * expires only the access token and expects a mileage call to still succeed with a different
 * access token afterwards. It then expires the refresh token as well and expects a 401 and an
 * invalid session.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.remote.RemoteException;
import ru.quadaren.client.remote.java.JavaRemoteService;

/** An expired access token is refreshed once and the call retried; an expired session ends. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
    }

    @Test
    public void refreshesOnceThenEndsSession() throws Exception {
        String before = TokenManager.getInstance().getAccessToken();
        HostRule.admin("expire", "{\"login\":\"" + HostRule.LOGIN + "\"}");
        assertTrue(JavaRemoteService.getInstance().getMileage() > 0);
        assertFalse(before.equals(TokenManager.getInstance().getAccessToken()));

        // The refresh flag makes this expiry reach the refresh token too, so no renewal can
        // succeed and the call has to fail.
        HostRule.admin("expire", "{\"login\":\"" + HostRule.LOGIN + "\",\"refresh\":true}");
        try {
            JavaRemoteService.getInstance().getMileage();
            fail();
        } catch (RemoteException e) {
            assertEquals(401, e.getStatus());
        }
        assertFalse(TokenManager.getInstance().isSessionValid());
    }
}
