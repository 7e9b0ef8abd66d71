/*
 * Hosts a WebView for the server's pages, plus the navigation drawer, a week picker and the
 * picker's action-bar icon. Every page load goes through openUrl, which remembers the plain url in
 * mCurrentUrl and loads it with the token added by ValvonexAPI.addTokenIfNeeded. Drawer clicks
 * open help, log out, or open the item's url. Push intents update the badge and open a url. A
 * picked week reloads mCurrentUrl with start and end parameters. The drawer and the picker call
 * back through the two listener interfaces implemented here.
 */
package com.valvonex.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valvonex.android.Business.ApiMenuTeam;
import com.valvonex.android.Business.ValvonexAPI;
import com.valvonex.android.Menu.MenuListItem;
import com.valvonex.android.Menu.MenuListItemObject;
import com.valvonex.android.Menu.MenuListItemObject.MenuItemType;

import org.joda.time.DateTime;

/**
 * The main screen: the web page, the menu drawer and the week picker.
 */
public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        CalendarFragment.SelectedDateListener {

    /**
     * Intent extra keys read by openPushMessage, whether from the launching intent or from a later
     * one passed to onNewIntent.
     */
    public static final String EXTRA_OPEN_URL = "open.url";
    public static final String EXTRA_BADGE_COUNT = "badge.count";
    /**
     * Joda pattern that writes a four-digit year, month and day, separated by dashes, for the
     * start and end parameters.
     */
    private static final String WEEK_DATE_FORMAT = "yyyy-MM-dd";

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CalendarFragment mCalendarFragment;
    private CalendarIconFragment mCalendarIconFragment;
    private MenuItem mCalendarMenuItem;
    private WebView mWebView;
    /**
     * The url without the token, kept so that a week change can rewrite its start and end
     * parameters.
     */
    private String mCurrentUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webView);
        // JavaScript is switched on for the pages, and a plain WebViewClient makes links load
        // inside this WebView rather than in an outside browser.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());

        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));

        mCalendarIconFragment = (CalendarIconFragment) getFragmentManager().findFragmentById(R.id.calendarIconFragment);
        mCalendarFragment = (CalendarFragment) getSupportFragmentManager().findFragmentById(R.id.calendarFragment);
        mCalendarFragment.setOnSelectedDateChangedListener(this);
        // Seeds the icon with the calendar's current week before any date is picked.
        mCalendarIconFragment.setFirstAndLastDays(mCalendarFragment.getSelectedFirstWeekDay(), mCalendarFragment.getSelectedLastWeekDay());
        // The week picker stays hidden until its menu item is selected.
        getSupportFragmentManager().beginTransaction().hide(mCalendarFragment).commit();

        // The default page loads first; a url carried by the launching intent then replaces it.
        openUrl(ValvonexAPI.getDefaultUrl());
        openPushMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the intent that
        // started the activity.
        setIntent(intent);
        openPushMessage(intent);
    }

    /**
     * A tapped push notification carries the badge number and the url to open.
     */
    private void openPushMessage(Intent intent) {
        // The badge changes only when the extra is present, and a count above zero switches the
        // bell on.
        if (intent.hasExtra(EXTRA_BADGE_COUNT)) {
            int badge = intent.getIntExtra(EXTRA_BADGE_COUNT, 0);
            Settings.getInstance().setBadgeNumber(badge);
            Settings.getInstance().save();
            mNavigationDrawerFragment.setNotificationBellOn(badge > 0);
        }
        String url = intent.getStringExtra(EXTRA_OPEN_URL);
        if (!TextUtils.isEmpty(url)) {
            openUrl(url);
        }
    }

    private void openUrl(String url) {
        mCurrentUrl = url;
        // mCurrentUrl keeps the url as given; only the string handed to the WebView may carry the
        // token.
        mWebView.loadUrl(ValvonexAPI.getInstance().addTokenIfNeeded(url));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mCalendarMenuItem = menu.findItem(R.id.action_calendar);
        mCalendarIconFragment.setMenuItemIcon(mCalendarMenuItem);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first chance at the item; when it handles the item, nothing else
        // runs.
        if (mNavigationDrawerFragment.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_calendar) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (mCalendarFragment.isHidden()) {
                transaction.show(mCalendarFragment);
            } else {
                transaction.hide(mCalendarFragment);
            }
            transaction.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        MenuListItem item = mNavigationDrawerFragment.getItem(position);
        // Rows that are not MenuListItemObject, including a null item, do nothing.
        if (!(item instanceof MenuListItemObject)) {
            return;
        }
        MenuListItemObject object = (MenuListItemObject) item;
        if (NavigationDrawerFragment.TAG_MENU_ITEM_ACTION_HELP.equals(object.getTag())) {
            startActivity(new Intent(this, HelpActivity.class));
            return;
        }
        if (NavigationDrawerFragment.TAG_MENU_ITEM_ACTION_LOGOUT.equals(object.getTag())) {
            logout();
            return;
        }
        // A team's pages count weeks from the team's own week start.
        if (object.getItemType() == MenuItemType.Team || object.getItemType() == MenuItemType.Report) {
            ApiMenuTeam team = mNavigationDrawerFragment.getTeamById(object.getId());
            // Without a known team, the picker keeps its current week start.
            if (team != null) {
                mCalendarFragment.setWeekStart(team.getWeekstart(), team.getWeekstart_hour(), team.getWeekstart_timezone());
            }
        }
        if (!TextUtils.isEmpty(object.getUrl())) {
            openUrl(object.getUrl());
        }
    }

    private void logout() {
        Settings.getInstance().getUser().logout(true);
        Settings.getInstance().save();
        ValvonexAPI.getInstance().clearInfoCache();
        mNavigationDrawerFragment.clearItems();

        // The start carries EXTRA_IS_LOGOUT set to true, and finish removes this screen so back
        // does not return to it.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_IS_LOGOUT, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onMenuLoaded() {
        // Runs once the drawer's menu is ready; the bell follows the badge number saved in
        // Settings.
        mNavigationDrawerFragment.setNotificationBellOn(Settings.getInstance().getBadgeNumber() > 0);
    }

    @Override
    public void onNotificationBellClicked() {
        // Opening notifications resets the saved badge to 0 and turns the bell off before the page
        // loads.
        Settings.getInstance().setBadgeNumber(0);
        Settings.getInstance().save();
        mNavigationDrawerFragment.setNotificationBellOn(false);
        mNavigationDrawerFragment.closeDrawer();
        openUrl(ValvonexAPI.getBaseUrl() + ValvonexAPI.API_PAGE_NOTIFICATIONS_URL);
    }

    /**
     * The icon shows the picked week, and the current page opens again for that week.
     */
    @Override
    public void OnSelectedDateChanged(DateTime newSelectedDate, DateTime newSelectedWeekDayFrom, DateTime newSelectedWeekDayTo) {
        mCalendarIconFragment.setFirstAndLastDays(newSelectedWeekDayFrom, newSelectedWeekDayTo);
        mCalendarIconFragment.setMenuItemIcon(mCalendarMenuItem);

        ValvonexAPI api = ValvonexAPI.getInstance();
        // Both parameters are set on the remembered url, so each week change replaces the previous
        // start and end instead of adding more.
        String url = api.replaceOrAddParameter(mCurrentUrl, "start", newSelectedWeekDayFrom.toString(WEEK_DATE_FORMAT));
        openUrl(api.replaceOrAddParameter(url, "end", newSelectedWeekDayTo.toString(WEEK_DATE_FORMAT)));
    }
}
