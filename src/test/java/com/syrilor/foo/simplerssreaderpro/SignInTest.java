/*
 * Robolectric tests of the sign-in screen, FacebookActivity, with the Facebook SDK replaced from
 * stubs. There, LoginManager signs in the account named by the system properties facebook.userId
 * and facebook.email, and reports a cancel when no id is set. The tests check four paths: skipping
 * stores "*" and opens the explorer on first run, signing in registers the user on the server and
 * opens the list, a cancel keeps the screen, and logout clears the identity. The @After method
 * clears those properties and restores http.proxyPort, which one test points at a dead port.
 */
package com.syrilor.foo.simplerssreaderpro;

import android.content.Intent;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign in or go on without an account, log out. */
public class SignInTest extends AppTestBase {

    @After
    public void signOut() {
        System.clearProperty("facebook.userId");
        System.clearProperty("facebook.email");
        // Sets http.proxyPort back to the stub.port value, undoing the dead port of the TLS test.
        System.setProperty("http.proxyPort", System.getProperty("stub.port"));
    }

    /**
     * Counts live Volley NetworkDispatcher threads in the whole JVM. Each started RequestQueue
     * runs its own dispatchers, so an unchanged count means no new queue was started.
     */
    static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher && thread.isAlive()) count++;
        }
        return count;
    }

    @Override
    File directory() throws Exception {
        return directoryOf(DIRECTORY);
    }

    @Test
    public void firstRunWithoutAccountOpensExplorerInTheDevicesLanguageAndThenTheList() throws Exception {
        Utiles.app_lang = "es";
        // With no identity, create() alone finishes MainActivity and sends it to FacebookActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent toSignIn = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), toSignIn.getComponent().getClassName());
        FacebookActivity signIn = start(FacebookActivity.class, toSignIn);
        signIn.findViewById(R.id.btn_skip).performClick();
        // assertSame checks that skipping stores the "*" literal itself; equal string literals are
        // interned and shared across classes.
        assertSame("*", Utiles.socialId);
        assertTrue(Utiles.firstTime);
        Intent toExplorer = shadowOf(signIn).getNextStartedActivity();
        assertEquals(RssSearch.class.getName(), toExplorer.getComponent().getClassName());
        assertTrue(signIn.isFinishing());

        ActivityController<RssSearch> explorer = Robolectric.buildActivity(RssSearch.class, toExplorer).setup();
        ExplorerTest.open(ExplorerTest.tab(explorer.get(), 0), -1, 0, "News");
        // Destroying the explorer after a category is opened on first run starts MainActivity and
        // clears firstTime.
        explorer.pause().stop().destroy();
        assertEquals(MainActivity.class.getName(), shadowOf(explorer.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Utiles.firstTime);
    }

    @Test
    public void signInRegistersTheUserOverTlsAndOpensTheList() throws Exception {
        // plain http leads nowhere: the email and the account id reach the server only over TLS
        System.setProperty("http.proxyPort", "1");
        // The stub LoginManager signs in whatever account these properties name.
        System.setProperty("facebook.userId", "u1");
        System.setProperty("facebook.email", "u1@mail.example");
        addChannel(base + "rss.xml");
        FacebookActivity signIn = start(FacebookActivity.class, null);
        signIn.findViewById(R.id.btn_facebook).performClick();
        idle();
        assertEquals("u1", Utiles.socialId);
        assertEquals("facebook", Utiles.socialService);
        assertEquals(MainActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        // Registration finishes in the background, so the test polls until the server's users map
        // holds the email under "u1|facebook".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "u1@mail.example".equals(servers.users.get("u1|facebook"));
            }
        });

        // the sync calls share one request queue: further calls start no threads
        int threads = volleyThreads();
        new FeedExtractor().addUserToServer(signIn, "u1", "u1@mail.example");
        new FeedExtractor().addUserToServer(signIn, "u1", "u1@mail.example");
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void cancelledSignInStaysOnTheChoice() throws Exception {
        FacebookActivity signIn = start(FacebookActivity.class, null);
        signIn.findViewById(R.id.btn_facebook).performClick();
        // No facebook.userId is set, so the login reports a cancel: socialId stays empty and the
        // screen does not finish.
        idle();
        assertEquals("", Utiles.socialId);
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void logoutClearsTheIdentityAndShowsTheChoice() throws Exception {
        Utiles.socialId = "*";
        MainActivity main = list(null);
        shadowOf(main).clickMenuItem(R.id.mnu_logout);
        Intent logout = shadowOf(main).getNextStartedActivity();
        // The logout intent carries opcion=logout. FacebookActivity started with it empties
        // socialId and shows the skip button with the continue_without_account text.
        assertEquals("logout", logout.getStringExtra("opcion"));
        FacebookActivity signIn = start(FacebookActivity.class, logout);
        assertEquals("", Utiles.socialId);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.continue_without_account),
                ((TextView) signIn.findViewById(R.id.btn_skip)).getText().toString());
    }
}
