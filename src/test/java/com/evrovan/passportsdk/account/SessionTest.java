package com.evrovan.passportsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.SogouAccountManager;
import com.evrovan.passportsdk.activity.LoginActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

/** J17-J22 and J27: the SOGOU manager's session calls and SogouAccountManager, around a login. */
public class SessionTest extends AccountTestSupport {

    /**
     * Set by login() or directly by a test; sogou() builds its manager for whichever host is
     * current.
     */
    private Activity host;
    private ILoginManager manager;
    private String account;

    /**
     * Each call asks the factory for a SOGOU manager on the current host, so host must be assigned
     * first; the last test relies on this giving a new instance after destroy().
     */
    private ILoginManager sogou() {
        return LoginManagerFactory.getInstance(host).createLoginManager(host, entity(), LoginManagerFactory.ProviderType.SOGOU);
    }

    /** A host's SOGOU login through the factory, the manager and the SDK's login screen. */
    private JSONObject login() throws Exception {
        // SEQ makes each account name unique, so repeated logins within a run never reuse an
        // account already added to the server.
        account = "ses" + SEQ.incrementAndGet();
        server.addAccount(account, "pw123456");
        host = host();
        manager = sogou();
        Result result = new Result();
        manager.login(host, null, result, false);
        LoginActivity screen = next(host, LoginActivity.class);
        type(screen, "passport_activity_login_account_et", account);
        type(screen, "passport_activity_login_psw_et", "pw123456");
        tap(screen, "passport_activity_login_login_btn");
        // result.data is only read once the listener has finished, since the login completes off
        // the test thread.
        waitFor(result.done());
        return result.data;
    }

    @Test
    public void logoutTellsTheServerAndClearsTheSession() throws Exception {
        String sgid = login().getString("sgid");
        assertTrue(server.isSgidValid(sgid));
        manager.logout();
        waitFor(() -> !server.isSgidValid(sgid));
        // After logout the manager reports an empty string, not null, for its session id.
        assertEquals("", manager.getSgid());
        assertNull(LoginManagerFactory.getUserId(host));
        assertEquals(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, call(manager::getUserInfo).errCode);
    }

    @Test
    public void cachedAndServerUserInfoAndSessionIds() throws Exception {
        host = host();
        // A fresh host with no login gets the no-content code, not a not-logged-in code, from the
        // cached user info.
        assertEquals(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, call(sogou()::getUserInfo).errCode);

        JSONObject data = login();
        String userid = account + "@passport.example";
        JSONObject cached = call(manager::getUserInfo).data;
        assertEquals(userid, cached.getString("userid"));
        assertEquals(data.getString("uniqname"), cached.getString("uniqname"));
        // The cached user info keeps the login's userid and uniqname but leaves out the session
        // id.
        assertFalse(cached.has("sgid"));

        JSONObject fields = call(r -> manager.requestUserInfo(
                new String[]{ILoginManager.UserInfo.BIRTHDAY, ILoginManager.UserInfo.CITY}, r)).data;
        // Only the requested fields come back; uniqname is absent even though the account has one.
        assertTrue(fields.has("birthday") && fields.has("city") && !fields.has("uniqname"));
        assertEquals(userid, call(manager::requestUserWithSgUnionId).data.getString("userid"));

        // A null sgid checks the manager's own session; an unknown string gets the token-invalid
        // code instead of data.
        assertEquals(userid, call(r -> manager.verifySgid(null, r)).data.getString("userid"));
        assertEquals(PassportConstant.ERR_CODE_LOGIN_TOKEN_INVALIDATE,
                call(r -> manager.verifySgid("not-a-session", r)).errCode);

        assertEquals(data.getString("sgid"), manager.getSgid());
        assertNull(manager.getThirdPartOpenId());
        assertEquals("SOGOU", manager.getLastLoginType());
        assertEquals(userid, LoginManagerFactory.getUserId(host));
        manager.destroy();
        // destroy() drops the factory's manager, so the next request builds a new one.
        assertNotSame(manager, sogou());
    }

    @Test
    public void accountManagerChangesTheServerAccountOnlyWhenLoggedIn() throws Exception {
        SogouAccountManager accounts = new SogouAccountManager(CLIENT_ID, CLIENT_SECRET);
        Activity before = host();
        // before has never logged in, so the account manager refuses the change with the
        // not-logged-in code.
        assertEquals(PassportConstant.ERR_CODE_USERINFO_NOT_LOGIN,
                call(r -> accounts.modifyNickName(before, "nobody", r)).errCode);

        login();
        // The new nickname must show both in the callback data and in the server's stored account.
        assertEquals("新昵称", call(r -> accounts.modifyNickName(host, "新昵称", r)).data.getString("uniqname"));
        assertEquals("新昵称", server.getAccountInfo(account).getString("uniqname"));

        HashMap<String, String> change = new HashMap<String, String>();
        change.put("gender", "1");
        call(r -> accounts.modifyUserInfo(host, change, r));
        assertEquals("1", server.getAccountInfo(account).getString("gender"));
    }
}
