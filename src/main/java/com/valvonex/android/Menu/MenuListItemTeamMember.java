package com.valvonex.android.Menu;

/**
 * Team row nested under a department or team; shown indented.
 */
public class MenuListItemTeamMember extends MenuListItemObject {

	private final int parentId;

	public MenuListItemTeamMember(int id, String name, String picture, String url, int parentId) {
		super(MenuItemType.Team, id, name, picture, url);
		this.parentId = parentId;
	}

	/** Id of the department or team this row is listed under. */
	public int getParentId() {
		return parentId;
	}
}
