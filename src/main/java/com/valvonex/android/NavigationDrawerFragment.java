/*
 * Fetches the navigation menu from ValvonexAPI on a background task, flattens it into section
 * headers and entries in a filterable ListView inside a DrawerLayout, and reports taps to the host
 * activity. Data moves from onResume to loadMenu, then GetMenuTask, then onPostExecute, then
 * loadMenuCompleted, which runs buildMenu, re-applies the current search query and calls
 * onMenuLoaded. The hosting activity must implement NavigationDrawerCallbacks and call setUp once
 * the fragment view exists; until then the drawer methods do nothing because of their null checks.
 * menuListItems is the list the adapter was built with, so each rebuild is followed by a filter
 * pass.
 */
package com.valvonex.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valvonex.android.Business.ApiInfoTeamMember;
import com.valvonex.android.Business.ApiMenuAction;
import com.valvonex.android.Business.ApiMenuDepartment;
import com.valvonex.android.Business.ApiMenuForm;
import com.valvonex.android.Business.ApiMenuResult;
import com.valvonex.android.Business.ApiMenuTag;
import com.valvonex.android.Business.ApiMenuTeam;
import com.valvonex.android.Business.ValvonexAPI;
import com.valvonex.android.Menu.MenuListAdapter;
import com.valvonex.android.Menu.MenuListItem;
import com.valvonex.android.Menu.MenuListItemObject;
import com.valvonex.android.Menu.MenuListItemObject.MenuItemType;
import com.valvonex.android.Menu.MenuListItemSection;
import com.valvonex.android.Menu.MenuListItemTeamMember;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {

	private static final String TAG = NavigationDrawerFragment.class.getName();

	/**
	 * Tags given to the section headers that buildMenu creates, one per kind of menu data.
	 */
	public static final String TAG_MENU_SECTION_FORMS = "menu.section.forms";
	public static final String TAG_MENU_SECTION_REPORTS = "menu.section.reports";
	public static final String TAG_MENU_SECTION_DEPARTMENTS = "menu.section.departments";
	public static final String TAG_MENU_SECTION_TEAMS = "menu.section.teams";
	public static final String TAG_MENU_SECTION_TAGS = "menu.section.tags";
    public static final String TAG_MENU_SECTION_ACTIONS = "menu.section.actions";
    /**
     * Ids of the two fixed action entries that buildMenu appends after every other section.
     */
    public static final String TAG_MENU_ITEM_ACTION_HELP = "menu.item.action.help";
	public static final String TAG_MENU_ITEM_ACTION_LOGOUT = "menu.item.action.logout";

	/**
	 * Height in dp of the blank footer row, converted to pixels in onCreateView.
	 */
	private static final int MENU_FOOTER_VIEW_HEIGHT_DP = 8;

	//region Members
	private ApiMenuResult menuInfo;
	/**
	 * Host activity, set in onAttach and cleared in onDetach; every use checks it for null first.
	 */
	private NavigationDrawerCallbacks mCallbacks;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private SearchView searchView;
	private ProgressBar progressBar;

	/**
	 * Adapter position of the last selected entry; it is written to the saved state and read back
	 * in onCreate.
	 */
	private int mCurrentSelectedPosition = 0;

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * Read with a default of true, so setUp opens the drawer automatically only when the stored
	 * preference is false.
	 */
	private boolean mUserLearnedDrawer;
	/**
	 * Set only when the fragment is recreated from saved state; it stops setUp from opening the
	 * drawer again.
	 */
	private boolean mFromSavedInstanceState;

	/**
	 * Non-null while a fetch is running; loadMenu starts no second fetch until onPostExecute or
	 * onCancelled clears it.
	 */
	private GetMenuTask getMenuTask = null;
	/**
	 * Flat list rebuilt by buildMenu, with each section header followed by its entries.
	 */
	private ArrayList<MenuListItem> menuListItems = new ArrayList<MenuListItem>();
	private MenuListAdapter menuListAdapter;
	//endregion

	public ApiMenuResult getMenuInfo() { return menuInfo; }

	/**
	 * Re-runs the current query so the filter takes the new tags into account; needs onCreateView
	 * to have created the adapter.
	 */
	public void setActiveTags(String[] tags) {
		menuListAdapter.setActiveTags(tags);
		searchMenu();
	}

	public void setNotificationBellOn(boolean enabled) {
		menuListAdapter.setNotificationBellOn(enabled);
	}

	//region Fragment callback and events

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, true);

		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		progressBar = rootView.findViewById(R.id.progressBarMenu);
		progressBar.setVisibility(View.GONE);

		mDrawerListView = rootView.findViewById(R.id.listViewMenu);

		// Empty spacer below the last menu item
		TextView menuFooterView = new TextView(getActivity());
		// Converts dp to pixels with the screen density and rounds, e.g. 8 dp at density 2.0 gives
		// 16 px.
		menuFooterView.setHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MENU_FOOTER_VIEW_HEIGHT_DP, getResources().getDisplayMetrics())));
		mDrawerListView.addFooterView(menuFooterView);

		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header views, so the clicked position is also the adapter index
				// that selectItem looks up.
				selectItem(position);
			}
		});

		menuListAdapter = new MenuListAdapter(rootView.getContext(), menuListItems);
		menuListAdapter.setOnNotificationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mCallbacks != null) {
					mCallbacks.onNotificationBellClicked();
				}
			}
		});
		mDrawerListView.setAdapter(menuListAdapter);

		searchView = rootView.findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting filters and also hides the keyboard, while each text change only
				// filters.
				menuListAdapter.getFilter().filter(query);
				hideKeyboard();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				menuListAdapter.getFilter().filter(newText);
				return true;
			}
		});

		// Looks up the platform's id for the SearchView text field by name; if it is not found,
		// the result is 0, findViewById returns null and the colour change is skipped.
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = searchView.findViewById(id);
		if(textView != null) {
			textView.setTextColor(Color.WHITE);
		}
		return rootView;
	}

	/**
	 * Returns without effect if the search view has not been created or no input method service is
	 * available.
	 */
	private void hideKeyboard() {
		if(searchView == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm == null) {
			return;
		}
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches on every resume; loadMenu skips the call while a fetch is already running.
		loadMenu(false);
		// move focus to the ListView
		mDrawerListView.requestFocus();
	}

	/**
	 * Searches reports first, then each department's teams, then top-level teams, and returns the
	 * first id match, so an id found in reports wins over the same id elsewhere. Returns null
	 * before any menu has loaded or when nothing matches.
	 */
	public ApiMenuTeam getTeamById(int id) {
		if(menuInfo == null) {
			return null;
		}

		ArrayList<ApiMenuTeam> teams = menuInfo.getReports();
		if(teams != null) {
			for(ApiMenuTeam t : teams) {
				if(t.getId() == id) {
					Log.d("getteam", "found from reports " + t.getId());
					return t;
				}
			}
		}

		ArrayList<ApiMenuDepartment> departments = menuInfo.getDepartments();
		if(departments != null) {
			for (ApiMenuDepartment d : departments) {
				teams = d.getTeams();
				if(teams != null) {
					for(ApiMenuTeam t : teams) {
						if(t.getId() == id) {
							Log.d("getteam", "found from departments " + t.getId());
							return t;
						}
					}
				}
			}
		}

		teams = menuInfo.getTeams();
		if(teams != null) {
			for(ApiMenuTeam t : teams) {
				if(t.getId() == id) {
					Log.d("getteam", "found from teams " + t.getId());
					return t;
				}
			}
		}
		return null;
	}
	//endregion

	//region Loading and creating menu
	public void loadMenu(boolean refreshSpecial) {
		// When no user is logged in nothing is fetched and the progress bar stays as it was.
		boolean userLoggedIn = Settings.getInstance().getUser().isLoggedIn();
		if(getMenuTask == null && userLoggedIn) {
			progressBar.setVisibility(View.VISIBLE);
			getMenuTask = new GetMenuTask();
			getMenuTask.execute(refreshSpecial);
		}
	}

	private void loadMenuCompleted(ApiMenuResult result) {
		progressBar.setVisibility(View.GONE);
		// A failed fetch yields null, which is replaced by an empty result so the menu still
		// builds, holding just the help and logout entries.
		menuInfo = result == null ? new ApiMenuResult() : result;
		buildMenu();
		// Rebuilding replaces the list contents, so the current query is applied again to refresh
		// what the adapter shows.
		searchMenu();

		if(mCallbacks != null) {
			mCallbacks.onMenuLoaded();
		}
	}

	/**
	 * Section order is forms, reports, departments with their teams, teams with their members,
	 * tags and actions, then the fixed entries. A section whose list is null or empty gets no
	 * header and no entries.
	 */
	private void buildMenu() {
		menuListItems.clear();
		MenuListItemSection section;

		ArrayList<ApiMenuForm> forms = menuInfo.getForms();
		if(forms != null && forms.size() > 0) {
			section = new MenuListItemSection(getString(R.string.menu_section_forms), TAG_MENU_SECTION_FORMS, true);
			// The forms header is hidden and the bell shown on the form only when there is exactly
			// one form. With three forms the header shows and no form gets a bell.
			section.setVisible(forms.size() > 1);
			menuListItems.add(section);
			MenuListItemObject formMenuListItem;
			for (ApiMenuForm f : forms) {
				formMenuListItem = new MenuListItemObject(MenuItemType.Form, f.getId(), f.getName(),
						f.getPicture(), f.getUrl());
				formMenuListItem.setShowBell(forms.size() == 1);
				menuListItems.add(formMenuListItem);
			}
		}

		ArrayList<ApiMenuTeam> teams = menuInfo.getReports();
		if(teams != null && teams.size() > 0) {
			section = new MenuListItemSection(getString(R.string.menu_section_reports), TAG_MENU_SECTION_REPORTS);
			menuListItems.add(section);
			MenuListItemObject reportMenuListItem;
			for (ApiMenuTeam t : teams) {
				reportMenuListItem = new MenuListItemObject(MenuItemType.Report, t.getId(), t.getName(),
						t.getPicture(), t.getUrl());
				menuListItems.add(reportMenuListItem);
			}
		}

		ArrayList<ApiMenuDepartment> departments = menuInfo.getDepartments();
		if(departments != null && departments.size() > 0) {
			section = new MenuListItemSection(getString(R.string.menu_section_departments), TAG_MENU_SECTION_DEPARTMENTS);
			menuListItems.add(section);
			MenuListItemObject departmentMenuListItem;
			MenuListItemTeamMember teamMemberMenuListItem;
			for (ApiMenuDepartment d : departments) {
				departmentMenuListItem = new MenuListItemObject(MenuItemType.Department, d.getId(), d.getName(),
						d.getPicture(), d.getUrl());
				menuListItems.add(departmentMenuListItem);

				teams = d.getTeams();
				if(teams != null && teams.size() > 0) {
					for(ApiMenuTeam t : teams) {
						// Each department team is added as a child entry carrying the department
						// id as its parent.
						teamMemberMenuListItem = new MenuListItemTeamMember(
								t.getId(), t.getName(), t.getPicture(), t.getUrl(),
								departmentMenuListItem.getId());
						menuListItems.add(teamMemberMenuListItem);
					}
				}
			}
		}

		teams = menuInfo.getTeams();
		if(teams != null && teams.size() > 0) {
			section = new MenuListItemSection(getString(R.string.menu_section_teams), TAG_MENU_SECTION_TEAMS);
			menuListItems.add(section);
			MenuListItemObject teamMenuListItem;
			MenuListItemTeamMember teamMemberMenuListItem;
			for (ApiMenuTeam t : teams) {
				teamMenuListItem = new MenuListItemObject(MenuItemType.Team, t.getId(), t.getName(),
						t.getPicture(), t.getUrl());
				menuListItems.add(teamMenuListItem);

				ArrayList<ApiInfoTeamMember> members = t.getMembers();
				if(members != null && members.size() > 0) {
					for(ApiInfoTeamMember m : members) {
						// Team members become child entries carrying their team's id as the
						// parent.
						teamMemberMenuListItem = new MenuListItemTeamMember(
								m.getId(), m.getName(), m.getPicture(), m.getUrl(),
								teamMenuListItem.getId());
						menuListItems.add(teamMemberMenuListItem);
					}
				}
			}
		}

		ArrayList<ApiMenuTag> tags = menuInfo.getTags();
		if(tags != null && tags.size() > 0) {
			section = new MenuListItemSection(getString(R.string.menu_section_tags), TAG_MENU_SECTION_TAGS);
			menuListItems.add(section);
			MenuListItemObject tagMenuListItem;
			for(ApiMenuTag t : tags) {
				tagMenuListItem = new MenuListItemObject(MenuItemType.Tag, t.getId(), t.getTag(),
						t.getPicture(), t.getUrl());
				menuListItems.add(tagMenuListItem);
			}
		}

		ArrayList<ApiMenuAction> actions = menuInfo.getActions();
		if(actions != null && actions.size() > 0) {
			section = new MenuListItemSection(getString(R.string.menu_section_actions), TAG_MENU_SECTION_ACTIONS);
			menuListItems.add(section);
			MenuListItemObject actionMenuListItem;
			for(ApiMenuAction a : actions) {
				actionMenuListItem = new MenuListItemObject(MenuItemType.Action, a.getId(), a.getName(),
						a.getPicture(), a.getUrl());
				menuListItems.add(actionMenuListItem);
			}
		}

		// Help and logout are always added, with no picture or URL, so even an empty menu has
		// these two.
		menuListItems.add(new MenuListItemObject(MenuItemType.Action, TAG_MENU_ITEM_ACTION_HELP, getString(R.string.menu_item_action_help), null, null));
		menuListItems.add(new MenuListItemObject(MenuItemType.Action, TAG_MENU_ITEM_ACTION_LOGOUT, getString(R.string.menu_item_action_logout), null, null));
	}

	public void searchMenu() {
		// Uses the text now in the search box and needs onCreateView to have run.
		searchMenu(searchView.getQuery().toString());
	}

	public void searchMenu(String searchQuery) {
		menuListAdapter.getFilter().filter(searchQuery);
	}
	//endregion

	//region Menu configuration methods
	public boolean isDrawerOpen() {
		// False before setUp has supplied the DrawerLayout.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void setMenuIconEnabled(boolean enabled) {
		if(mDrawerToggle != null) {
			mDrawerToggle.setDrawerIndicatorEnabled(enabled);
		}
	}

	/**
	 * fragmentId is the id of the activity view that holds this fragment; that view is the drawer
	 * opened and closed here. The activity must have an action bar, since it is used without a
	 * null check.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),
				mDrawerLayout,
				R.string.navigation_drawer_open,	// "open drawer" description for accessibility
				R.string.navigation_drawer_close	// "close drawer" description for accessibility
		) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer events can arrive after the fragment is detached, when getActivity would
				// be null.
				if (!isAdded()) {
					return;
				}
				hideKeyboard();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				// The first time the drawer opens, the learned flag is saved so later starts do
				// not open it automatically.
				if (!mUserLearnedDrawer) {
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				// Reset the toggle's slide offset
				super.onDrawerSlide(drawerView, 0);
			}
		};

		// With slide animation off and the offset reset on open, the toggle icon does not follow
		// the drawer's movement.
		mDrawerToggle.setDrawerSlideAnimationEnabled(false);

		// Open the drawer until the user has learned about it
		if(!mUserLearnedDrawer && !mFromSavedInstanceState) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}

		// Sync the toggle indicator once the layout is ready
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}

	/**
	 * Section headers and null entries are ignored. Action entries clear the checked row so no
	 * action stays highlighted, other entries move the list to that row, and then the drawer
	 * closes and the host is told the position.
	 */
	private void selectItem(int position) {
		MenuListItem item = menuListAdapter.getItem(position);
		if(item == null || item instanceof MenuListItemSection) {
			return;
		}

		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			if(((MenuListItemObject) item).getItemType() == MenuItemType.Action) {
				mDrawerListView.clearChoices();
				mDrawerListView.requestLayout();
			} else {
				mDrawerListView.setSelection(mCurrentSelectedPosition);
			}
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(mCurrentSelectedPosition);
		}
	}

	/**
	 * Reads through the adapter, as selectItem does, so a position passed to
	 * onNavigationDrawerItemSelected resolves to the tapped entry.
	 */
	public MenuListItem getItem(int position) {
		return menuListAdapter.getItem(position);
	}

	/**
	 * Empties the list and re-runs the filter so the visible rows are cleared too.
	 */
	public void clearItems() {
		menuListItems.clear();
		searchMenu();
	}

	public void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	public void openDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}
	//endregion

	//region Rare callback events
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast with a clearer message when the host activity does not implement the
		// callbacks.
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the drawer is open the action bar shows its title in standard navigation mode.
		if(mDrawerLayout != null && isDrawerOpen()) {
			showGlobalContextActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the home icon to open or close the drawer; other items go to
		// the default handling.
		if(mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showGlobalContextActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}
	//endregion

	//region Task and callback interface
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
		void onMenuLoaded();
		void onNotificationBellClicked();
	}

	/**
	 * The Boolean argument is refreshSpecial, passed to the API call. errorMessage is set on the
	 * background thread and read in onPostExecute on the main thread.
	 */
	private class GetMenuTask extends AsyncTask<Boolean, Void, ApiMenuResult> {
		String errorMessage;

		@Override
		protected ApiMenuResult doInBackground(Boolean... params) {
			try {
				boolean refreshSpecial = params[0];
				errorMessage = null;
				return ValvonexAPI.getInstance().info(refreshSpecial);
			} catch (Exception ex) {
				// Some exceptions have no message, so toString gives the toast something to show.
				errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
				Log.e(TAG, errorMessage, ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ApiMenuResult result) {
			// Cleared first so a later loadMenu can start a new fetch even when the result below
			// is dropped.
			getMenuTask = null;
			if (errorMessage != null && getActivity() != null) {
				Toast.makeText(getActivity(), String.format("Error getting menu: %s", errorMessage), Toast.LENGTH_LONG).show();
			}
			// The error toast has already been shown, but the menu is not rebuilt when the
			// fragment is detached or the activity is finishing, since loadMenuCompleted touches
			// views and resources.
			if(!isAdded() || getActivity().isFinishing()) {
				return;
			}
			loadMenuCompleted(result);
		}

		@Override
		protected void onCancelled() {
			// Clearing the task here lets a later loadMenu start a fetch after a cancellation.
			getMenuTask = null;
		}
	}
	//endregion

}
