package com.mivorio.dev698257.app729053;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it lays out the screen through its setContentView() hook, sets up its
 * toolbar, tells it the toolbar's colours, goes Up to its parent screen and sends its page view.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Whether a screen's parent, the first of its parent class names that is in the app, exists. */
    public static class ParentReachability {
        /** The style of the parent screen; every parent screen of this app is of one style. */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The style is not consulted; only whether a parent class loads counts.
            return activity.getParentClass() != null;
        }
    }

    /** Lays out the screen. */
    protected abstract void setContentView();

    /**
     * Off by default, so a screen gets no support action bar from a toolbar unless it opts in.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Whether the screen colours the status bar itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Told the toolbar's colour and the colour of text on it, once they are known. */
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before the toolbar is looked up below.
        setContentView();
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is shown only when some action bar exists and the screen says its parent is
        // reachable.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                themeId != 0 ? ThemeUtils.primaryColor(ThemeUtils.themeFor(this, themeId)) : -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is sent on every start, so returning to the screen counts as another page view.
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screen's menu; this app has no items that all screens share to add to it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP brings back an existing parent instead of stacking a new one, and this
            // screen then finishes.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                // The first name that loads wins, and later names are not tried.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Not in this app: the next name is tried.
            }
        }
        return null;
    }
}
