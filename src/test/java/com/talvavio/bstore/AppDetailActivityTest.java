/*
 * Robolectric tests of the detail screen, reached the way a user reaches it. MainActivityTest.open
 * serves the given apps from TestStore's server, and a tap on the first card or on its button
 * starts an intent, which then builds AppDetailActivity. The helpers read the screen by view
 * position: texts walks the tree in child order, and button takes the second child of the root
 * layout. They therefore depend on the order in which onCreate adds views. Download requests are
 * read from the shadow DownloadManager of the application.
 */
package com.talvavio.bstore;

import static com.talvavio.bstore.TestStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {
    static final String ALPHA = json("Alpha", "Acme", "Tools", "com.acme.alpha", "/icons/alpha.png");

    /** Opens the list on the given apps, taps the first card (or its Install button), and opens the AppDetailActivity that this starts. */
    static AppDetailActivity detail(boolean viaButton, String... apps) throws Exception {
        // A row's child 3 is the card's button, which card also reads as its last column; a tap on
        // the row itself is the card tap.
        MainActivity list = MainActivityTest.open(apps(apps)); View tap = viaButton ? row(list, 0).getChildAt(3) : row(list, 0); tap.performClick();
        Intent started = shadowOf(list).getNextStartedActivity(); assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, so onCreate, and with auto_download the install()
        // it triggers, has already happened when the activity is returned.
        return Robolectric.buildActivity(AppDetailActivity.class, started).setup().get();
    }
    /**
     * Collects TextView texts depth-first in child order; a Button is a TextView, so the action
     * button's label falls between the stats line and the description.
     */
    static List<String> texts(View v, List<String> out) { if (v instanceof TextView) out.add(((TextView) v).getText().toString()); else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out); return out; }
    /**
     * Content's child 0 is the ScrollView and its child 0 the root layout, whose child 0 is the
     * top row and child 1 the action button, which is added before the description.
     */
    static Button button(AppDetailActivity d) { return (Button) ((ViewGroup) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(1); }
    static ShadowDownloadManager downloads() { return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE)); }

    /** A card tap passes app_json without auto_download, so nothing is enqueued. */
    @Test public void showsTheAppsFieldsFromAppJson() throws Exception {
        AppDetailActivity d = detail(false, ALPHA);
        // From ALPHA, avg_rating 4.5 formats with %.1f as 4.5, size_str gives 12 MB and
        // download_count gives 300; "About Alpha" comes last because the description is added
        // after the button.
        assertEquals(List.of("Alpha", "Acme • Tools", "4.5 ★  •  12 MB  •  ⬇ 300", "Install", "About Alpha"), texts(d.findViewById(android.R.id.content), new ArrayList<>()));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test public void closesWithoutAppJson() {
        // An empty Intent carries no app_json, so parsing fails and onCreate finishes before
        // building any view.
        assertTrue(Robolectric.buildActivity(AppDetailActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test public void installEnqueuesTheApkDownload() throws Exception {
        // After a card tap the button still reads Install, so the click calls install().
        AppDetailActivity d = detail(false, ALPHA); button(d).performClick();
        assertEquals(1, downloads().getRequestCount()); assertFalse(button(d).isEnabled()); assertEquals("Downloading…", button(d).getText().toString());
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request r = downloads().getRequest(0);
        // ALPHA's apk_url /apks/com.acme.alpha.apk is relative, so absolute() puts BASE_URL, the
        // test server's address, in front.
        assertEquals(MainActivity.BASE_URL + "/apks/com.acme.alpha.apk", shadowOf(r).getUri().toString()); assertEquals("Alpha", shadowOf(r).getTitle()); assertEquals("application/vnd.android.package-archive", shadowOf(r).getMimeType());
        // DIRECTORY_DOWNLOADS and pkg + ".apk" make the destination end in
        // /Download/com.acme.alpha.apk.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(r).getNotificationVisibility()); assertTrue(shadowOf(r).getDestination().toString().endsWith("/Download/com.acme.alpha.apk"));
    }

    /** The list's Install button passes auto_download true. */
    @Test public void autoDownloadEnqueuesOnOpeningAndEmptyApkUrlOnlyWarns() throws Exception {
        detail(true, ALPHA); assertEquals(1, downloads().getRequestCount());
        // Removing the apk path leaves apk_url empty, so install() shows its toast and returns
        // before enqueueing or disabling the button; the count stays at the 1 from the first
        // detail.
        AppDetailActivity d = detail(true, ALPHA.replace("/apks/com.acme.alpha.apk", ""));
        assertEquals(1, downloads().getRequestCount()); assertEquals("No download available for this app.", ShadowToast.getTextOfLatestToast()); assertTrue(button(d).isEnabled());
    }

    @Test public void openStartsTheLaunchIntent() throws Exception {
        // Registers a MAIN/LAUNCHER activity for the package, so getLaunchIntentForPackage returns
        // an intent and the button reads Open.
        MainActivityTest.installLaunchable("com.acme.alpha");
        AppDetailActivity d = detail(false, ALPHA); assertEquals("Open", button(d).getText().toString()); button(d).performClick();
        // The launch intent is started by the detail activity itself, not by the list.
        Intent launch = shadowOf(d).getNextStartedActivity();
        assertEquals("com.acme.alpha.Main", launch.getComponent().getClassName()); assertEquals(0, downloads().getRequestCount());
    }
}
