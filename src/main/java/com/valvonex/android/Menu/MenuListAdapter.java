/*
 * Turns the drawer's MenuListItem list into two kinds of row, section headers and item rows, each
 * with its own view holder. MenuFilter copies the shared items list and keeps the matching items
 * plus the header before them. publishResults then swaps that copy into filteredItems, which every
 * adapter method reads. Each row decides whether its bell is visible, notificationBellOn sets
 * every bell's activated look, and all bell clicks go through one listener field. Tag rows are
 * highlighted when their name appears in activeTags.
 */
package com.valvonex.android.Menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.valvonex.android.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the drawer. Shows a filtered copy of the caller's list; the caller may change its
 * list and then filter again to show the change.
 */
public class MenuListAdapter extends BaseAdapter implements Filterable {

	private static final int VIEW_TYPE_SECTION = 0;
	private static final int VIEW_TYPE_ITEM = 1;
	/**
	 * Extra left indent for team member rows, converted to pixels at bind time.
	 */
	private static final int TEAM_MEMBER_INDENT_DP = 16;

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * The caller's list; it is read only by the filter, which copies it first.
	 */
	private final ArrayList<MenuListItem> items;
	/**
	 * What the list shows; publishResults replaces it whole and never edits it in place.
	 */
	private ArrayList<MenuListItem> filteredItems;
	private Filter filter;

	private boolean notificationBellOn;
	private String[] activeTags;
	private View.OnClickListener onNotificationClickListener;

