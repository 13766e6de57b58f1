/*
 * Helpers the own-account tests share, all built on Robolectric shadows and on the waitFor polling
 * of SdkTestBase. host() gives a resumed bare activity; next() turns whatever an activity last
 * started into the built screen; returnResult() carries a finished child's result back to its
 * caller. view(), type(), check(), tap() and string() find views and strings by resource name, so
 * tests read as user steps. Result records listener callbacks, and call() or done() let a test
 * wait for them.
 */
package com.evrovan.passportsdk.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;
import com.evrovan.testutil.SdkTestBase;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the own-account tests share: a host activity, views by name, typing, a recording listener. */
public abstract class AccountTestSupport extends SdkTestBase {

    static final String CLIENT_ID = "1120";
    static final String CLIENT_SECRET = "secret1120";
    /**
     * Shared counter behind account names and phone numbers; its start comes from the clock, so
     * separate runs against the same server tend to use different values.
     */
    static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

    /** A phone number no other test uses. */
    static String newPhone() {
        // Eight padded digits after the prefix, e.g. SEQ 42317 gives 13900042317; the modulo keeps
        // the suffix at eight digits.
        return String.format("139%08d", SEQ.incrementAndGet() % 100000000);
    }

    /**
     * Carries the client id and secret into createLoginManager.
     */
    static UserEntity entity() {
        UserEntity entity = new UserEntity();
        entity.setClientId(CLIENT_ID);
        entity.setClientSecret(CLIENT_SECRET);
        return entity;
    }

    /** A listener that keeps what it was told. */
    static class Result implements IResponseUIListener {
        /**
         * Volatile so the waitFor poll sees what the callback thread writes.
         */
        volatile JSONObject data;
        volatile int errCode;
        volatile int calls;

        @Override
        public void onSuccess(JSONObject result) {
            data = result;
            // Both outcomes count, so done() ends a wait on success or failure alike; tests tell
            // them apart by data or errCode.
            calls++;
        }

        @Override
        public void onFail(int code, String msg) {
            errCode = code;
            calls++;
        }

        Callable<Boolean> done() {
            return () -> calls > 0;
        }
    }

    /** Makes the call with a new listener and waits for its answer. */
    static Result call(Consumer<Result> call) throws Exception {
        // The listener is made before the call and handed to it, so the call's answer cannot land
        // on an earlier Result.
        Result r = new Result();
        call.accept(r);
        waitFor(r.done());
        return r;
    }

    static Activity host() {
        // setup() drives the activity through create, start and resume, so it can start other
        // activities.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the activity the given one started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent or one for another class fails with whatever did start, which makes a
        // wrong navigation easy to read.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // Built from the started intent, so its extras reach the new screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    static void returnResult(Activity caller, Activity child) {
        // The child must have finished; its own intent serves as the request when its result code
        // and data go to the caller's onActivityResult.
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    static View view(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name; both an unknown name and a view absent from
        // the layout end in the same AssertionError.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View v = id == 0 ? null : activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + name);
        }
        return v;
    }

    static void type(Activity activity, String name, String text) {
        ((PassportTextViewWithClean) view(activity, name)).getEditText().setText(text);
    }

    static void check(Activity activity, String name, boolean checked) {
        ((CheckBox) view(activity, name)).setChecked(checked);
    }

    static void tap(Activity activity, String name) {
        View v = view(activity, name);
        // performClick would run the click listener even on a disabled view, so this check keeps
        // taps to what a user could do.
        if (!v.isEnabled()) {
            throw new AssertionError(name + " is disabled");
        }
        v.performClick();
    }

    static String string(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /** Waits until the view (a TextView) shows the text. */
    static void waitForText(Activity activity, String name, String text) throws Exception {
        android.widget.TextView tv = (android.widget.TextView) view(activity, name);
        // getText returns a CharSequence, hence contentEquals rather than equals.
        waitFor(() -> text.contentEquals(tv.getText()));
    }
}
