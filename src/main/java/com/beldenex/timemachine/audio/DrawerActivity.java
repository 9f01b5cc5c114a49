/*
 * Base activity that nests each subclass layout inside a shared layout holding a DrawerLayout and
 * a NavigationView whose drawer opens from the right. setContentView(int) builds the views, then
 * asks the subclass for its menu resource and reports the inflated menu back to it. Each tapped
 * item goes to onMenuItemSelected before the drawer closes. The drawer helpers use fields set only
 * in setContentView(int), so that call must come first. mStarted follows onStart and onStop.
 */
package com.beldenex.timemachine.audio;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ch.cyvitec.zeitmaschine.R;

import com.arellomobile.android.anlibsupport.app.AnLibActivity;

abstract class DrawerActivity extends AnLibActivity {
    private boolean mStarted = false;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The parent is passed only for layout parameters; attachToRoot is false, so the window
        // content is set once, by super.setContentView at the end.
        ViewGroup baseLayout = (ViewGroup) getLayoutInflater().
                inflate(R.layout.activity_base_segment, (ViewGroup) getWindow().findViewById(android.R.id.content), false);
        View contentView = LayoutInflater.from(this).inflate(layoutResID, baseLayout, false);
        ((ViewGroup) baseLayout.findViewById(R.id.activity_base_segment_cont)).addView(contentView);
        setupNavDrawer(baseLayout);
        setupNavigationView(baseLayout);
        super.setContentView(baseLayout);
    }

    private void setupNavigationView(ViewGroup baseLayout) {
        mNavigationView = (NavigationView) baseLayout.findViewById(R.id.navigation_drawer);
        // The subclass callbacks getMenuResId and onMenuInflated run here, inside setContentView,
        // before it returns.
        inflateMenu(getMenuResId());
    }

    private void inflateMenu(int menuResId) {
        mNavigationView.inflateMenu(menuResId);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Marks the item as selected, lets the subclass handle it, then closes the drawer;
                // returning true keeps the selection shown.
                menuItem.setChecked(true);
                onMenuItemSelected(menuItem.getItemId());
                closeDrawer();
                return true;
            }
        });
        mMenu = mNavigationView.getMenu();
        onMenuInflated(mMenu);
    }

    public Menu getMenu() {
        return mMenu;
    }

    protected abstract int getMenuResId();
    protected abstract void onMenuItemSelected(int menuItemId);
    protected abstract void onMenuInflated(Menu menu);

    private void setupNavDrawer(ViewGroup baseLayout) {
        mDrawerLayout = (DrawerLayout) baseLayout.findViewById(R.id.drawer);
    }

    protected void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    protected void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }


    public void lockDrawer(boolean state) {
        // true locks the drawer closed so it cannot be opened by gesture; false unlocks it.
        mDrawerLayout.setDrawerLockMode(state ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
