/*
 * Checks the menu adapter's text filter on a list of sections, a form, a team, a team member and
 * an action, with the Forms section hidden. Filtering runs asynchronously, so each check waits for
 * the expected count.
 */
package com.valvonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvonex.android.Menu.MenuListAdapter;
import com.valvonex.android.Menu.MenuListItem;
import com.valvonex.android.Menu.MenuListItemObject;
import com.valvonex.android.Menu.MenuListItemObject.MenuItemType;
import com.valvonex.android.Menu.MenuListItemSection;
import com.valvonex.android.Menu.MenuListItemTeamMember;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class MenuListAdapterTest extends AppTestCase {

    @Test
    public void filterKeepsMatchesWithTheirSectionsButNeverHiddenSections() throws Exception {
        ArrayList<MenuListItem> items = new ArrayList<>();
        MenuListItemSection forms = new MenuListItemSection("Forms", NavigationDrawerFragment.TAG_MENU_SECTION_FORMS, true);
        forms.setVisible(false);
        items.add(forms);
        items.add(new MenuListItemObject(MenuItemType.Form, 1, "Night report", null, null));
        items.add(new MenuListItemSection("Teams", NavigationDrawerFragment.TAG_MENU_SECTION_TEAMS));
        items.add(new MenuListItemObject(MenuItemType.Team, 7, "Night shift", null, null));
        items.add(new MenuListItemTeamMember(9, "Anna", null, null, 7));
        items.add(new MenuListItemSection("Actions", NavigationDrawerFragment.TAG_MENU_SECTION_ACTIONS));
        items.add(new MenuListItemObject(MenuItemType.Action, NavigationDrawerFragment.TAG_MENU_ITEM_ACTION_HELP, "Help", null, null));
        MenuListAdapter adapter = new MenuListAdapter(RuntimeEnvironment.getApplication(), items);

        // Matching ignores case: "NIGHT" keeps the form and the team, and the team's section
        // header comes along. The hidden Forms section does not, and the member and the action are
        // dropped.
        adapter.getFilter().filter("NIGHT");
        waitFor(() -> adapter.getCount() == 3);
        assertEquals("Night report", adapter.getItem(0).getName());
        assertEquals("Teams", adapter.getItem(1).getName());
        assertEquals("Night shift", adapter.getItem(2).getName());
        // The list's footer row asks for the position after the last item.
        assertNull(adapter.getItem(3));

        adapter.getFilter().filter("");
        // An empty filter restores six of the seven items, all but the hidden section; a text
        // matching nothing leaves no rows, not even section headers.
        waitFor(() -> adapter.getCount() == 6);
        adapter.getFilter().filter("nobody");
        waitFor(() -> adapter.getCount() == 0);
    }
}
