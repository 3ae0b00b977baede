/*
 * Runs one set of checks against each of the four web screen classes that screens() names, with
 * one test instance per screen. Before each test the screen is launched through Host, and its
 * WebView (R.id.webView1) and the WebViewClient set on it are kept; open() is called again to
 * relaunch with an intent. route() demands that the client takes a URL over and returns the
 * activity this started, or null when none started. The tests cover the page loaded at start,
 * scheme routing, the toasts shown when no app can open a link, app links, refresh, back,
 * downloads, the geolocation prompt and Up.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs that every web screen does, each run on every web screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { "Html92017" }, { "Html92018" }, { "Html130213" }, { "Html136581" },
        });
    }

    private final Class<? extends Activity> screenClass;
    private Activity screen;
    private WebView webView;
    private WebViewClient client;

    /**
     * The name must be a simple class name in this package and an Activity, or the runner cannot
     * build the test.
     */
    public WebScreenTest(String screen) throws ClassNotFoundException {
        screenClass = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
    }

    @Before
    public void launch() {
        open(null);
    }

    /**
     * All three fields are replaced, so a relaunch drops the previous screen.
     */
    private void open(Intent intent) {
        screen = Host.launch(screenClass, intent).get();
        webView = (WebView) screen.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private String page(String name) {
        return "file:///android_asset/" + screenClass.getSimpleName() + "/" + name;
    }

    private Intent route(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        // getNextStartedActivity() removes the intent it returns and gives null when nothing was
        // started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void loadsItsPage() {
        assertEquals(page("index.html"), shadowOf(webView).getLastLoadedUrl());
        // false means the WebView loads its own asset pages itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, page("page2.html")));
    }

    @Test
    public void routesEachSchemeToItsIntent() {
        Intent dial = route("tel:+1 (555) 010-0199");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces, brackets and dashes are removed: "+1 (555) 010-0199" becomes "tel:+15550100199".
        assertEquals("tel:+15550100199", dial.getDataString());
        assertEquals(Intent.ACTION_VIEW, route("sms:+15550100199").getAction());
        assertEquals(Intent.ACTION_SENDTO, route("smsto:+15550100199").getAction());
        for (String url : new String[] { "mailto:info@example.com", "geo:52.37,4.89",
                "market://details?id=net.mivorio.dev341420.app419979", "vnd.youtube:dQw4w9WgXcQ" }) {
            Intent view = route(url);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void showsWhyALinkCannotBeOpened() {
        // With this on, starting an activity that nothing resolves throws, so no intent is
        // recorded and route() gets null while the screen shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(route("tel:5550100"));
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        assertNull(route("mailto:info@example.com"));
        assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
        assertNull(route("sms:5550100"));
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
        // An app link that names a screen class that does not exist.
        assertNull(route("mivorio://NoSuchScreen/index.html"));
        assertEquals("Failed to open mivorio://NoSuchScreen/index.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensTheScreenAndPageItNames() {
        String name = screenClass.getSimpleName();
        Intent opened = route("mivorio://" + name + "/page2.html");
        assertEquals(screenClass.getName(), opened.getComponent().getClassName());

        open(opened);
        assertEquals(page("page2.html"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsThePage() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backWalksThePageHistory() {
        // With history to go back to, Back must step back a page and must not finish the screen.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void downloadOpensAViewerForItsTypeOrElseTheBrowser() {
        DownloadListener download = shadowOf(webView).getDownloadListener();
        String url = "http://example.com/guide.txt";
        // The arguments are url, user agent, content disposition, MIME type and length; the viewer
        // intent carries the MIME type.
        download.onDownloadStart(url, "", "", "text/plain", 58);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(url, viewer.getDataString());
        assertEquals("text/plain", viewer.getType());

        // No app views text/plain, so a browser gets the URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HomeScreenTest.acceptViews("http");
        download.onDownloadStart(url, "", "", "text/plain", 58);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(url, browser.getDataString());
        assertNull(browser.getType());
    }

    @Test
    public void geolocationPromptIsDeniedWhileGeolocationIsOff() {
        final List<Object> answer = new ArrayList<Object>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
                (origin, allow, retain) -> answer.addAll(Arrays.asList(origin, allow, retain)));
        assertEquals(Arrays.<Object>asList("http://example.com", false, false), answer);
    }

    @Test
    public void upReturnsHome() {
        // Up must start Activity000 and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