	/** Forwards bell clicks to the listener set at the time of the click. */
	private final View.OnClickListener bellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(onNotificationClickListener != null) {
				onNotificationClickListener.onClick(v);
			}
		}
	};

	/**
	 * Keeps a reference to items, not a copy. Nothing is shown until the first filtering.
	 */
	public MenuListAdapter(Context context, ArrayList<MenuListItem> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.filteredItems = new ArrayList<MenuListItem>();
	}

	public void setNotificationBellOn(boolean enabled) {
		notificationBellOn = enabled;
		notifyDataSetChanged();
	}

	public void setOnNotificationClickListener(View.OnClickListener listener) {
		onNotificationClickListener = listener;
	}

	/** Tag items whose name equals one of these are shown activated. */
	public void setActiveTags(String[] tags) {
		activeTags = tags;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return filteredItems.size();
	}

	/** Returns null for positions outside the filtered list, such as the footer's. */
	@Override
	public MenuListItem getItem(int position) {
		if(position < 0 || position >= filteredItems.size()) {
			return null;
		}
		return filteredItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an item's id changes whenever the filter result changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two VIEW_TYPE constants so the ListView recycles section views and item
		// views separately.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// An out-of-range position gives null, which counts as an item view.
		return getItem(position) instanceof MenuListItemSection ? VIEW_TYPE_SECTION : VIEW_TYPE_ITEM;
	}

	/** Sections are not enabled, so the ListView reports this. */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		MenuListItem item = getItem(position);
		return item != null && !(item instanceof MenuListItemSection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuListItem item = getItem(position);
		if(item instanceof MenuListItemSection) {
			return getSectionView((MenuListItemSection) item, convertView, parent);
		}
		return getItemView(item, convertView, parent);
	}

	private View getSectionView(MenuListItemSection section, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled view is reused only when its tag is a SectionViewHolder; otherwise a new view
		// is inflated.
		SectionViewHolder holder = view == null ? null : asSectionHolder(view.getTag());
		if(holder == null) {
			view = inflater.inflate(R.layout.menu_list_section, parent, false);
			holder = new SectionViewHolder();
			holder.title = view.findViewById(R.id.textViewSectionTitle);
			holder.bell = view.findViewById(R.id.imageViewBell);
			// Attached once per inflated view; recycled views keep it.
			holder.bell.setOnClickListener(bellClickListener);
			view.setTag(holder);
		}

		holder.title.setText(section.getName());
		bindBell(holder.bell, section.isShowBell());
		return view;
	}

	private View getItemView(MenuListItem item, View convertView, ViewGroup parent) {
		View view = convertView;
		ItemViewHolder holder = view == null ? null : asItemHolder(view.getTag());
		if(holder == null) {
			view = inflater.inflate(R.layout.menu_list_item, parent, false);
			holder = new ItemViewHolder();
			holder.picture = view.findViewById(R.id.imageViewPicture);
			holder.name = view.findViewById(R.id.textViewName);
			holder.bell = view.findViewById(R.id.imageViewBell);
			holder.bell.setOnClickListener(bellClickListener);
			// The layout's own padding, saved before any indent so that rebinding a recycled view
			// never adds the indent twice.
			holder.basePaddingLeft = holder.name.getPaddingLeft();
			view.setTag(holder);
		}

		// Reached for positions that have no item; the view is returned unbound.
		if(item == null) {
			return view;
		}

		holder.name.setText(item.getName());
		int paddingLeft = holder.basePaddingLeft;
		// Example: at density 2.0 the 16 dp indent adds 32 px to the base padding.
		if(item instanceof MenuListItemTeamMember) {
			paddingLeft += Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					TEAM_MEMBER_INDENT_DP, context.getResources().getDisplayMetrics()));
		}
		// Set on every bind, not only for members, so a recycled member view loses its indent when
		// it shows another row.
		holder.name.setPadding(paddingLeft, holder.name.getPaddingTop(),
				holder.name.getPaddingRight(), holder.name.getPaddingBottom());

		boolean activated = false;
		String picture = null;
		if(item instanceof MenuListItemObject) {
			MenuListItemObject object = (MenuListItemObject) item;
			picture = object.getPicture();
			// Only Tag rows can be activated; every other row is reset to not activated.
			activated = object.getItemType() == MenuListItemObject.MenuItemType.Tag
					&& isActiveTag(object.getName());
		}

		if(picture != null && picture.length() > 0) {
			holder.picture.setVisibility(View.VISIBLE);
			UrlImageViewHelper.setUrlDrawable(holder.picture, picture);
		} else {
			// Clearing the drawable stops a recycled view from keeping an older picture.
			holder.picture.setImageDrawable(null);
			holder.picture.setVisibility(View.GONE);
		}

		bindBell(holder.bell, item.isShowBell());
		view.setActivated(activated);
		return view;
	}

	private void bindBell(ImageView bell, boolean show) {
		bell.setVisibility(show ? View.VISIBLE : View.GONE);
		// Every bell, shown or not, takes the adapter-wide on state.
		bell.setActivated(notificationBellOn);
	}

	private boolean isActiveTag(String name) {
		// An exact, case-sensitive match, unlike the search filter.
		if(activeTags == null || name == null) {
			return false;
		}
		for(String tag : activeTags) {
			if(name.equals(tag)) {
				return true;
			}
		}
		return false;
	}

	private static SectionViewHolder asSectionHolder(Object tag) {
		return tag instanceof SectionViewHolder ? (SectionViewHolder) tag : null;
	}

	private static ItemViewHolder asItemHolder(Object tag) {
		return tag instanceof ItemViewHolder ? (ItemViewHolder) tag : null;
	}

	@Override
	public Filter getFilter() {
		// Created on first use and reused afterwards, so all filter calls share one MenuFilter.
		if(filter == null) {
			filter = new MenuFilter();
		}
		return filter;
	}

	private static class SectionViewHolder {
		TextView title;
		ImageView bell;
	}

	private static class ItemViewHolder {
		ImageView picture;
		TextView name;
		ImageView bell;
		int basePaddingLeft;
	}

	/**
	 * Keeps items whose name contains the query, ignoring case, and each visible section that
	 * still has a kept item after it.
	 */
	private class MenuFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Works on a snapshot, since performFiltering runs on a worker thread.
			ArrayList<MenuListItem> source = new ArrayList<MenuListItem>(items);
			// A null query becomes empty, which keeps every item.
			String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());

			ArrayList<MenuListItem> result = new ArrayList<MenuListItem>();
			// The most recent section seen; a section with no kept item is replaced by the next
			// section and dropped.
			MenuListItemSection pendingSection = null;
			// Example: with query "ab", the list [S1, "Abc", S2, "xy"] gives [S1, "Abc"]; S2 is
			// dropped because "xy" does not match.
			for(MenuListItem item : source) {
				if(item instanceof MenuListItemSection) {
					// Added only once one of its items is kept.
					pendingSection = (MenuListItemSection) item;
					continue;
				}
				if(!matches(item, query)) {
					continue;
				}
				if(pendingSection != null) {
					if(pendingSection.isVisible()) {
						result.add(pendingSection);
					}
					// Reset so the section is added only once, before its first kept item.
					pendingSection = null;
				}
				result.add(item);
			}

			FilterResults results = new FilterResults();
			results.values = result;
			results.count = result.size();
			return results;
		}

		private boolean matches(MenuListItem item, String query) {
			if(query.length() == 0) {
				return true;
			}
			String name = item.getName();
			// Both sides are lower-cased with the default locale; an item with no name never
			// matches a non-empty query.
			return name != null && name.toLowerCase(Locale.getDefault()).contains(query);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// A null result becomes an empty list, so getCount never sees null.
			filteredItems = results.values == null
					? new ArrayList<MenuListItem>()
					: (ArrayList<MenuListItem>) results.values;
			notifyDataSetChanged();
		}
	}
}
