/*
 * Drives AndPermissionUtils and PermissionManager under Robolectric. Each test makes a request
 * from a plain host activity, finds the RequestActivity intent the host started, and builds that
 * screen as the system would. It then plays the user's answer to the system dialog, or clicks
 * views in the SDK's confirm dialog. Recorded actions and listeners append to the shared events
 * list, and the tests check its text.
 */
package com.evrovan.passportsdk.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evrovan.passportsdk.permission.source.ActivitySource;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.testutil.SdkTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J46: AndPermissionUtils' requests through RequestActivity, the rationale retries and the settings dialog. */
public class PermissionRequestTest extends SdkTestBase {

    /**
     * Both permissions are denied before every test, so each request needs a system dialog unless
     * a test grants them first.
     */
    private static final String ACCOUNTS = "android.permission.GET_ACCOUNTS";
    private static final String CONTACTS = "android.permission.READ_CONTACTS";

    private Application app;
    private Activity host;
    /**
     * JUnit makes a new instance per test, so the list starts empty. Tests compare its toString,
     * so expected strings must match the wording built in record and recorder.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Denied here so that only an explicit grant in a test, or in answer, lets a request pass.
        shadowOf(app).denyPermissions(ACCOUNTS, CONTACTS);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The RequestActivity the last request started from the host, created as the system would. */
    private RequestActivity nextRequestScreen() {
        Intent intent = nextStartedRequestScreen();
        assertTrue(intent != null);
        return Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
    }

