/*
 * Robolectric tests of the main screen: the drawer menu loaded from /menu, the WebView page it
 * opens, the week picker in CalendarFragment, push intents and logout. openMain logs in with token
 * T1, starts MainActivity, and waits until the drawer holds the menu. It then idles the main
 * looper so pending UI work has run before each test. Most checks read the WebView's last loaded
 * URL, which in every case here carries the token and first_time parameters.
 */
package com.valvonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valvonex.android.Menu.MenuListItem;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

public class MainActivityTest extends AppTestCase {

    /**
     * A menu reply with one form and one team; %1$s is replaced with the test server's URL, so the
     * pages these items open point at that server.
     */
    static final String MENU = "{\"status\":\"ok\",\"forms\":[{\"id\":1,\"name\":\"Daily report\",\"url\":\"%1$s/page/all?form=1\"}],"
            + "\"teams\":[{\"id\":7,\"name\":\"Night shift\",\"url\":\"%1$s/page/calendar?team=7\",\"weekstart\":2,"
            + "\"weekstart_hour\":0,\"weekstart_timezone\":\"Europe/Helsinki\",\"members\":[{\"id\":9,\"name\":\"Anna\"}]}]}";

    ActivityController<MainActivity> controller;
    MainActivity main;
    NavigationDrawerFragment drawer;

