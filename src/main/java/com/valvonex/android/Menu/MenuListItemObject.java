package com.valvonex.android.Menu;

/**
 * Drawer row for a form, report, department, team, tag or action.
 */
public class MenuListItemObject extends MenuListItem {

	public enum MenuItemType {
		Form, Report, Department, Team, Tag, Action
	}

	private final MenuItemType itemType;
	private final int id;
	private final String tag;
	private final String name;
	private final String picture;
	private final String url;
	private boolean showBell;

	public MenuListItemObject(MenuItemType type, int id, String name, String picture, String url) {
		this(type, id, null, name, picture, url);
	}

	/** For local items such as Help and Logout, identified by a tag instead of an id; id is 0. */
	public MenuListItemObject(MenuItemType type, String tag, String name, String picture, String url) {
		this(type, 0, tag, name, picture, url);
	}

	private MenuListItemObject(MenuItemType type, int id, String tag, String name, String picture, String url) {
		this.itemType = type;
		this.id = id;
		this.tag = tag;
		this.name = name;
		this.picture = picture;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}

	public MenuItemType getItemType() {
		return itemType;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getPicture() {
		return picture;
	}

	public String getUrl() {
		return url;
	}

	public void setShowBell(boolean showBell) {
		this.showBell = showBell;
	}

	@Override
	public boolean isShowBell() {
		return showBell;
	}
}
