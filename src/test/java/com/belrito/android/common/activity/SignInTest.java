/*
 * Drives sign-in and the main screen through Robolectric-built activities, as a user would. The
 * launcher's intent opens the login form, typed fields and a click sign in, and the intent the
 * form starts builds the main screen. Both tests go through openLoginForm and then signIn, and
 * then poll app state with await, which also runs the main looper so posted work proceeds. Other
 * test classes reuse the static helpers, and the @After logout runs after each test whatever its
 * outcome.
 */
package com.belrito.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xmpp.Peer;
import com.welmelin.android.common.tab.DialpadTabFragment;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The login form as the launcher opens it, on the SIP stack stand-in and the project's Prosody,
 * and the main screen it leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Robolectric's application for the test, cast so the tests can reach its managers and its
     * sign-in state.
     */
    private final ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();

    /** The XMPP session outlives the test's application: it ends here. */
    @After
    public void signOutOfXmpp() {
        app.getXmppManager().logout();
    }

    @Test
    public void signInOpensTheMainScreenAndSignOutShowsTheFormAgain() {
        LoginActivity login = openLoginForm();
        // With only the user typed, the click must keep the form up: the password field shows an
        // error, no one is logged in and no activity is started.
        type(login.getWindow().getDecorView(), R.id.login_user, "alice");
        login.findViewById(R.id.login_button).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
        assertFalse(app.isLoggedIn());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A full sign-in gives five action-bar tabs, and both SIP and XMPP must connect within
        // await's limit.
        MainActivity main = signIn(login);
        assertEquals(5, main.getSupportActionBar().getTabCount());
        await("SIP and XMPP signed in", () -> app.isSipConnected() && app.isXmppConnected());

        // As the main screen's sign-out hands over.
        Intent logout = new Intent(main, LoginActivity.class).setAction(LoginActivity.ACTION_LOGOUT);
        // A new LoginActivity built from the logout intent signs the app out, and the form must
        // stay open.
        login = Robolectric.buildActivity(LoginActivity.class, logout).setup().get();
        assertFalse(app.isLoggedIn());
        assertFalse(login.isFinishing());
        await("SIP and XMPP signed out", () -> !app.isSipConnected() && !app.isXmppConnected());
    }

    @Test
    public void dialPadTabCallsAndTheCallShowsAboveTheTabs() {
        MainActivity main = signIn(openLoginForm());
        await("SIP signed in", () -> app.isSipConnected());
        DialpadTabFragment dialpad = fragment(main, DialpadTabFragment.class);
        View tab = dialpad.getView();
        type(tab, R.id.digitsText, "2000");
        tab.findViewById(R.id.voice_button).performClick();

        // Only an accepted current call counts, and the strip above the tabs is awaited after it.
        await("answered", () -> app.getSipCallManager().getCurrentCall() != null
                && app.getSipCallManager().getCurrentCall().isAccepted());
        final View strip = main.findViewById(R.id.current_calls_layout);
        await("the call shows above the tabs", () -> strip.getVisibility() == View.VISIBLE);
        Call call = app.getSipCallManager().getCurrentCall();
        assertEquals("2000", call.getOriginalDialedNumber());
        // The call button is INVISIBLE rather than GONE, so it keeps its space while hidden during
        // the call, and the typed digits are cleared.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.voice_button).getVisibility());
        assertEquals("", ((EditText) tab.findViewById(R.id.digitsText)).getText().toString());

        app.getCallControllerBusinessLogic().endCall();
        await("the strip goes with the call", () -> strip.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.voice_button).getVisibility());
    }

    /** Starts the app as the launcher icon does and opens the login form it asks for. */
    public static LoginActivity openLoginForm() {
        // ACTION_MAIN alone starts the launcher, which must queue the login form's intent with
        // ACTION_LOGIN.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent toLogin = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.ACTION_LOGIN, toLogin.getAction());
        return Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
    }

    /** Signs in as alice of the project's Prosody and opens the main screen the form starts. */
    public static MainActivity signIn(LoginActivity login) {
        View form = login.getWindow().getDecorView();
        type(form, R.id.login_user, "alice");
        type(form, R.id.login_password, "secret");
        type(form, R.id.login_server, "localhost:" + Peer.PORT);
        login.findViewById(R.id.login_button).performClick();
        // The click signs in synchronously: right after it the app is logged in, the form is
        // finishing and the main screen's intent is queued.
        assertTrue(ClientCommonApplication.getInstance().isLoggedIn());
        assertTrue(login.isFinishing());
        Intent toMain = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    }

    /**
     * Throws ClassCastException if the id's view is not an EditText, and NullPointerException if
     * the id is absent from the tree.
     */
    static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /**
     * Polls for about ten seconds of wall time, and a condition that is already true returns at
     * once. Each round runs the main looper's due tasks and then sleeps 20 ms so other threads can
     * progress. Past the deadline, fail throws, which ends the loop.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first view of the type in view's tree (a dialog's list, say), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in pre-order: the view is tested before its children, and children
        // are tested in index order, so a matching ViewGroup is returned without looking inside
        // it.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity's fragment of the type (a tab's page, say). */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Searches only the fragments the support manager holds directly, and the first one of the
        // type wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
