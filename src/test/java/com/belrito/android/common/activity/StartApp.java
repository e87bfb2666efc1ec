package com.belrito.android.common.activity;

import static com.belrito.android.common.activity.SignInTest.await;
import static com.belrito.android.common.activity.SignInTest.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import com.belrito.android.phonebook.PhoneBookProvider;
import com.belrito.android.xmpp.Peer;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start, hosted by Robolectric as Android starts it: the Application of the manifest,
 * with the phone-book stand-in as the device's contacts, then LauncherActivity, the login form it opens (alice of the project's Prosody, on
 * localhost:XMPP_PORT), and the main screen the form opens. Each screen passed is written to
 * target/screens/ as a PNG. Not a test: run it with {@code mvn -B test -Dtest=StartApp}
 * (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The device's phone book, as the host provides it.
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        View form = login.getWindow().getDecorView();
        type(form, R.id.login_user, "alice");
        type(form, R.id.login_password, "secret");
        type(form, R.id.login_server, "localhost:" + Peer.PORT);
        snap(login, "1-login");

        login.findViewById(R.id.login_button).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        try {
            await("SIP and XMPP signed in", () -> app.isSipConnected() && app.isXmppConnected());
            snap(main, "2-main");
            main.getSupportActionBar().getTabAt(1).select();
            snap(main, "3-dialpad");
        } finally {
            app.getXmppManager().logout();
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    private static void snap(Activity activity, String name) throws IOException {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
