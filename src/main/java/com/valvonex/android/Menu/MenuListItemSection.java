package com.valvonex.android.Menu;

/**
 * Section header of the drawer; the items after it belong to it.
 */
public class MenuListItemSection extends MenuListItem {

	private final String title;
	private final String tag;
	private final boolean showBell;
	private boolean visible = true;

	public MenuListItemSection(String title, String tag) {
		this(title, tag, false);
	}

	public MenuListItemSection(String title, String tag, boolean showBell) {
		this.title = title;
		this.tag = tag;
		this.showBell = showBell;
	}

	@Override
	public String getName() {
		return title;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public boolean isShowBell() {
		return showBell;
	}

	/** A hidden section is never shown, but its items still are. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
