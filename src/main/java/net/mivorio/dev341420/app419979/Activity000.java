/*
 * Builds the launcher menu from the activities declared in this package. onCreate asks the
 * PackageManager for them, skips its own class, and fills two lists that line up by position:
 * class names in screenClassNames and labels in the adapter rows. One extra row for the store link
 * is appended after them. The click listener turns a row position back into a class name, and a
 * position past the names runs Market130974 instead. The other overrides answer the base
 * activity's questions about layout, toolbar, parent and analytics.
 */
package net.mivorio.dev341420.app419979;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists every screen declared in the manifest by its title, then the store
 * link, and opens the one tapped.
 */
public class Activity000 extends MivorioActivity {

    /**
     * Indexed like the first rows of the adapter: the label of screenClassNames.get(i) sits in row
     * i, and nothing else adds to it.
     */
    private final List<String> screenClassNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<CharSequence> titles = new ArrayList<CharSequence>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // Comparing with the runtime class name keeps this menu screen out of its own
                // list.
                if (!info.name.equals(getClass().getName())) {
                    screenClassNames.add(info.name);
                    titles.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only the store link is listed
        }
        // Added after the loop, so the store row is always last, even when the lookup failed and
        // no screens were listed.
        titles.add(getString(R.string.Market130974_title));

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with three screens listed, positions 0 to 2 open them and position 3 is
                // the store row.
                if (position < screenClassNames.size()) {
                    startActivity(new Intent().setComponent(
                            new ComponentName(Activity000.this, screenClassNames.get(position))));
                } else {
                    new Market130974().runIntent(Activity000.this);
                }
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Menu";
    }
}
