/*
 * The start: launches MainActivity under Robolectric, the Android host here, against BASE_URL (the
 * bstore.base_url property), waits until the list has loaded and prints what the screen shows.
 * Surefire's default patterns leave it out of the tests; the README runs it with -Dtest=StoreLauncher.
 */
package com.talvavio.bstore;

import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreLauncher {
    @Test public void run() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStore.waitFor(() -> TestStore.list(a).getChildCount() > 0);
        System.out.println(((TextView) ((LinearLayout) TestStore.header(a).getChildAt(0)).getChildAt(1)).getText());
        StringBuilder chips = new StringBuilder("Chips:");
        for (int i = 0; i < TestStore.chips(a).getChildCount(); i++) chips.append(" [").append(((TextView) TestStore.chips(a).getChildAt(i)).getText()).append("]");
        System.out.println(chips);
        for (int i = 0; i < TestStore.list(a).getChildCount(); i++) System.out.println(TestStore.card(TestStore.row(a, i)));
    }
}
