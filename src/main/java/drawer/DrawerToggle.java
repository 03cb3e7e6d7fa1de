/*
 * Wraps ActionBarDrawerToggle in a constructor that passes the activity, drawer layout, toolbar
 * and the open and close description resources straight through. It adds no behaviour of its own.
 */
package drawer;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The drawer toggle NavigationDrawerFragment builds: an ActionBarDrawerToggle on the activity's
 * Toolbar, with the two string resources as its open and close descriptions.
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                        int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
