/*
 * Exercises MainActivity's navigation: the drawer that picks the program page, the settings list
 * with its option, manual and about sub-pages, the back-button chain, and the serial-number page.
 * start() builds a fresh activity before each test. Every tap is followed by idle() so fragment
 * transactions and posted work finish before the checks. Pages are found by fragment tag or in the
 * main frame, and state is read from App's fields, the toolbar title and the default preferences.
 * The row constants tie tests to list positions, so reordering those lists breaks them.
 */
package com.quanetro.pluto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App.ProgramType;
import com.quanetro.pluto.App.ScreenPage;
import com.quanetro.pluto.menu.ManualActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.fragments.TimelapseSettingsFragment;
import app.ui.AboutFragment;
import app.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndSettingsTest {

    // Rows of the drawer and of the settings list, as NavigationDrawerFragment and
    // SettingsFragment build them.
    private static final int DRAWER_HDR = 3;
    private static final int SETTINGS_LONG_EXPOSURE = 11;
    private static final int SETTINGS_RESTORE_DEFAULTS = 14;
    private static final int SETTINGS_MANUAL = 15;
    private static final int SETTINGS_ABOUT = 16;

    private MainActivity activity;
    private App app;
    private SharedPreferences prefs;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (App) activity.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private void tapDrawer(int position) {
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, position, 0);
        idle();
    }

    /**
     * Returns null when no fragment has that tag, which the back-press test relies on.
     */
    private Fragment page(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Assumes the fragment's root view is the ListView itself.
     */
    private void tapList(String tag, int position) {
        ((ListView) page(tag).getView()).performItemClick(null, position, 0);
        idle();
    }

    private String settingsValue(int position) {
        ListView list = (ListView) page("SettingsFragment").getView();
        // Builds a fresh row from the adapter instead of reading one on screen, so it shows the
        // adapter's current value even for a row scrolled out of view.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.row_value)).getText().toString();
    }

    private void openSettings() {
        // Settings are opened through the options menu item, as a user would open them.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
    }

    @Test
    public void drawerTapOpensProgramPageAndStoresIt() {
        // A first start shows the timelapse page.
        assertEquals(activity.getString(R.string.timelapseTitle), title());

        tapDrawer(DRAWER_HDR);

        assertEquals(ProgramType.HDR, app.activeProgram);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_frame) instanceof TimelapseSettingsFragment);
        assertEquals(activity.getString(R.string.hdrTitle), title());
        // The ordinal goes under the same key the sensor tests write to choose the page at start.
        assertEquals(ProgramType.HDR.ordinal(), prefs.getInt(activity.getString(R.string.keyCameraButtonProgram), -1));
    }

    @Test
    public void drawerRefusesChangeWhileProgramRuns() {
        // Setting selectedProgram makes the app treat timelapse as running, so the drawer must
        // keep the current page.
        app.selectedProgram = ProgramType.TIMELAPSE;

        tapDrawer(DRAWER_HDR);

        assertEquals(ProgramType.TIMELAPSE, app.activeProgram);
        assertEquals(activity.getString(R.string.timelapseTitle), title());
        // Robolectric only reports the error sound as played once it is told the sound finished
        // loading.
        shadowOf(app.soundPool).notifyResourceLoaded(R.raw.ERROR, true);
        assertTrue(shadowOf(app.soundPool).wasResourcePlayed(R.raw.ERROR));
    }

    @Test
    public void settingChoiceIsStoredUnderItsKeyAndShown_restoreDefaultsResetsIt() {
        openSettings();
        tapList("SettingsFragment", SETTINGS_LONG_EXPOSURE);
        assertEquals(ScreenPage.SETTINGOPTIONS, app.screen);
        assertEquals(activity.getString(R.string.PT_LABEL_LONG_EXPOSURE), title());

        // Picking row 2 stores 2 under "nd" and returns the app to the settings list.
        tapList("SettingOptionsFragment", 2);

        assertEquals(2, prefs.getInt("nd", -1));
        assertEquals(ScreenPage.SETTINGS, app.screen);
        assertEquals(activity.getResources().getStringArray(R.array.longExposureStrings)[2], settingsValue(SETTINGS_LONG_EXPOSURE));

        // Restoring defaults sets "nd" back to 0 and the row text back to the first option.
        tapList("SettingsFragment", SETTINGS_RESTORE_DEFAULTS);

        assertEquals(0, prefs.getInt("nd", -1));
        assertEquals(activity.getResources().getStringArray(R.array.longExposureStrings)[0], settingsValue(SETTINGS_LONG_EXPOSURE));
    }

    @Test
    public void backLeadsFromSubPageToSettingsThenToProgramPageThenHints() {
        openSettings();
        tapList("SettingsFragment", SETTINGS_ABOUT);
        assertTrue(page("AboutFragment") instanceof AboutFragment);
        assertEquals(activity.getString(R.string.titleAbout), title());

        activity.onBackPressed();
        idle();
        assertEquals(ScreenPage.SETTINGS, app.screen);
        assertEquals(activity.getString(R.string.titleSettings), title());

        activity.onBackPressed();
        idle();
        assertEquals(ScreenPage.NONE, app.screen);
        assertTrue(page("SettingsFragment") == null);
        assertEquals(activity.getString(R.string.timelapseTitle), title());

        // From the program page a further back press shows a hint instead of leaving.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.backpress_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualRowOpensTheChosenManual() {
        openSettings();
        tapList("SettingsFragment", SETTINGS_MANUAL);
        // Row 1 of the manual list starts ManualActivity. The test builds it from the recorded
        // intent to check that it opens that manual.
        tapList("ManualListFragment", 1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), started.getComponent().getClassName());
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, started).setup().get();
        assertEquals(activity.getResources().getStringArray(R.array.manualTitles)[1],
                ((TextView) manual.findViewById(R.id.manual_title)).getText().toString());
        assertTrue(((TextView) manual.findViewById(R.id.manual_text)).getText().length() > 0);
    }

    @Test
    public void serialPageRefusesEntryAndKeepsItUpperCased() {
        activity.showSerialNo();
        idle();
        View page = page("SerialNoFragment").getView();
        EditText field = page.findViewById(R.id.serialText);
        Button submit = page.findViewById(R.id.submitButton);

        // Lower-case input.
        field.setText("ab12-cd34");
        submit.performClick();

        // The serial is stored upper-cased even though the page does not accept it: the field
        // stays editable, the button stays visible and the title still asks for a serial.
        assertEquals("AB12-CD34", prefs.getString("SerialNo", ""));
        assertTrue(field.isEnabled());
        assertEquals(View.VISIBLE, submit.getVisibility());
        assertEquals(activity.getString(R.string.PT_LABEL_ENTER_SERIAL),
                ((TextView) page.findViewById(R.id.serialTitle)).getText().toString());
    }
}
