/*
 * Drives Activity000 under Robolectric through Host.launch, so all queued work has run before the
 * list is read. One test reads the rows, taps a guide and checks which screen is started. The
 * other taps the last row, checks the store intent, then makes unresolved intents fail and
 * registers an http viewer so the web fallback can be seen.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Lets an outside app view links of the scheme, so that opening them no longer fails. */
    static void acceptViews(String scheme) {
        // Registers a stand-alone activity in the shadow package manager with a VIEW filter and
        // the default category, which is what an implicit VIEW startActivity is matched against.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(viewer, filter);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Row text is each adapter item's toString.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    @Test
    public void listsTheScreensAndTheStoreLinkAndOpensTheTappedScreen() {
        Activity home = Host.launch(Activity000.class, null).get();
        ListView list = (ListView) home.findViewById(R.id.list);
        List<String> rows = rows(list);
        assertTrue(rows.containsAll(Arrays.asList(
                "Web guide 92017", "Web guide 92018", "Web guide 130213", "Web guide 136581")));
        // The store link must be the last row, because the second test taps count minus one.
        assertEquals("More apps in the store", rows.get(rows.size() - 1));

        // indexOf finds the guide wherever it is ordered; the click goes through the list's
        // item-click listener, and the started intent is read from the shadow activity.
        shadowOf(list).performItemClick(rows.indexOf("Web guide 92017"));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Html92017.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void storeLinkOpensThePlayStoreAndFallsBackToItsWebPage() {
        Activity home = Host.launch(Activity000.class, null).get();
        ListView list = (ListView) home.findViewById(R.id.list);

        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        assertEquals("market://details?id=net.mivorio.dev341420.app419979",
                shadowOf(home).getNextStartedActivity().getDataString());

        // Without a store app, the store's web page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        acceptViews("http");
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        assertEquals("http://play.google.com/store/apps/details?id=net.mivorio.dev341420.app419979",
                shadowOf(home).getNextStartedActivity().getDataString());
    }
}
