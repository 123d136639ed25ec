/*
 * Robolectric tests of the list screen against TestStore's local server. open starts the server
 * with a body, builds MainActivity and waits until the apps request has arrived and the spinner is
 * gone. The tests then drive the screen through TestStore's positional readers and check the
 * cards, the apps_json string in the bstore_cache preferences, the toasts and the started intents.
 * start resets appsBody, appsStatus and hold, so a test's own changes to them must follow its
 * start or open call.
 */
package com.talvavio.bstore;

import static com.talvavio.bstore.TestStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ALPHA = json("Alpha", "Acme", "Tools", "com.acme.alpha", "/icons/alpha.png"), BETA = json("Beta", "Bizco", "business", "com.bizco.beta", "/icons/beta.png");

    /**
     * With a cached list the spinner can already be gone before any fetch, as the first test
     * shows, so the wait also requires the apps request to have reached the server.
     */
    static MainActivity open(String body) throws Exception { start(body); MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); waitFor(() -> requests.contains("/api/public/apps") && spinner(a).getVisibility() == View.GONE); return a; }
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("bstore_cache", Context.MODE_PRIVATE); }
    static String cached() { return prefs().getString("apps_json", ""); }

    @Test public void showsCachedAppsThenReplacesThemFromServerAndCachesThem() throws Exception {
        // The latch holds back the server's answer, so the screen is checked while only the cached
        // list can be shown.
        start(apps(ALPHA, BETA)); hold = new CountDownLatch(1);
        // commit() writes synchronously, so the cached Old app is stored before the activity is
        // built.
        prefs().edit().putString("apps_json", apps(json("Old", "Dev", "Tools", "com.old", "/o.png"))).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, spinner(a).getVisibility());
        // The leading 1 is the row number; rating, size and downloads come from json()'s fixed
        // fields.
        assertEquals("1 | Old | Dev • Tools | 4.5 ★  •  12 MB  •  ⬇ 300 | Install", card(row(a, 0)));
        // Releasing the latch lets the answer through; two rows mean the server list replaced the
        // single cached row.
        hold.countDown(); waitFor(() -> list(a).getChildCount() == 2);
        assertEquals("1 | Alpha | Acme • Tools | 4.5 ★  •  12 MB  •  ⬇ 300 | Install", card(row(a, 0)));
        assertEquals("2 | Beta | Bizco • business | 4.5 ★  •  12 MB  •  ⬇ 300 | Install", card(row(a, 1)));
        // The cache must equal the served body exactly, string for string.
        assertEquals(apps(ALPHA, BETA), cached());
    }

    @Test public void unreachableServerShowsToastAndErrorAnswerKeepsList() throws Exception {
        // Status -1 makes the handler close the exchange without any response, so the fetch fails.
        start(""); appsStatus = -1;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> spinner(a).getVisibility() == View.GONE && ShadowToast.getLatestToast() != null);
        assertEquals("Check internet connection and tap Refresh.", ShadowToast.getTextOfLatestToast());
        // A non-200 answer to Refresh only hides the spinner, shown here by hand to see that answer arrive.
        MainActivity b = open(apps(ALPHA)); ShadowToast.reset(); appsStatus = 500; appsBody = apps(BETA);
        spinner(b).setVisibility(View.VISIBLE); refresh(b).performClick(); waitFor(() -> spinner(b).getVisibility() == View.GONE);
        // One Alpha row, no toast and an unchanged cache show that the 500 answer's body was
        // ignored.
        assertEquals(1, list(b).getChildCount()); assertTrue(card(row(b, 0)).contains("Alpha")); assertNull(ShadowToast.getLatestToast()); assertEquals(apps(ALPHA), cached());
    }

    @Test public void refreshFetchesAgain() throws Exception {
        // appsBody is volatile and read on each request, so changing it after open changes what
        // Refresh receives.
        MainActivity a = open(apps(ALPHA)); appsBody = apps(BETA, ALPHA);
        refresh(a).performClick();
        waitFor(() -> list(a).getChildCount() == 2);
        // Beta in the first row shows that the new answer replaced the old list, order included.
        assertTrue(card(row(a, 0)).contains("Beta"));
    }

    @Test public void searchFiltersTrimmedLowerCasedQueryOnNameDeveloperOrCategory() throws Exception {
        // Header child 1 is the search field; the assertions follow setText with no wait, so
        // filtering is expected to happen synchronously on each text change.
        MainActivity a = open(apps(ALPHA, BETA)); EditText search = (EditText) header(a).getChildAt(1);
        // "  ALPHA " matches only after trimming and lower-casing; later, "bizco" matches Beta's
        // developer and "tools" matches Alpha's category, and row numbering restarts at 1 in the
        // filtered list.
        search.setText("  ALPHA "); assertEquals(1, list(a).getChildCount()); assertTrue(card(row(a, 0)).startsWith("1 | Alpha"));
        search.setText("bizco"); assertEquals(1, list(a).getChildCount()); assertTrue(card(row(a, 0)).startsWith("1 | Beta"));
        search.setText("tools"); assertEquals(1, list(a).getChildCount()); assertTrue(card(row(a, 0)).startsWith("1 | Alpha"));
    }

    @Test public void chipsFilterByCategoryIgnoringCaseAndShowSelection() throws Exception {
        MainActivity a = open(apps(ALPHA, BETA));
        // Chip 2 reads "Business" while BETA's category is "business", so the match ignores case;
        // the tapped chip turns white and chip 0 keeps the unselected colour #334155.
        chips(a).getChildAt(2).performClick(); TextView business = (TextView) chips(a).getChildAt(2);
        assertEquals("Business", business.getText()); assertEquals(Color.WHITE, business.getCurrentTextColor()); assertEquals(Color.parseColor("#334155"), ((TextView) chips(a).getChildAt(0)).getCurrentTextColor());
        assertEquals(1, list(a).getChildCount()); assertTrue(card(row(a, 0)).startsWith("1 | Beta"));
    }

    static void installLaunchable(String pkg) {
        // getLaunchIntentForPackage looks for a MAIN activity with the LAUNCHER category; the
        // class name pkg + ".Main" is what the launch tests assert.
        ComponentName c = new ComponentName(pkg, pkg + ".Main"); IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c); shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test public void openStartsLaunchIntentOrDetailWhenThereIsNone() throws Exception {
        installLaunchable("com.acme.alpha");
        // Beta is installed with no activity, so its card reads Open but it has no launch intent;
        // its button then opens the detail screen with auto_download false instead of starting a
        // download.
        PackageInfo info = new PackageInfo(); info.packageName = "com.bizco.beta"; shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        MainActivity a = open(apps(ALPHA, BETA));
        assertTrue(card(row(a, 0)).endsWith("| Open")); assertTrue(card(row(a, 1)).endsWith("| Open"));
        row(a, 0).getChildAt(3).performClick();
        Intent launch = shadowOf(a).getNextStartedActivity();
        // The list adds FLAG_ACTIVITY_NEW_TASK to the launch intent before starting it.
        assertEquals("com.acme.alpha.Main", launch.getComponent().getClassName()); assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        row(a, 1).getChildAt(3).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName()); assertFalse(detail.getBooleanExtra("auto_download", true));
    }

    @Test public void iconsLoadFromBaseUrlPlusPathOrAbsoluteUrl() throws Exception {
        // start is called first to learn the server's base URL for the absolute icon; open's own
        // start call keeps the running server.
        String base = start(""); MainActivity a = open(apps(json("Rel", "D", "Tools", "p.rel", "/icons/rel.png"), json("Abs", "D", "Tools", "p.abs", base + "/abs/icon.png")));
        // ImageLoader loads on its pool threads and posts to the main looper, so the wait keeps
        // idling the looper until both views have drawables.
        waitFor(() -> ((ImageView) row(a, 0).getChildAt(1)).getDrawable() != null && ((ImageView) row(a, 1).getChildAt(1)).getDrawable() != null);
        // Both paths reaching the server show that the relative one got BASE_URL in front and the
        // absolute one was used as given.
        assertTrue(requests.contains("/icons/rel.png")); assertTrue(requests.contains("/abs/icon.png"));
    }
}
