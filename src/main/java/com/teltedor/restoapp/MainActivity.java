/*
 * Builds the whole interface in code as screens stacked on one FrameLayout, then chooses between
 * an offline screen, an onboarding form and a WebView login page with a two-tab bar. The choice is
 * made in routeAfterSplash from two inputs: connectivity, and the restaurant code stored in
 * SharedPreferences. A splash is shown first, and routing is blocked until its 2200 ms minimum has
 * passed, so network callbacks that arrive earlier do nothing. While offline, a 5-second retry
 * loop and the network callback both call routing again. Views are created lazily and kept in
 * fields, so every use checks them for null first. Each time a page finishes loading, the stored
 * code is injected into the login form.
 */
package com.teltedor.restoapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The preferences file and its key hold the only persisted setting, and the routing reads it:
     * an empty or whitespace-only code leads to onboarding instead of the browser.
     */
    private static final String PREFS = "resto_app_settings";
    private static final String RESTAURANT_CODE = "restaurant_code";
    private static final String LOGIN_URL = "https://tablelink.example/login";
    private static final int ORANGE = Color.rgb(255, 90, 36);
    private static final int INK = Color.rgb(11, 11, 12);
    private static final int PANEL = Color.rgb(24, 24, 27);

    /**
     * Bound to the main looper, so the splash timer and the retry loop run on the UI thread and
     * can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 5000 ms until the network is validated. routeAfterSplash removes it
     * first, so at most one copy is ever pending.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override public void run() {
            if (hasInternet()) routeAfterSplash();
            else handler.postDelayed(this, 5000);
        }
    };
    /**
     * Network callbacks arrive off the UI thread, so each one hops back with runOnUiThread. A
     * validated network can fire this many times, so routeAfterSplash and the screens it opens
     * must tolerate being called repeatedly.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) runOnUiThread(() -> routeAfterSplash());
        }
        // Checks hasInternet again because another network may still be usable, and does nothing
        // before the splash minimum so the splash is never interrupted.
        @Override public void onLost(Network network) { runOnUiThread(() -> { if (!hasInternet() && splashMinimumFinished) showOffline(); }); }
    };

    /**
     * All the view fields stay null until their screen is first built. A non-null field does not
     * mean the view is still attached, so code checks getParent where that matters.
     */
    private SharedPreferences preferences;
    private ConnectivityManager connectivityManager;
    private FrameLayout root;
    private View splash, offlineView, onboardingView, settingsView;
    private WebView webView;
    private ProgressBar pageProgress;
    private LinearLayout bottomBar;
    private TextView webTab, settingsTab;
    private boolean splashMinimumFinished, firstRouteCompleted;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(INK);
        window.setNavigationBarColor(INK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setStatusBarColor(INK);

        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        buildRoot();
        registerNetworkListener();
        showSplash();
        // The splash stays up for at least 2200 ms. After that, routing is called once here, and
        // later calls come only from the network callback and retryRunnable.
        handler.postDelayed(() -> {
            splashMinimumFinished = true;
            routeAfterSplash();
        }, 2200);
    }

    /**
     * Every screen is added as a child of this root, so later children draw on top.
     * setFitsSystemWindows keeps content out from under the system bars.
     */
    private void buildRoot() {
        root = new FrameLayout(this);
        root.setBackgroundColor(INK);
        root.setFitsSystemWindows(true);
        setContentView(root);
    }

    /**
     * Builds the splash with its parts invisible and then animates them in, staggered: the logo
     * over 0–700 ms, the name from 300 ms and the slogan from 550 ms. The splash is removed by
     * routeAfterSplash, never here.
     */
    private void showSplash() {
        splash = fullScreenColumn();
        LinearLayout column = (LinearLayout) splash;
        column.setGravity(Gravity.CENTER);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo);
        logo.setScaleX(.72f); logo.setScaleY(.72f); logo.setAlpha(0f);
        column.addView(logo, lp(92, 92));

        TextView name = text("TableLink", 30, Color.WHITE, Typeface.BOLD);
        name.setAlpha(0f);
        LinearLayout.LayoutParams nameParams = lp(WRAP_CONTENT, WRAP_CONTENT);
        nameParams.topMargin = dp(18);
        column.addView(name, nameParams);

        TextView slogan = text("Your restaurant, always within reach", 14, Color.rgb(156,156,165), Typeface.NORMAL);
        slogan.setAlpha(0f);
        LinearLayout.LayoutParams sloganParams = lp(WRAP_CONTENT, WRAP_CONTENT);
        sloganParams.topMargin = dp(8);
        column.addView(slogan, sloganParams);

        ProgressBar loader = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loader.setIndeterminate(true);
        loader.getIndeterminateDrawable().setTint(ORANGE);
        // lp converts both values to dp, so the loader is 160 dp wide and 3 dp tall.
        LinearLayout.LayoutParams loaderParams = lp(160, 3);
        loaderParams.topMargin = dp(42);
        column.addView(loader, loaderParams);

        root.addView(splash, match());

        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(700).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        name.animate().alpha(1f).translationY(-dp(4)).setStartDelay(300).setDuration(500).start();
        slogan.animate().alpha(1f).setStartDelay(550).setDuration(500).start();
    }

    /**
     * Each call decides from scratch. It does nothing before the splash minimum. With no validated
     * network it shows the offline screen, which schedules its own retry. Otherwise it fades out
     * the offline and splash screens and opens onboarding or the browser, depending on the stored
     * code.
     */
    private void routeAfterSplash() {
        if (!splashMinimumFinished) return;
        // Clears any pending retry so a routing call from the network callback is not followed by
        // a second one five seconds later.
        handler.removeCallbacks(retryRunnable);
        if (!hasInternet()) { showOffline(); return; }
        if (offlineView != null) removeAnimated(offlineView);
        if (splash != null) removeAnimated(splash);
        // Trimming makes a stored code of only spaces count as missing, which sends the user back
        // to onboarding.
        String code = preferences.getString(RESTAURANT_CODE, "").trim();
        if (code.isEmpty()) showOnboarding(); else showBrowser();
        firstRouteCompleted = true;
    }

    /**
     * Returns early if the offline screen is already attached, so repeated onLost events neither
     * stack screens nor restart the timers. The other screens are only hidden, not removed, so the
     * routing can show them again.
     */
    private void showOffline() {
        if (offlineView != null && offlineView.getParent() != null) return;
        if (onboardingView != null) onboardingView.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(View.GONE);

        offlineView = fullScreenColumn();
        LinearLayout column = (LinearLayout) offlineView;
        column.setGravity(Gravity.CENTER);
        column.setPadding(dp(32), dp(32), dp(32), dp(32));

        TextView icon = text("⌁", 62, ORANGE, Typeface.BOLD);
        icon.setGravity(Gravity.CENTER);
        column.addView(icon, lp(100, 100));
        // The icon pulses between 35% and full opacity every 900 ms, reversing each cycle, for as
        // long as the view lives.
        ObjectAnimator blink = ObjectAnimator.ofFloat(icon, View.ALPHA, .35f, 1f);
        blink.setRepeatCount(ValueAnimator.INFINITE); blink.setRepeatMode(ValueAnimator.REVERSE); blink.setDuration(900); blink.start();

        TextView title = text("No Internet", 27, Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = lp(WRAP_CONTENT, WRAP_CONTENT);
        titleParams.topMargin = dp(18);
        column.addView(title, titleParams);
        TextView detail = text("No Internet, connect first to Internet", 16, Color.rgb(180,180,188), Typeface.NORMAL);
        detail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = lp(WRAP_CONTENT, WRAP_CONTENT);
        detailParams.topMargin = dp(10);
        column.addView(detail, detailParams);

        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum of 5000 matches the 5000 ms animation and the retry delay, so each fill of
        // the bar roughly tracks one retry interval.
        progress.setIndeterminate(false); progress.setMax(5000); progress.setProgress(0);
        progress.getProgressDrawable().setTint(ORANGE);
        LinearLayout.LayoutParams progressParams = lp(220, 4);
        progressParams.topMargin = dp(36);
        column.addView(progress, progressParams);

        root.addView(offlineView, match());
        offlineView.setAlpha(0f); offlineView.animate().alpha(1f).setDuration(300).start();
        ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 0, 5000);
        animation.setDuration(5000); animation.setRepeatCount(ValueAnimator.INFINITE); animation.start();
        // Removing before posting keeps a single pending retry even if this screen is built again.
        handler.removeCallbacks(retryRunnable); handler.postDelayed(retryRunnable, 5000);
    }

    /**
     * Reuses the form if it is still attached. After a successful save it is removed, so a later
     * call builds a fresh one.
     */
    private void showOnboarding() {
        if (onboardingView != null && onboardingView.getParent() != null) { onboardingView.setVisibility(View.VISIBLE); return; }
        onboardingView = fullScreenColumn();
        LinearLayout column = (LinearLayout) onboardingView;
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(28), dp(46), dp(28), dp(28));

        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.ic_logo);
        column.addView(logo, lp(58, 58));
        TextView step = text("WELCOME TO TABLELINK", 12, ORANGE, Typeface.BOLD); step.setLetterSpacing(.13f);
        LinearLayout.LayoutParams stepParams = lp(WRAP_CONTENT, WRAP_CONTENT); stepParams.topMargin = dp(30);
        column.addView(step, stepParams);
        TextView heading = text("Let's connect your restaurant", 28, Color.WHITE, Typeface.BOLD); heading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headingParams = lp(MATCH_PARENT, WRAP_CONTENT); headingParams.topMargin = dp(12);
        column.addView(heading, headingParams);
        TextView body = text("Enter the code provided for your restaurant. You can change it anytime in Settings.", 15, Color.rgb(166,166,176), Typeface.NORMAL);
        body.setGravity(Gravity.CENTER); body.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams bodyParams = lp(MATCH_PARENT, WRAP_CONTENT);
        bodyParams.topMargin = dp(12); bodyParams.leftMargin = dp(12); bodyParams.rightMargin = dp(12);
        column.addView(body, bodyParams);

        EditText input = new EditText(this);
        input.setHint("Your Restaurant Code"); input.setHintTextColor(Color.rgb(120,120,128));
        input.setTextColor(Color.WHITE); input.setTextSize(16); input.setSingleLine(true);
        // Visible-password with no suggestions asks the keyboard not to autocorrect or suggest
        // words, so the code is entered exactly as typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setPadding(dp(18), 0, dp(18), 0); input.setBackground(rounded(PANEL, 14, Color.rgb(55,55,60), 1));
        LinearLayout.LayoutParams inputParams = lp(MATCH_PARENT, 56); inputParams.topMargin = dp(34);
        column.addView(input, inputParams);

        TextView save = button("Continue  →");
        LinearLayout.LayoutParams saveParams = lp(MATCH_PARENT, 56); saveParams.topMargin = dp(14);
        column.addView(save, saveParams);
        // A code that trims to empty shows an inline error and keeps the form. Otherwise the code
        // is saved with apply, which writes asynchronously, the keyboard is closed, and the form
        // fades out while the browser opens.
        save.setOnClickListener(view -> {
            String code = input.getText().toString().trim();
            if (code.isEmpty()) { input.setError("Please enter your restaurant code"); return; }
            preferences.edit().putString(RESTAURANT_CODE, code).apply();
            hideKeyboard(input); removeAnimated(onboardingView); showBrowser();
        });
        root.addView(onboardingView, match());
    }

    /**
     * The first call creates the WebView, then the bottom bar, then the page progress bar, and
     * loads the login URL once. Because the bar and progress are added after the WebView, they
     * draw above it. Later calls only make these views visible again and select the web tab, or
     * keep the settings tab if it is open.
     */
    private void showBrowser() {
        if (webView == null) {
            webView = new WebView(this);
            webView.setBackgroundColor(Color.WHITE);
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setLoadsImagesAutomatically(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setBuiltInZoomControls(false);
            s.setDisplayZoomControls(false);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.setWebViewClient(new WebViewClient() {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return false; }
                // Any TLS certificate error cancels the load, so such a page is never shown.
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
                // Cookies are flushed so the session survives the process ending. Autofill runs
                // after every finished page, and fillRestaurantCode filters to login URLs itself.
                @Override public void onPageFinished(WebView view, String url) { CookieManager.getInstance().flush(); fillRestaurantCode(view); }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                // The bar follows load progress from 0 to 100 and hides at 100. It keeps its
                // layout space because INVISIBLE is used rather than GONE.
                @Override public void onProgressChanged(WebView view, int newProgress) {
                    if (pageProgress == null) return;
                    pageProgress.setProgress(newProgress);
                    pageProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.INVISIBLE);
                }
            });
            FrameLayout.LayoutParams params = match();
            // The 66 dp margin equals the bottom bar's height, so the bar never covers page
            // content.
            params.bottomMargin = dp(66);
            root.addView(webView, params);
            createBottomBar();
            createPageProgress();
            webView.loadUrl(LOGIN_URL);
        }
        webView.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        if (pageProgress != null) pageProgress.setVisibility(pageProgress.getProgress() < 100 ? View.VISIBLE : View.INVISIBLE);
        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) showSettings(); else showWebTab();
    }

    /**
     * A 3 dp strip pinned to the top of the root and added after the WebView, so it overlays the
     * page.
     */
    private void createPageProgress() {
        pageProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgress.setMax(100); pageProgress.getProgressDrawable().setTint(ORANGE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, dp(3));
        params.gravity = Gravity.TOP; root.addView(pageProgress, params);
    }

    /**
     * Two tabs with zero width and weight 1 each take half the 66 dp bar. Each label's glyph and
     * word sit on separate lines.
     */
    private void createBottomBar() {
        bottomBar = new LinearLayout(this); bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER); bottomBar.setPadding(dp(8), dp(5), dp(8), dp(5));
        bottomBar.setBackgroundColor(INK); bottomBar.setElevation(dp(12));
        webTab = tab("⌂\nTableLink"); settingsTab = tab("⚙\nSettings");
        bottomBar.addView(webTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        bottomBar.addView(settingsTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        webTab.setOnClickListener(v -> showWebTab()); settingsTab.setOnClickListener(v -> showSettings());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, dp(66));
        params.gravity = Gravity.BOTTOM; root.addView(bottomBar, params);
    }

    private void showWebTab() {
        if (settingsView != null) settingsView.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
        selectTab(webTab, settingsTab);
    }

    /**
     * The settings screen is full-screen and may have been added after the bar. Bringing it to
     * front and then the bar keeps the bar above it, so the user can switch back.
     */
    private void showSettings() {
        if (webView != null) webView.setVisibility(View.GONE);
        if (settingsView == null) buildSettings();
        settingsView.setVisibility(View.VISIBLE); settingsView.bringToFront(); bottomBar.bringToFront();
        selectTab(settingsTab, webTab);
    }

    /**
     * The field is filled from preferences once, when the screen is built. Saving only updates
     * preferences. The page is not reloaded, so the new code takes effect the next time a login
     * page finishes loading.
     */
    private void buildSettings() {
        LinearLayout column = (LinearLayout) fullScreenColumn(); settingsView = column;
        // The 86 dp bottom padding leaves room for the 66 dp bottom bar drawn over this screen.
        column.setPadding(dp(24), dp(30), dp(24), dp(86)); column.setGravity(Gravity.TOP);
        TextView eyebrow = text("SERVEDESK", 12, ORANGE, Typeface.BOLD); eyebrow.setLetterSpacing(.14f);
        column.addView(eyebrow, lp(WRAP_CONTENT, WRAP_CONTENT));
        TextView title = text("Settings", 32, Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = lp(WRAP_CONTENT, WRAP_CONTENT); titleParams.topMargin = dp(8);
        column.addView(title, titleParams);
        TextView copy = text("Restaurant connection", 14, Color.rgb(156,156,165), Typeface.NORMAL);
        LinearLayout.LayoutParams copyParams = lp(WRAP_CONTENT, WRAP_CONTENT); copyParams.topMargin = dp(4);
        column.addView(copy, copyParams);

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(rounded(PANEL, 18, Color.rgb(45,45,50), 1));
        LinearLayout.LayoutParams cardParams = lp(MATCH_PARENT, WRAP_CONTENT); cardParams.topMargin = dp(30);
        column.addView(card, cardParams);
        TextView label = text("RESTAURANT CODE", 12, Color.rgb(170,170,180), Typeface.BOLD); label.setLetterSpacing(.08f);
        card.addView(label, lp(WRAP_CONTENT, WRAP_CONTENT));
        EditText input = new EditText(this);
        input.setText(preferences.getString(RESTAURANT_CODE, "")); input.setTextColor(Color.WHITE); input.setTextSize(17); input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setPadding(dp(15), 0, dp(15), 0); input.setBackground(rounded(Color.rgb(15,15,17), 12, Color.rgb(58,58,64), 1));
        LinearLayout.LayoutParams inputParams = lp(MATCH_PARENT, 54); inputParams.topMargin = dp(10);
        card.addView(input, inputParams);
        TextView save = button("Save changes");
        LinearLayout.LayoutParams saveParams = lp(MATCH_PARENT, 52); saveParams.topMargin = dp(12);
        card.addView(save, saveParams);
        save.setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            if (value.isEmpty()) { input.setError("Restaurant code cannot be empty"); return; }
            preferences.edit().putString(RESTAURANT_CODE, value).apply(); hideKeyboard(input);
            Toast.makeText(MainActivity.this, "Restaurant code saved", Toast.LENGTH_SHORT).show();
        });
        root.addView(settingsView, match());
    }

    /**
     * The first argument gets the accent colour and the second gets the muted grey, so callers
     * pass the tab being shown first.
     */
    private void selectTab(TextView selected, TextView unselected) { selected.setTextColor(ORANGE); unselected.setTextColor(Color.rgb(145,145,153)); }

    // On the login page, switch to the staff PIN tab and fill the restaurant code field once it appears.
    private void fillRestaurantCode(final WebView view) {
        String code = preferences.getString(RESTAURANT_CODE, "").trim();
        String url = view.getUrl();
        // Skips injection when no code is stored or the current URL lacks "/login". Because this
        // runs on every finished page, a reload tries again.
        if (code.isEmpty() || url == null || !url.contains("/login")) return;
        // quote turns the code into a quoted, escaped JavaScript string literal, so quotes or
        // backslashes in it cannot end the script early.
        String encodedCode = JSONObject.quote(code);
        // The script clicks the control whose trimmed text is "staff pin". It then polls every 250
        // ms, up to 20 tries (about 5 seconds), for an input whose name, id, placeholder or
        // aria-label contains both "restaurant" and "code". It sets the value through the native
        // HTMLInputElement setter and fires bubbling input and change events, so frameworks that
        // track the field's value see the change. It stops after the first fill.
        String script = "(function(){var controls=Array.from(document.querySelectorAll('button,[role=tab],[role=button]'));var staff=controls.find(function(el){return (el.textContent||'').trim().toLowerCase()==='staff pin';});if(staff)staff.click();var tries=0;var timer=setInterval(function(){tries++;var fields=Array.from(document.querySelectorAll('input'));var field=fields.find(function(el){var hint=((el.name||'')+' '+(el.id||'')+' '+(el.placeholder||'')+' '+(el.getAttribute('aria-label')||'')).toLowerCase();return hint.includes('restaurant')&&hint.includes('code');});if(field){var setter=Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value').set;setter.call(field,"
                + encodedCode
                + ");field.dispatchEvent(new Event('input',{bubbles:true}));field.dispatchEvent(new Event('change',{bubbles:true}));clearInterval(timer);return;}if(tries>=20)clearInterval(timer);},250);return true;})()";
        // The callback is null, so the script's result is ignored and a missing field fails
        // silently.
        view.evaluateJavascript(script, null);
    }

    /**
     * The tab starts grey; selectTab recolours it later.
     */
    private TextView tab(String value) { TextView tab = text(value, 12, Color.rgb(145,145,153), Typeface.BOLD); tab.setGravity(Gravity.CENTER); tab.setLineSpacing(0,.9f); return tab; }
    private TextView button(String value) {
        TextView view = text(value, 16, Color.WHITE, Typeface.BOLD); view.setGravity(Gravity.CENTER);
        // A stroke width of 0 makes rounded skip the stroke, so the button is a solid rounded
        // rectangle.
        view.setBackground(rounded(ORANGE, 14, ORANGE, 0)); view.setClickable(true); view.setElevation(dp(3)); return view;
    }
    /**
     * setTextSize with a plain number uses sp, so text scales with the user's font setting.
     */
    private TextView text(String value, int size, int color, int style) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.create("sans", style)); return view;
    }
    /**
     * Returned as View, but it is always a vertical LinearLayout, which is why callers can cast
     * it.
     */
    private View fullScreenColumn() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setBackgroundColor(INK); return layout; }
    /**
     * The radius and stroke width are in dp. A width of 0 or less skips setStroke entirely.
     */
    private GradientDrawable rounded(int color, int radius, int stroke, int width) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(radius)); if (width > 0) shape.setStroke(dp(width), stroke); return shape;
    }
    /**
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so they pass through unchanged and
     * every other value is treated as dp. Example: lp(MATCH_PARENT, 56) at density 2.0 gives width
     * -1 and height 112 px.
     */
    private LinearLayout.LayoutParams lp(int width, int height) { return new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height)); }
    private FrameLayout.LayoutParams match() { return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); }
    /**
     * Rounds to the nearest pixel. Example: 3 dp at density 2.75 is 8.25, which becomes 8 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Does nothing for null or detached views, so callers may call it repeatedly. The view fades
     * over 280 ms and stays attached until the end action removes it. The field that references it
     * is not cleared.
     */
    private void removeAnimated(final View target) { if (target == null || target.getParent() == null) return; target.animate().alpha(0f).setDuration(280).withEndAction(() -> root.removeView(target)).start(); }
    private void hideKeyboard(View view) { InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); manager.hideSoftInputFromWindow(view.getWindowToken(), 0); }
    /**
     * Requires an active network that both offers internet and has been validated by the system. A
     * network that connects but gives no real access therefore counts as offline.
     */
    private boolean hasInternet() {
        Network network = connectivityManager.getActiveNetwork(); if (network == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    /**
     * Watches networks offering internet. If registration throws, the failure is ignored, and only
     * the splash timer and the offline retry loop drive routing.
     */
    private void registerNetworkListener() { try { connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback); } catch (Exception ignored) {} }

    /**
     * Back closes settings first, then steps back through WebView history, and only then falls
     * through to the default behaviour.
     */
    @Override public void onBackPressed() {
        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) { showWebTab(); return; }
        if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) { webView.goBack(); return; }
        super.onBackPressed();
    }
    /**
     * Flushing on pause saves cookies before the process may be killed in the background.
     */
    @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }
    /**
     * Clearing the handler stops the splash timer and retry loop from firing on a destroyed
     * activity. Unregistering is wrapped because it throws if the callback was never registered.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {} if (webView != null) webView.destroy(); super.onDestroy(); }
}
