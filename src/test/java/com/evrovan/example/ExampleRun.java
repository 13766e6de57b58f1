package com.evrovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;
import com.evrovan.stub.PassportServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The launcher of the example host app (example/run ACCOUNT PASSWORD). Robolectric boots only
 * inside a JUnit runner, so main runs this class through JUnitCore. With the system property
 * example.account set, the test starts the passport stand-in, registers the account there, points
 * the SDK at it (passport.base.url), starts ExampleActivity, fills the SDK's login screen as a
 * person would, taps Login, prints the listener's result and getUserInfo, and logs out.
 * Without the property the test does nothing, so `mvn test` passes it at once.
 *
 * Properties: example.account, example.password (what is typed in), example.registered (the
 * password the stand-in holds for the account; default example.password; "-" registers nothing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

	private static final long WAIT_MS = 15000;

	/**
	 * The outcome, for the exit status: 0 logged in and out, 2 the server refused the login, 1 the
	 * run went wrong. A system property, because the test runs in Robolectric's class loader, with
	 * its own copy of this class's statics.
	 */
	private static final String OUTCOME = "example.outcome";

	public static void main(String[] args) {
		System.setProperty(OUTCOME, "1");
		Result result = JUnitCore.runClasses(ExampleRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("[example] run failed: " + failure.getMessage());
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? Integer.parseInt(System.getProperty(OUTCOME, "1")) : 1);
	}

	@Test
	public void run() throws Exception {
		String account = System.getProperty("example.account");
		if (account == null) {
			return;
		}
		String password = System.getProperty("example.password", "");
		String registered = System.getProperty("example.registered", password);

		PassportServer server = new PassportServer();
		int port = server.start(0);
		try {
			if (!"-".equals(registered)) {
				server.addAccount(account, registered);
				say("registered " + account + " with the passport stand-in");
			}
			System.setProperty("passport.base.url", "http://127.0.0.1:" + port + "/");
			say("passport stand-in at http://127.0.0.1:" + port + "/");
			login(server, account, password);
		} finally {
			server.stop();
		}
	}

	private void login(PassportServer server, String account, String password) throws Exception {
		ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
		idle();

		Intent next = shadowOf(host.get()).getNextStartedActivity();
		if (next == null || next.getComponent() == null
				|| !LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("the SDK did not open its login screen; started: " + next);
		}
		say("the SDK opened " + next.getComponent().getShortClassName());
		ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class, next).setup();
		LoginActivity screen = loginController.get();
		idle();

		PassportTextViewWithClean accountView = (PassportTextViewWithClean) view(screen, "passport_activity_login_account_et");
		PassportTextViewWithClean passwordView = (PassportTextViewWithClean) view(screen, "passport_activity_login_psw_et");
		Button loginBtn = (Button) view(screen, "passport_activity_login_login_btn");
		TextView toastTv = (TextView) view(screen, "passport_activity_base_toast_tv");
		CharSequence toastBefore = toastTv.getText();

		type(accountView.getEditText(), account);
		type(passwordView.getEditText(), password);
		idle();
		if (!loginBtn.isEnabled()) {
			throw new AssertionError("the Login button stays disabled after typing the account and password");
		}
		say("typed the account and password, tapping Login");
		loginBtn.performClick();

		String toast = null;
		long end = System.currentTimeMillis() + WAIT_MS;
		while (System.currentTimeMillis() < end) {
			idle();
			if (ExampleActivity.loginResult != null || ExampleActivity.loginErrMsg != null
					|| ExampleActivity.loginErrCode != 0) {
				break;
			}
			CharSequence now = toastTv.getText();
			if (now != null && now.length() > 0 && !now.toString().equals(String.valueOf(toastBefore))) {
				toast = now.toString();
				break;
			}
			Thread.sleep(100);
		}

		JSONObject result = ExampleActivity.loginResult;
		if (result == null) {
			if (toast != null) {
				say("login refused, the screen shows: " + toast);
			} else if (ExampleActivity.loginErrMsg != null || ExampleActivity.loginErrCode != 0) {
				say("login failed: " + ExampleActivity.loginErrCode + " " + ExampleActivity.loginErrMsg);
			} else {
				throw new AssertionError("no answer within " + (WAIT_MS / 1000) + " s");
			}
			System.setProperty(OUTCOME, "2");
			return;
		}
		String sgid = result.optString("sgid");
		say("logged in: sgid=" + sgid + " userid=" + result.optString("userid"));
		say("login screen closed: " + screen.isFinishing());
		if (screen.isFinishing()) {
			loginController.pause().stop().destroy();
		}

		end = System.currentTimeMillis() + WAIT_MS;
		while (ExampleActivity.userInfo == null && ExampleActivity.userInfoErr == null
				&& System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		if (ExampleActivity.userInfo != null) {
			say("getUserInfo: " + ExampleActivity.userInfo.toString(2));
		} else {
			say("getUserInfo failed: " + ExampleActivity.userInfoErr);
		}

		Button logoutBtn = host.get().getLogoutButton();
		say("tapping Log out");
		logoutBtn.performClick();
		end = System.currentTimeMillis() + WAIT_MS;
		while (server.isSgidValid(sgid) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(100);
		}
		say("logged out: " + ExampleActivity.loggedOut + ", getUserInfo after logout: " + ExampleActivity.afterLogout);
		say("session ended at the server: " + !server.isSgidValid(sgid));
		System.setProperty(OUTCOME, "0");
	}

	private static View view(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		View v = id == 0 ? null : activity.findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + name + " on " + activity.getClass().getSimpleName());
		}
		return v;
	}

	/** Focuses the field and types the text one character at a time. */
	private static void type(EditText editText, String text) {
		editText.requestFocus();
		editText.setText("");
		for (int i = 0; i < text.length(); i++) {
			editText.append(String.valueOf(text.charAt(i)));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void say(String text) {
		System.out.println("[example] " + text);
		System.out.flush();
	}
}