    /** Skips the system screens RequestActivity itself started. */
    private Intent nextStartedRequestScreen() {
        Intent intent;
        // getNextStartedActivity removes one intent per call, so intents for other components,
        // such as system screens, are consumed and dropped. The loop returns null once the queue
        // is empty.
        do {
            intent = shadowOf(host).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !RequestActivity.class.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** The user answers the system permission dialog RequestActivity raised. */
    private void answer(RequestActivity screen, boolean allow) {
        // Reads back the permissions RequestActivity passed to requestPermissions, so the answer
        // covers exactly what was asked.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        if (allow) {
            shadowOf(app).grantPermissions(asked);
        }
        // Both answers pass an all-zero array, PERMISSION_GRANTED for each entry, so allow and
        // deny differ only in the permission state granted just above.
        screen.onRequestPermissionsResult(2, asked, new int[asked.length]);
        // Every answered screen must finish; a screen left open would break the next
        // nextRequestScreen lookup order.
        assertTrue(screen.isFinishing());
    }

    private void click(Dialog dialog, String id) {
        ((TextView) dialog.findViewById(ResourceUtil.getId(app, id))).performClick();
        // Idling runs what the click posted, such as starting the next RequestActivity, before the
        // test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PermissionAction record(final String event) {
        return new PermissionAction() {
            @Override
            public void execute() {
                events.add(event);
            }
        };
    }

    /**
     * Grants log the granted list; any other outcome logs the action code and how many permissions
     * it covers, e.g. "result 1 2" for action 1 over two permissions.
     */
    private RetryPermissionListener recorder(int retries) {
        return new RetryPermissionListener(retries) {
            @Override
            public void onGranted(Context context, List<String> permissions) {
                events.add("granted " + permissions);
            }

            @Override
            public void onPermissionResult(Context context, int action, String... permissions) {
                events.add("result " + action + " " + permissions.length);
            }
        };
    }

    @Test
    public void userAllowsInSystemDialogAndGrantedActionRuns() {
        AndPermissionUtils.requestPermission(host, 1, null, record("permitted"), record("denied"), ACCOUNTS);
        // Nothing runs until the user answers, because the request only starts RequestActivity.
        assertTrue(events.isEmpty());
        answer(nextRequestScreen(), true);
        assertEquals("[permitted]", events.toString());
    }

    @Test
    public void permissionsAlreadyHeldAreGrantedWithoutAScreen() {
        shadowOf(app).grantPermissions(ACCOUNTS, CONTACTS);
        AndPermissionUtils.requestPermission(host, recorder(2), ACCOUNTS, CONTACTS);
        assertEquals("[granted [" + ACCOUNTS + ", " + CONTACTS + "]]", events.toString());
        // With both permissions already held, no RequestActivity intent is queued at all.
        assertNull(nextStartedRequestScreen());
    }

    @Test
    public void deniedWithRationaleIsExplainedAndAskedAgainUntilRetriesRunOut() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS, true);
        AndPermissionUtils.requestPermission(host, 1, null, record("permitted"), record("denied"), ACCOUNTS);
        // Two rounds: each shows the rationale dialog, the user confirms it, and the next system
        // dialog is denied again.
        for (int i = 0; i < 2; i++) {
            Dialog rationale = ShadowDialog.getLatestDialog();
            assertTrue(rationale.isShowing());
            click(rationale, "passport_dialog_confirm_ok");
            answer(nextRequestScreen(), false);
        }
        // CallbackPermissionListener asks twice in all, then reports the denial once
        assertEquals("[denied]", events.toString());
        // No third screen is started after the second denial.
        assertNull(nextStartedRequestScreen());
    }

    @Test
    public void oneGrantedAndOneDeniedOnceIsAskedAgainNotSentToSettings() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CONTACTS, true);
        AndPermissionUtils.requestPermission(host, recorder(1), ACCOUNTS, CONTACTS);
        click(ShadowDialog.getLatestDialog(), "passport_dialog_confirm_ok");
        RequestActivity screen = nextRequestScreen();
        // Grants only ACCOUNTS, leaving CONTACTS denied with its rationale flag set, so one
        // permission is granted and one is denied with rationale.
        shadowOf(app).grantPermissions(ACCOUNTS);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // Answers like answer() but skips its isFinishing check.
        screen.onRequestPermissionsResult(2, asked, new int[asked.length]);
        // requestAgain, with its one retry spent: no settings dialog
        assertEquals("[result 0 2]", events.toString());
    }

    @Test
    public void alwaysDeniedOffersSettingsThenCancelReportsDenied() {
        // No rationale flag is set here, so the denial is treated as permanent and the settings
        // dialog is offered.
        AndPermissionUtils.requestPermission(host, recorder(3), ACCOUNTS, CONTACTS);
        answer(nextRequestScreen(), false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        String desc = ((TextView) dialog.findViewById(ResourceUtil.getId(app, "passport_dialog_confirm_desc"))).getText().toString();
        // The description starts with a fixed prompt and then lists each denied permission's label
        // on its own line, in request order.
        assertTrue(desc, desc.startsWith("请前往设置授予以下权限"));
        assertTrue(desc, desc.contains("通讯录（读取设备上的帐号）\n通讯录（读取联系人）"));

        // "启动设置": RequestActivity opens this app's details page; coming back asks again
        click(dialog, "passport_dialog_confirm_ok");
        RequestActivity settings = nextRequestScreen();
        // RequestActivity opens the app details page for a result, with this app's package URI as
        // its data.
        Intent page = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        // Coming back from settings, even with RESULT_CANCELED, finishes this screen and starts a
        // fresh request, which the user denies again.
        shadowOf(settings).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertTrue(settings.isFinishing());
        answer(nextRequestScreen(), false);

        // "取消" on the next dialog: onDenied, reported as action 1
        click(ShadowDialog.getLatestDialog(), "passport_dialog_confirm_cancel");
        // The settings round logged nothing, so this single entry is the only event of the run.
        assertEquals("[result 1 2]", events.toString());
    }

    @Test
    public void eachRequestTypeOpensItsScreenAndReportsTheReturnThroughPermissionManager() {
        // Indexed by request type, each entry is the action of the page that type opens. Index 0
        // is unused, and index 2 is the runtime-permission type skipped below.
        String[] screens = {null, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null,
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", "android.settings.APP_NOTIFICATION_SETTINGS",
                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", "android.settings.action.MANAGE_WRITE_SETTINGS",
                "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION"};
        PermissionManager manager = PermissionManager.getInstance();
        manager.setCallback(new PermissionManager.GrantedCallback() {
            @Override
            public void onGranted() {
                events.add("returned");
            }
        });
        for (int type = 1; type < screens.length; type++) {
            if (type == 2) {
                continue; // runtime permissions: the tests above
            }
            // The source, sign and type are set before each dispatchRequest, which starts
            // RequestActivity from the host.
            manager.setSource(new ActivitySource(host));
            manager.setSign("sign" + type);
            manager.setRequestType(type);
            manager.dispatchRequest();
            RequestActivity screen = nextRequestScreen();
            ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(screens[type], page.intent.getAction());
            // The page is started with the request type as its request code.
            assertEquals(type, page.requestCode);
            // back is swallowed: the screen ends only when the page returns
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertFalse(screen.isFinishing());
            shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
            assertTrue(screen.isFinishing());
            // Types 1 and 3 to 9 run, one event per return. After type 1 there is one event and
            // after type 3 there are two, so type t leaves t-1 events for t≥3, reaching 8 after
            // type 9.
            assertEquals(type == 1 ? 1 : type - 1, events.size());
        }
        // a result carrying an older request's sign is ignored
        manager.notifyResult("sign1");
        assertEquals(8, events.size());
    }
}