    @Before
    public void openMain() throws Exception {
        server.answer("/menu", String.format(MENU, server.url()));
        server.answer("/logout", "{\"status\":\"ok\"}");
        logIn("T1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        drawer = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The menu loads in the background, so the test waits for it before touching the list.
        waitFor(() -> drawer.getMenuInfo() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    CalendarFragment calendar() {
        return (CalendarFragment) main.getSupportFragmentManager().findFragmentById(R.id.calendarFragment);
    }

    String lastUrl() {
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Scans the adapter for the first row with that name, skipping null rows, and fails the test
     * if none matches.
     */
    int position(String name) {
        ListView list = main.findViewById(R.id.listViewMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuListItem item = (MenuListItem) list.getAdapter().getItem(i);
            if (item != null && name.equals(item.getName())) {
                return i;
            }
        }
        throw new AssertionError(name + " not in menu");
    }

    void select(String name) {
        ListView list = main.findViewById(R.id.listViewMenu);
        int position = position(name);
        // Passes the position as the row id too, then idles the looper so the click's effects have
        // run.
        list.performItemClick(list, position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void opensDefaultPageWithToken() {
        assertEquals(server.url() + "/page/all?token=T1&first_time=true", lastUrl());
    }

    @Test
    public void drawerMenuOpensItemPages() throws Exception {
        assertTrue(server.requestsTo("/menu").get(0).contains("token=T1"));
        select("Daily report");
        assertEquals(server.url() + "/page/all?form=1&token=T1&first_time=true", lastUrl());
        select("Night shift");
        assertEquals(server.url() + "/page/calendar?team=7&token=T1&first_time=true", lastUrl());
        // The team's week starts on Wednesday.
        assertEquals(3, calendar().getSelectedFirstWeekDay().getDayOfWeek());

        ((SearchView) main.findViewById(R.id.searchView)).setQuery("shift", false);
        // Typing into the search view filters the menu list asynchronously, so the test waits for
        // three rows.
        waitFor(() -> main.<ListView>findViewById(R.id.listViewMenu).getAdapter().getCount() == 3);
    }

    @Test
    public void helpItemOpensHelp() {
        select("Help");
        assertEquals(HelpActivity.class.getName(), className(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void pickedWeekIsClampedToCurrentWeek() {
        CalendarFragment calendar = calendar();
        // Sets week start 2, hour 0 and no time zone, then picks a day three weeks ahead.
        calendar.setWeekStart(2, 0, null);
        calendar.setSelectedDay(DateTime.now().plusWeeks(3));
        assertEquals(3, calendar.getSelectedFirstWeekDay().getDayOfWeek());
        DateTime now = DateTime.now();
        // The selection is clamped back: its last day equals the current week's last day, computed
        // from now truncated to the whole hour.
        assertEquals(calendar.getLastWeekDay(now.withTime(now.getHourOfDay(), 0, 0, 0)), calendar.getSelectedLastWeekDay());
    }

    View bell(String name) {
        ListView list = main.findViewById(R.id.listViewMenu);
        // Builds a fresh row view, recycling nothing, so the bell state reflects the current
        // badge.
        return list.getAdapter().getView(position(name), null, list).findViewById(R.id.imageViewBell);
    }

    /**
     * Uses the same extra keys that the messaging service puts on its notification tap intent.
     */
    static Intent push(String url, int badge) {
        return new Intent().putExtra("open.url", url).putExtra("badge.count", badge);
    }

    @Test
    public void pushToRunningMainOpensUrlAndLightsBellUntilClicked() {
        // Delivering the intent to the running activity loads its URL with the token added and
        // stores badge 4, which lights the bell on the first form's row.
        controller.newIntent(push(server.url() + "/page/calendar?shift=4", 4));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(server.url() + "/page/calendar?shift=4&token=T1&first_time=true", lastUrl());
        assertEquals(4, Settings.getInstance().getBadgeNumber());
        assertTrue(bell("Daily report").isActivated());

        // Clicking the bell opens the notifications page and resets the stored badge to 0, which
        // turns the bell off.
        bell("Daily report").performClick();
        assertEquals(server.url() + "/page/notifications?token=T1&first_time=true", lastUrl());
        assertEquals(0, Settings.getInstance().getBadgeNumber());
        assertFalse(bell("Daily report").isActivated());
    }

    @Test
    public void pushStartsMainWithUrlAndLoadedMenuLightsBell() throws Exception {
        // A URL on another host still gets the token parameters; the bell is checked only after
        // the menu loads, because the rows exist only then.
        main = Robolectric.buildActivity(MainActivity.class, push("http://pages/shift", 2)).setup().get();
        assertEquals("http://pages/shift?token=T1&first_time=true", lastUrl());
        drawer = (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        waitFor(() -> drawer.getMenuInfo() != null);
        assertTrue(bell("Daily report").isActivated());
    }

    @Test
    public void weekPickerReopensPageForPickedWeek() {
        CalendarFragment calendar = calendar();
        // The calendar fragment starts hidden, and the calendar action shows it.
        assertTrue(calendar.isHidden());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(calendar.isHidden());

        // Picking a day a week back reloads the default page with the start and end dates of the
        // picked week, and the label shows both day-of-month numbers joined by a dash, for example
        // 3-9.
        calendar.setSelectedDay(DateTime.now().minusDays(7));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String from = calendar.getSelectedFirstWeekDay().toString("yyyy-MM-dd");
        String to = calendar.getSelectedLastWeekDay().toString("yyyy-MM-dd");
        assertEquals(server.url() + "/page/all?start=" + from + "&end=" + to + "&token=T1&first_time=true", lastUrl());
        assertEquals(calendar.getSelectedFirstWeekDay().getDayOfMonth() + "-" + calendar.getSelectedLastWeekDay().getDayOfMonth(),
                ((TextView) main.findViewById(R.id.textViewCalDay)).getText().toString());
    }

    @Test
    public void weekPickerPagesWorkAfterScreenIsRecreated() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Recreating the activity replaces the fragment, so calendar() is looked up again
        // afterwards.
        main = controller.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = calendar().getView().findViewById(R.id.pager_calendar);
        ArrayList<View> days = new ArrayList<>();
        // Day cells are found by content description, the month name followed by the day number,
        // so this picks the cell for the 1st of the current month.
        pager.findViewsWithText(days, DateTime.now().monthOfYear().getAsText() + " 1", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        days.get(0).performClick();
        assertEquals(DateTime.now().withDayOfMonth(1).toString("yyyy-MM-dd"), calendar().getSelectedDay().toString("yyyy-MM-dd"));
    }

    @Test
    public void calendarIconWithoutViewLeavesMenuIconUnchanged() {
        RoboMenuItem item = new RoboMenuItem(R.id.action_calendar);
        // The fragment is created but never attached, so it has no view, and setting the icon from
        // it leaves the item's icon unset.
        CalendarIconFragment.create(DateTime.now(), DateTime.now().plusDays(6)).setMenuItemIcon(item);
        assertNull(item.getIcon());
    }

    @Test
    public void logoutEndsSessionAndOpensLogin() throws Exception {
        // Logout sends the token, clears the stored session, and starts the login screen flagged
        // as a logout while this screen finishes.
        select("Log out");
        waitFor(() -> !server.requestsTo("/logout").isEmpty());
        assertTrue(server.requestsTo("/logout").get(0).contains("token=T1"));
        assertFalse(Settings.getInstance().getUser().isLoggedIn());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), className(next));
        assertTrue(next.getBooleanExtra(LoginActivity.EXTRA_IS_LOGOUT, false));
        assertTrue(main.isFinishing());
    }
}
