/*
 * Robolectric tests that drive DataActivity through its name, amount and price fields, its add/set
 * button and the context menu of its rows. They then check what the list, toasts, field
 * highlights, shared preferences and CustomAdapter's static selection state hold. Every test
 * starts with cleared selection state, a created database and an activity built in setUp. Helpers
 * click and then idle the main looper, so posted work has run before anything is asserted. Tests
 * that need rows before start-up add them to the database and build a second activity.
 */
package com.rentemex.totalpricecalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<DataActivity> controller;

    @Before
    public void setUp() {
        // These static collections persist from one test to the next in the same JVM, so they are
        // emptied before the database and activity are set up.
        CustomAdapter.clearSelectedIdsAndEnteredValues();
        Database.createDatabase(context);
        controller = Robolectric.buildActivity(DataActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Pairs with the createDatabase call in setUp.
        Database.closeDatabase();
    }

    private DataActivity activity() {
        return controller.get();
    }

    /**
     * Fills all three fields and presses the add/set button, which adds a row or, while a row is
     * under edit, sets that row.
     */
    private void enter(String name, String amount, String price) {
        ((EditText) activity().findViewById(R.id.item_name)).setText(name);
        ((EditText) activity().findViewById(R.id.item_amount)).setText(amount);
        ((EditText) activity().findViewById(R.id.item_price)).setText(price);
        activity().findViewById(R.id.button_add_set).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String cell(int position, int id) {
        ListView list = activity().findViewById(R.id.items_list);
        // getChildAt indexes laid-out children, which match adapter positions here because these
        // short lists are never scrolled.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private int rows() {
        return ((ListView) activity().findViewById(R.id.items_list)).getCount();
    }

    private boolean highlighted(int id) {
        View view = activity().findViewById(id);
        // A field counts as highlighted only when its background is a plain ColorDrawable of the
        // highlight colour from resources; any other background, or none, is not highlighted.
        return view.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) view.getBackground()).getColor() == Color.parseColor(context.getString(R.string.date_time_highlight_color));
    }

    private String buttonText() {
        return ((Button) activity().findViewById(R.id.button_add_set)).getText().toString();
    }

    /** Long-presses a row of the list and picks an item of the context menu that it shows. */
    private void contextMenu(int position, int item_id) {
        ListView list = activity().findViewById(R.id.items_list);
        list.getChildAt(position).performLongClick();
        ShadowLooper.idleMainLooper();
        // Under Robolectric the context menu is shown as a framework AlertDialog whose list holds
        // the MenuItems.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item_id) {
                // Clicks every entry whose id matches; if no entry matches, nothing is clicked.
                menu.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsUpArrowAndListsItems() {
        Database.addItemsTableEntry(context, "Pear", "1.5", "2");
        // The activity from setUp was built before Pear existed, so a new one is built to list it.
        controller = Robolectric.buildActivity(DataActivity.class).setup();
        assertTrue((activity().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Pear", cell(0, R.id.item_name_view));
        assertEquals("1.5", cell(0, R.id.item_amount_view));
        // The price entered as "2" is shown with two decimals.
        assertEquals("2.00", cell(0, R.id.item_price_view));
    }

    @Test
    public void addListsItemsByNameWithPricesToCents() {
        enter("Pear", "1", "1.237");
        // A successful add empties the entry fields.
        assertEquals("", ((EditText) activity().findViewById(R.id.item_name)).getText().toString());
        enter("Apple", "2", "1.233");
        // Apple comes first although it was added second, so the list is ordered by name, and
        // prices are rounded to cents: 1.233 shows as 1.23 and 1.237 as 1.24.
        assertEquals(2, rows());
        assertEquals("Apple", cell(0, R.id.item_name_view));
        assertEquals("1.23", cell(0, R.id.item_price_view));
        assertEquals("Pear", cell(1, R.id.item_name_view));
        assertEquals("1.24", cell(1, R.id.item_price_view));
    }

    @Test
    public void invalidFieldsAreHighlightedAndNothingIsAdded() {
        // The empty name and the non-numeric price are both invalid, while amount "1" is valid, so
        // only two fields must be highlighted.
        enter("", "1", "abc");
        assertEquals(context.getString(R.string.data_entry_error), ShadowToast.getTextOfLatestToast());
        assertTrue(highlighted(R.id.item_name));
        assertFalse(highlighted(R.id.item_amount));
        assertTrue(highlighted(R.id.item_price));
        assertEquals(0, rows());
        ((EditText) activity().findViewById(R.id.item_name)).setText("P");
        // Typing into a highlighted field clears its highlight.
        assertFalse(highlighted(R.id.item_name));

        enter("Pear", "1", "2");
        // A second Pear is rejected with the name error, so names must be unique.
        enter("Pear", "3", "4");
        assertEquals(context.getString(R.string.item_name_error), ShadowToast.getTextOfLatestToast());
        assertTrue(highlighted(R.id.item_name));
        assertEquals(1, rows());
    }

    @Test
    public void editChangesTheRowAndButtonReturnsToAdd() {
        enter("Pear", "1", "2");
        enter("Apple", "2", "3");
        // Row 1 is Pear, since the list is sorted by name.
        contextMenu(1, R.id.edit_context_menu_item);
        assertEquals(context.getString(R.string.button_set), buttonText());
        assertEquals("Pear", ((EditText) activity().findViewById(R.id.item_name)).getText().toString());
        // The stored price comes back into the field as "2.0", not in the list's two-decimal form.
        assertEquals("2.0", ((EditText) activity().findViewById(R.id.item_price)).getText().toString());
        // A delete menu on another row, answered No, leaves the row under edit as it was.
        contextMenu(0, R.id.delete_context_menu_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Pressing set replaces Pear, turns the button back into add and leaves the row count at
        // two, with Plum sorted after Apple.
        enter("Plum", "1", "5");
        assertEquals(context.getString(R.string.button_add), buttonText());
        assertEquals(2, rows());
        assertEquals("Apple", cell(0, R.id.item_name_view));
        assertEquals("Plum", cell(1, R.id.item_name_view));
        assertEquals("5.00", cell(1, R.id.item_price_view));
    }

    @Test
    public void deleteAsksAndYesDropsRowAmountAndSelection() {
        enter("Pear", "1", "2");
        enter("Apple", "2", "3");
        // Position 0 holds Apple, so this is Apple's database id.
        long apple_id = ((ListView) activity().findViewById(R.id.items_list)).getItemIdAtPosition(0);
        SharedPreferences prefs = context.getSharedPreferences(MainActivity.SHARED_PREFERENCES_KEY, 0);
        // Seeds Apple's id in the shared preferences, the selected ids and the entered values, so
        // the test can check that a confirmed delete removes it from all three.
        prefs.edit().putString(String.valueOf(apple_id), "4").apply();
        CustomAdapter.getSelectedIdsList().add(apple_id);
        CustomAdapter.getValuesSparseArray().put(apple_id, "4");

        contextMenu(0, R.id.delete_context_menu_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.delete_item_dialog_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Answering No leaves both rows.
        assertEquals(2, rows());

        contextMenu(0, R.id.delete_context_menu_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows());
        assertEquals("Pear", cell(0, R.id.item_name_view));
        assertFalse(prefs.contains(String.valueOf(apple_id)));
        assertFalse(CustomAdapter.getSelectedIdsList().contains(apple_id));
        assertEquals(null, CustomAdapter.getValuesSparseArray().get(apple_id));
    }

    @Test
    public void recreateKeepsEditStateHighlightsAndDialog() {
        enter("Pear", "1", "2");
        enter("Apple", "2", "3");
        contextMenu(1, R.id.edit_context_menu_item);
        // Inside edit mode, an empty name leaves the name field highlighted.
        enter("", "1", "2");
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.button_set), buttonText());
        assertTrue(highlighted(R.id.item_name));
        // After recreation, set still targets the Pear row, so the edit target survives too.
        enter("Plum", "1", "2");
        assertEquals("Plum", cell(1, R.id.item_name_view));

        contextMenu(0, R.id.delete_context_menu_item);
        // Recreates with the delete confirmation open; the dialog must be shown again and its Yes
        // must still delete Apple.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows());
        assertEquals("Plum", cell(0, R.id.item_name_view));
    }

    @Test
    public void upReturnsToMainActivityShowingChangedData() {
        enter("Pear", "1", "2");
        // Robolectric runs no task stack: the Up arrow is handled, and its target is the parent.
        assertTrue(shadowOf(activity()).clickMenuItem(android.R.id.home));
        // The same database backs MainActivity, so the row added here appears in a MainActivity
        // built from the Up intent.
        Intent up = activity().getSupportParentActivityIntent();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, up).setup().get();
        ListView list = main.findViewById(R.id.main_list);
        assertEquals("Pear", ((TextView) list.getChildAt(0).findViewById(R.id.main_list_item_name_view)).getText().toString());
    }
}
