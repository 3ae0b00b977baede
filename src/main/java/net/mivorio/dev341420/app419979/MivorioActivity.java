/*
 * Base class that every screen extends. onCreate installs the subclass's layout, then shows or
 * hides the support action bar, enabling Up only when a parent screen is reachable. onPostCreate
 * reads the theme's bar and text colours and hands them to onToolbarSwatchReady. A post to the
 * main handler calls onDelayedAdLoad once creation has finished. Pressing Up returns to the parent
 * found by class name, reusing an existing instance.
 */
package net.mivorio.dev341420.app419979;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, sets up the action bar with Up to the parent
 * screen that getParentClassNamesArray names, and calls onDelayedAdLoad once after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up: a class named by its parent array exists and is not the
     * screen itself.
     */
    public static class ParentChecker {

        /**
         * Reachable when the screen is a MivorioActivity and getParentClass finds a class for it;
         * any other activity is not.
         */
        public boolean isReachable(Activity activity, String menuStyle) {
            return activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).getParentClass() != null;
        }
    }

    /**
     * Created with the activity on the main thread, so posted work runs on the main thread's
     * queue.
     */
    private final Handler handler = new Handler();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is installed before getSupportActionBar is called, so the bar configured
        // below is the one that goes with this layout.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // Posting defers the ad load until onCreate and the rest of the queued start-up work have
        // run; a screen finished in the meantime skips it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now, so it can colour them after the action bar.
        TypedArray colors = obtainStyledAttributes(new int[] {
                R.attr.colorPrimary, R.attr.titleTextColor });
        // -1 is the fallback when the theme sets no colour; it reaches onToolbarSwatchReady as is.
        int color = colors.getColor(0, -1);
        colors.recycle();
        ActionBar actionBar = getSupportActionBar();
        int textColor = -1;
        if (actionBar != null) {
            // The bar's themed context gives the text colour of the bar's own theme, which may
            // differ from the screen's.
            TypedArray text = actionBar.getThemedContext().obtainStyledAttributes(
                    new int[] { android.R.attr.textColorPrimary });
            textColor = text.getColor(0, -1);
            text.recycle();
        }
        onToolbarSwatchReady(color, textColor);
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task, closing the
                // screens above it, instead of stacking a new copy; finish() then closes this
                // screen too.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once after creation; the ads of the screen are loaded here. */
    public void onDelayedAdLoad() {
    }

    /** Called with the action bar's background and text colours once the screen is created. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** The first class named by getParentClassNamesArray that exists and is not this screen. */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // A screen that lists its own class is skipped, so it never becomes its own
                // parent.
                if (name.equals(getClass().getName())) {
                    continue;
                }
                try {
                    // The first name that loads wins: for {a.B, a.C} with a.B absent, the result
                    // is a.C; null when none loads.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not in this build
                }
            }
        }
        return null;
    }
}
