/*
 * Exercises login with a provider token the host already holds, handed over as the extra entity on
 * the user entity. The holding helper builds that entity. The tests check three things: a complete
 * entity logs in, stores the session and logs out; a missing uid, token or app id is rejected when
 * the manager is created; and a server refusal fails the listener without storing anything.
 */
package com.evrovan.passportsdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.entity.BaseExtraEntity;
import com.evrovan.passportsdk.entity.UserEntity;

import org.json.JSONObject;
import org.junit.Test;

/** J11: a provider token the host already holds (PASSPORT_THIRD with a BaseExtraEntity). */
public class ThirdTokenLoginTest extends ProviderTestBase {

    /**
     * Fills uid, access token and app id from the arguments and fixes the nickname at "held_user",
     * which the login test reads back as "uniqname" in the result.
     */
    private static UserEntity holding(String uid, String token, String appId) {
        BaseExtraEntity extra = new BaseExtraEntity();
        extra.setUid(uid);
        extra.setAccessToken(token);
        extra.setMobileAppId(appId);
        extra.setUniqname("held_user");
        UserEntity ue = entity();
        ue.setExtraEntity(extra);
        return ue;
    }

    @Test
    public void heldTokenLogsInThenOut() throws Exception {
        ILoginManager manager = manager(holding("held_uid_1", "held_token", "third_app"), ProviderType.PASSPORT_THIRD);
        Answer answer = new Answer();
        manager.login(host(), null, answer, true);
        JSONObject data = answer.awaitSuccess();
        assertEquals("held_user", data.getString("uniqname"));
        assertStoredThenLogout(manager, ProviderType.PASSPORT_THIRD, data, "held_uid_1");
    }

    @Test
    public void uidTokenAndAppIdAreRequired() {
        // Each row leaves exactly one of uid, token or app id null or empty while the other two
        // are set, so the failure message prints the row that slipped through.
        String[][] missing = {{null, "t", "a"}, {"u", "", "a"}, {"u", "t", null}};
        for (String[] m : missing) {
            try {
                manager(holding(m[0], m[1], m[2]), ProviderType.PASSPORT_THIRD);
                fail("accepted " + java.util.Arrays.toString(m));
            } catch (IllegalArgumentException expected) {
                // checked before any request
            }
        }
        // An entity with no extra entity at all is rejected the same way as one with a missing
        // field.
        try {
            manager(entity(), ProviderType.PASSPORT_THIRD);
            fail("accepted no extra entity");
        } catch (IllegalArgumentException expected) {
            // checked before any request
        }
    }

    @Test
    public void serverRefusalReachesTheListener() throws Exception {
        useRefusingServer();
        Answer answer = new Answer();
        manager(holding("held_uid_2", "t", "a"), ProviderType.PASSPORT_THIRD).login(host(), null, answer, true);
        assertEquals(10010, answer.awaitFail());
        assertNothingStored();
    }
}
