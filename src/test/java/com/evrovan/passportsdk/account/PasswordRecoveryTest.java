/*
 * Recovery screens load the server's findpwd page in a WebView, which in Robolectric loads
 * nothing. recover() therefore reads the URL the screen asked for, posts the page's two forms
 * straight to the server over HTTP, and returns the redirect target. The tests feed that target to
 * the screen's WebViewClient as the page would. FindPasswordActivity is checked through its
 * listener and a later login with the new password; ResetPasswordActivity is checked through
 * onPageStarted closing the screen.
 */
package com.evrovan.passportsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.passportsdk.FindPasswordManager;
import com.evrovan.passportsdk.PassportLoginManager;
import com.evrovan.passportsdk.activity.AccountLoginActivity;
import com.evrovan.passportsdk.activity.FindPasswordActivity;
import com.evrovan.passportsdk.activity.ResetPasswordActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * J26: the recovery screens load the stand-in's page; the user's steps there are posted as its forms
 * would, and the URLs the stand-in answers with go to the screen's WebViewClient (Robolectric's
 * WebView loads nothing).
 */
public class PasswordRecoveryTest extends AccountTestSupport {

    /** Posts a form of the recovery page; returns the redirect target (null when none). */
    private static String post(String url, String form) throws Exception {
        // Redirects are not followed, so the Location header of the server's answer can be read.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Asking for the response code sends the request and waits for the answer; getHeaderField
        // then gives null when there is no redirect.
        c.getResponseCode();
        return c.getHeaderField("Location");
    }

    /** Runs the stand-in's two recovery forms of the page the screen loaded; returns where it sends the WebView. */
    private static String recover(Activity screen, String phone, String newPassword) throws Exception {
        String pageUrl = shadowOf(web(screen)).getLastLoadedUrl();
        // The page must sit under the server base at wap/findpwd with the client id as its first
        // query parameter.
        assertTrue(pageUrl, pageUrl.startsWith(server.getBaseUrl() + "wap/findpwd?client_id=" + CLIENT_ID));
        // The form action is the page URL without its query, e.g.
        // base/wap/findpwd?client_id=1120&ru=x gives base/wap/findpwd.
        String action = pageUrl.substring(0, pageUrl.indexOf('?'));
        // ru is carried over from the page URL; it is encoded again because getQueryParameter
        // returns it decoded.
        String form = "ru=" + URLEncoder.encode(Uri.parse(pageUrl).getQueryParameter("ru"), "UTF-8")
                + "&client_id=" + CLIENT_ID + "&mobile=" + phone;
        // The sendsms step makes the server issue the code that getLastSmsCode reads for the reset
        // step.
        post(action, form + "&step=sendsms");
        return post(action, form + "&step=reset&smscode=" + server.getLastSmsCode(phone) + "&password=" + newPassword);
    }

    private static WebView web(Activity screen) {
        return (WebView) view(screen, "passport_activity_find_password_wv");
    }

    @Test
    public void findPswOnUiResetsOnTheServerAndReachesTheListener() throws Exception {
        String phone = newPhone();
        server.addAccount(phone, "oldpw");
        Activity host = host();
        Result listener = new Result();
        // findPswOnUI starts FindPasswordActivity from the host, and the listener is told when
        // recovery ends.
        FindPasswordManager.getInstance(host, CLIENT_ID, CLIENT_SECRET).findPswOnUI(listener);
        FindPasswordActivity screen = next(host, FindPasswordActivity.class);

        String returnUrl = recover(screen, phone, "newpw1");
        WebViewClient client = shadowOf(web(screen)).getWebViewClient();
        // True means the screen handles the return URL itself, which here reports to the listener
        // and finishes.
        assertTrue(client.shouldOverrideUrlLoading(web(screen), returnUrl));
        assertNotNull(listener.data);
        assertTrue(screen.isFinishing());

        // Logging in with the new password proves the reset reached the server.
        assertNotNull(call(r -> PassportLoginManager.getInstance(host, CLIENT_ID, CLIENT_SECRET)
                .login(phone, "newpw1", null, null, r)).data);
    }

    @Test
    public void accountScreenResetEntryClosesOnTheReturnUrl() throws Exception {
        String phone = newPhone();
        server.addAccount(phone, "oldpw");
        AccountLoginActivity account = AccountLoginActivityTest.open();
        tap(account, "passport_activity_login_forget_bt");
        ResetPasswordActivity screen = next(account, ResetPasswordActivity.class);

        WebViewClient client = shadowOf(web(screen)).getWebViewClient();
        // A findpwd page that is not the return URL leaves the screen open.
        client.onPageStarted(web(screen), server.getBaseUrl() + "wap/findpwd?step=sendsms", null);
        assertFalse(screen.isFinishing());
        // The return URL closes the screen with the done toast, while the account screen stays
        // open and its listener gets no call.
        client.onPageStarted(web(screen), recover(screen, phone, "newpw2"), null);
        assertTrue(screen.isFinishing());
        assertEquals(string(screen, "passport_string_find_password_done"), ShadowToast.getTextOfLatestToast());
        assertFalse(account.isFinishing());
        assertEquals(0, AccountLoginActivityTest.listener.calls);
    }
}
