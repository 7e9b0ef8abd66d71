package com.valvonex.android.Menu;

/**
 * Base of the rows shown in the navigation drawer.
 */
public abstract class MenuListItem {

	/** Text shown for the row and matched by the search filter. */
	public abstract String getName();

	/** Whether the row shows the notification bell. */
	public abstract boolean isShowBell();
}
