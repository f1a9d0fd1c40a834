/*
 * Drives the main screen under Robolectric and checks, from the view tree and stored preferences,
 * how it routes through the splash, the offline screen, onboarding, the browser and settings. Each
 * test seeds the network state or the stored restaurant code, launches with launch() or
 * startOnline(), then moves the main looper with at() or idle() and inspects what is shown.
 * Network changes reach the activity either by replacing the shadow's capabilities and firing the
 * registered callback by hand, or by changing them silently so the activity has to notice on its
 * own. View lookups walk the whole decor view, and text() and shownField() match only visible
 * views.
 */
package com.teltedor.restoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The onboarding heading; whether it is shown is how the tests tell that routing reached
     * onboarding.
     */
    private static final String FORM = "Let's connect your restaurant";
    private ConnectivityManager connectivity;
    private Network network;
    private SharedPreferences preferences;
    private Activity activity;
    /**
     * Uptime taken just before setup, so at() can measure time from launch and not from whenever
     * setup finished.
     */
    private long launchedAt;

    /**
     * Opens the same preferences file the code is stored under, so tests can write or clear the
     * code before launch and read what was saved afterwards.
     */
    @Before public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetwork();
        preferences = context.getSharedPreferences("resto_app_settings", Context.MODE_PRIVATE);
    }

    /**
     * At 2199 ms after launch the form must still be hidden and at 2500 ms it must be shown, so
     * the splash minimum falls between the two.
     */
    @Test public void splashShowsForTheMinimumBeforeRouting() {
        setOnline(true);
        launch();
        ImageView logo = find(ImageView.class);
        assertEquals(R.drawable.ic_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertNotNull(text("TableLink"));
        assertNotNull(text("Your restaurant, always within reach"));
        at(2199);
        assertNull(text(FORM));
        at(2500);
        assertNotNull(text(FORM));
    }

    /**
     * Even an online callback arriving at 2199 ms must not route anywhere, neither to the form nor
     * to the offline screen.
     */
    @Test public void networkCallbackBeforeTheSplashMinimumRoutesNowhere() {
        launch();
        at(2199);
        NetworkCapabilities online = setOnline(true);
        callback().onCapabilitiesChanged(network, online);
        assertNull(text(FORM));
        assertNull(text("No Internet"));
    }

    /**
     * Without setOnline the active network carries no internet capability, so after the splash the
     * offline screen shows, and a single online callback with no stored code then leads to the
     * form.
     */
    @Test public void offlineScreenWaitsForTheNetworkCallback() {
        launch();
        at(2500);
        assertNotNull(text("No Internet"));
        NetworkCapabilities online = setOnline(true);
        callback().onCapabilitiesChanged(network, online);
        assertNotNull(text(FORM));
    }

    /**
     * The capabilities are changed in place and no callback fires, so the browser only appears if
     * the activity checks the network again by itself within the 5000 ms idled.
     */
    @Test public void offlineRetryAloneRoutesOnAndLosingTheNetworkBringsTheScreenBack() {
        preferences.edit().putString("restaurant_code", "TL7").commit();
        launch();
        at(2500);
        assertNotNull(text("No Internet"));
        NetworkCapabilities current = connectivity.getNetworkCapabilities(network);
        shadowOf(current).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(current).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        idle(5000);
        assertNull(text("No Internet"));
        assertTrue(find(WebView.class).isShown());

        setOnline(false);
        callback().onLost(network);
        assertNotNull(text("No Internet"));
        assertFalse(find(WebView.class).isShown());
    }

    /**
     * A stored code of only spaces must count as no code, so the form shows, and the typed code is
     * saved trimmed before the browser loads.
     */
    @Test public void onboardingStoresTheTrimmedCodeAndOpensTheBrowser() {
        preferences.edit().putString("restaurant_code", "   ").commit();
        startOnline();
        assertNotNull(text(FORM));
        find(EditText.class).setText("  TL7  ");
        text("Continue  →").performClick();
        assertEquals("TL7", preferences.getString("restaurant_code", null));
        assertEquals("https://tablelink.example/login", shadowOf(find(WebView.class)).getLastLoadedUrl());
    }

    /**
     * The first half checks that a blank entry leaves the store empty; the second half checks that
     * saving a blank code in settings keeps the earlier value.
     */
    @Test public void emptyCodeShowsTheInlineErrorAndStoresNothing() {
        startOnline();
        EditText field = find(EditText.class);
        field.setText("  ");
        text("Continue  →").performClick();
        assertEquals("Please enter your restaurant code", field.getError().toString());
        assertFalse(preferences.contains("restaurant_code"));

        field.setText("TL7");
        text("Continue  →").performClick();
        idle(300);
        text("⚙\nSettings").performClick();
        EditText settingsField = shownField();
        settingsField.setText("");
        text("Save changes").performClick();
        assertEquals("Restaurant code cannot be empty", settingsField.getError().toString());
        assertEquals("TL7", preferences.getString("restaurant_code", null));
    }

    @Test public void browserLoadsTheLoginPageWithTabsAndProgress() {
        preferences.edit().putString("restaurant_code", "TL7").commit();
        startOnline();
        WebView webView = find(WebView.class);
        assertEquals("https://tablelink.example/login", shadowOf(webView).getLastLoadedUrl());
        assertTrue(text("⌂\nTableLink").isShown());
        assertTrue(text("⚙\nSettings").isShown());
        // The progress strip is taken to be the last child of the web view's parent.
        ViewGroup root = (ViewGroup) webView.getParent();
        ProgressBar strip = (ProgressBar) root.getChildAt(root.getChildCount() - 1);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, strip.getProgress());
        assertTrue(strip.isShown());
        // At 100 the strip must be INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, strip.getVisibility());
    }

    /**
     * The stored code has spaces, a quote and a backslash, so the script must hold it trimmed and
     * escaped: T"L\7 appears as "T\"L\\7".
     */
    @Test public void loginPageGetsTheStoredCodeAsAQuotedLiteral() {
        preferences.edit().putString("restaurant_code", " T\"L\\7 ").commit();
        startOnline();
        WebView webView = find(WebView.class);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://tablelink.example/login");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("setter.call(field,\"T\\\"L\\\\7\")"));
        assertTrue(script.contains("'staff pin'"));
    }

    /**
     * Finishing any page other than the login page must evaluate no script at all.
     */
    @Test public void otherPagesGetNoScript() {
        preferences.edit().putString("restaurant_code", "TL7").commit();
        startOnline();
        WebView webView = find(WebView.class);
        webView.loadUrl("https://tablelink.example/orders");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://tablelink.example/orders");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    /**
     * An online callback while settings is open must leave the field shown, so a half-typed edit
     * survives a network change.
     */
    @Test public void settingsShowsSavesAndSwitchesBack() {
        preferences.edit().putString("restaurant_code", "TL7").commit();
        startOnline();
        text("⚙\nSettings").performClick();
        EditText field = shownField();
        assertEquals("TL7", field.getText().toString());
        assertFalse(find(WebView.class).isShown());
        field.setText("  TL8 ");
        callback().onCapabilitiesChanged(network, setOnline(true));
        assertTrue(field.isShown());
        text("Save changes").performClick();
        assertEquals("TL8", preferences.getString("restaurant_code", null));
        assertEquals("Restaurant code saved", ShadowToast.getTextOfLatestToast());
        text("⌂\nTableLink").performClick();
        assertTrue(find(WebView.class).isShown());
        assertFalse(field.isShown());
    }

    /**
     * Back first closes settings without going back in history, then goes back once while history
     * exists, and only finishes the activity when there is none.
     */
    @Test public void backClosesSettingsThenStepsBackThenLeaves() {
        preferences.edit().putString("restaurant_code", "TL7").commit();
        startOnline();
        WebView webView = find(WebView.class);
        shadowOf(webView).setCanGoBack(true);
        text("⚙\nSettings").performClick();
        pressBack();
        assertTrue(webView.isShown());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    /**
     * Online means both INTERNET and VALIDATED; offline is empty capabilities. The object is
     * returned so the caller can pass it to the callback.
     */
    private NetworkCapabilities setOnline(boolean online) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        return capabilities;
    }

    /**
     * Takes the first registered network callback; iterator().next() throws NoSuchElementException
     * if the activity registered none.
     */
    private ConnectivityManager.NetworkCallback callback() { return shadowOf(connectivity).getNetworkCallbacks().iterator().next(); }
    private void launch() { launchedAt = SystemClock.uptimeMillis(); activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }
    /**
     * Launches online and moves 2500 ms past launch, which clears the splash minimum seen in
     * splashShowsForTheMinimumBeforeRouting.
     */
    private void startOnline() { setOnline(true); launch(); at(2500); }
    private void idle(long milliseconds) { ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS); }
    /**
     * Runs the main looper until the given time after launch. Setup alone runs the splash animations
     * and moves the clock on, and the splash timer is posted a few frames after launch.
     */
    private void at(long millisecondsAfterLaunch) { idle(launchedAt + millisecondsAfterLaunch - SystemClock.uptimeMillis()); }
    /**
     * Sends a full press, down then up, through the activity's key dispatch.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Returns the first visible EditText, so a hidden onboarding field elsewhere in the tree is
     * skipped in favour of the settings field.
     */
    private EditText shownField() {
        for (View view : views(activity.getWindow().getDecorView())) if (view instanceof EditText && view.isShown()) return (EditText) view;
        return null;
    }

    /** The shown TextView whose text is exactly the given one, or null. */
    private TextView text(String value) {
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof TextView && view.isShown() && value.equals(((TextView) view).getText().toString())) return (TextView) view;
        return null;
    }

    /**
     * Unlike text(), this matches hidden views too, returning the first match in root-first order.
     */
    private <T extends View> T find(Class<T> type) {
        for (View view : views(activity.getWindow().getDecorView())) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    /**
     * Collects the view and all its descendants depth first with each parent before its children,
     * which sets the order the lookups above search in.
     */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        return all;
    }
}
