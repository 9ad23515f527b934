/*
 * Runs MainActivity's device sign-in end to end against a separate HTTPS server process that the
 * tests launch from stubs/NimbusServer.java on the loopback port 443. Each test taps the panel
 * through tapSignIn and waits with until for the first reply. It then checks the phase, the
 * heading, the started intents, the cookie or the loaded URL. until mixes real sleeps, which let
 * the activity's network thread talk to the server, with steps of Robolectric's main-looper clock,
 * which fire the activity's posted timers.
 */
package com.ixvitia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Signs in against the chat server's stand-in, stubs/NimbusServer.java, which these tests start as the README does.
 * MainActivity is instrumented so that its deadline runs on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixvitia.mobile")
public class DeviceSignInTest {
    /**
     * Static because JUnit makes a new test instance for each test: one process is shared by the
     * class, and startStub restarts it only after a test has killed it.
     */
    static Process stub;

    @Before public void startStub() throws Exception {
        if (stub != null && stub.isAlive()) return;
        // Uses the running JVM's own java launcher in single-file source mode. The path is
        // relative, so tests must run from the project root; inheritIO puts the server's output
        // into the test log.
        stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/NimbusServer.java").inheritIO().start();
        // Ready means a TCP connect succeeds, tried up to 300 times 100 ms apart, so startup gives
        // up after about 30 seconds.
        for (int i = 0; i < 300; i++) { try (Socket socket = new Socket("127.0.0.1", 443)) { return; } catch (Exception notYet) { Thread.sleep(100); } }
        throw new AssertionError("the stand-in did not start");
    }

    /**
     * waitFor makes sure the process has exited, and has freed port 443, before the class ends.
     */
    @AfterClass public static void stopStub() throws Exception { stub.destroy(); stub.waitFor(); }

    /** Runs the main looper, and with it the poll timers, until the network thread's replies satisfy done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 10 ms of real time so network replies can arrive, then advances the
        // looper 100 ms to run what came due. The 1000 rounds cap the wait at roughly 10 s real
        // and 100 s looper time before the assert fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); }
        assertTrue(done.getAsBoolean());
    }

    /** Launches the app on the site's login page and taps the panel's button, as the user does. */
    MainActivity tapSignIn() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.web.loadUrl(MainActivity.ORIGIN + "/auth/login");
        // Robolectric's WebView fires no client callbacks, so the finished-page call is made by
        // hand; on the login page it shows the panel whose button is tapped next.
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, MainActivity.ORIGIN + "/auth/login");
        activity.primary.performClick();
        // The phase leaves "starting" only once the start request has been answered or has failed.
        until(() -> !activity.phase.equals("starting"));
        return activity;
    }

    @Test public void approvedSignInStoresSessionCookieAndReloadsChat() throws Exception {
        MainActivity activity = tapSignIn();
        assertEquals("waiting", activity.phase);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser is sent to the device page for the code shown in the panel.
        assertEquals(MainActivity.ORIGIN + "/auth/device?code=" + activity.code.getText(), browser.getDataString());
        // The secondary button reopens that same page.
        activity.secondary.performClick();
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // The test acts as the browser: this POST is the Allow button, which marks the sign-in
        // approved so that the next poll returns a session.
        HttpURLConnection allow = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        allow.setRequestMethod("POST");
        assertEquals(200, allow.getResponseCode());
        until(() -> activity.connection.getVisibility() == View.GONE);
        // The session must be 32 to 128 URL-safe characters; the server's 64 random bytes encode
        // to 86.
        assertTrue(CookieManager.getInstance().getCookie(MainActivity.ORIGIN).matches(".*teneta_session=[A-Za-z0-9_-]{32,128}.*"));
        assertEquals(MainActivity.ORIGIN + "/chat", shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test public void startWithoutServerShowsError() throws Exception {
        // Kills the server that startStub has just ensured, so the start request fails; the next
        // test's startStub launches it again.
        stub.destroy(); stub.waitFor();
        MainActivity activity = tapSignIn();
        assertEquals("Не удалось подключиться", activity.heading.getText().toString());
    }

    @Test public void deadlinePassingWhilePendingShowsExpiredAndButtonStartsAgain() throws Exception {
        MainActivity activity = tapSignIn();
        // Only the looper clock moves the 600 s. The server judges expiry by wall time and still
        // answers pending, so the expired phase must come from the activity's own deadline.
        ShadowLooper.idleMainLooper(600, TimeUnit.SECONDS);
        until(() -> activity.phase.equals("expired"));
        assertEquals("Код устарел", activity.heading.getText().toString());
        // Tapping again after expiry begins a fresh sign-in, which reaches waiting.
        activity.primary.performClick();
        until(() -> activity.phase.equals("waiting"));
    }
}
