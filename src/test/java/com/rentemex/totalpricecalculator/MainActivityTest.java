/*
 * Robolectric tests for MainActivity's list of database items, in which each row has a checkbox
 * and an amount field. Ticked ids and typed amounts are checked in CustomAdapter's static
 * collections and in shared preferences. The tests also press the total button and inspect the
 * TotalPriceDialog it shows, including after recreation. startWithItems seeds Pear at 2.50 per
 * unit and Apple at 3.00 per 2 units. So 4 Apples cost 4 × 3 / 2 = 6.00, 3 Pears cost 3 × 2.50 =
 * 7.50, and the total is 13.50.
 */
package com.rentemex.totalpricecalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // setUp creates no database, so the first test can check that starting the activity
        // creates one.
        CustomAdapter.clearSelectedIdsAndEnteredValues();
    }

    @After
    public void tearDown() {
        Database.closeDatabase();
    }

    /** Apple: 3.00 for 2 units; Pear: 2.50 for 1 unit. */
    private MainActivity startWithItems() {
        // The rows exist before the activity is set up, so they are listed on start.
        Database.createDatabase(context);
        Database.addItemsTableEntry(context, "Pear", "1", "2.5");
        Database.addItemsTableEntry(context, "Apple", "2", "3");
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static View row(MainActivity activity, int position) {
        return ((ListView) activity.findViewById(R.id.main_list)).getChildAt(position);
    }

    private static void tick(MainActivity activity, int position) {
        row(activity, position).findViewById(R.id.main_list_item_checkbox).performClick();
    }

    private static void type(MainActivity activity, int position, String amount) {
        EditText edit = row(activity, position).findViewById(R.id.main_list_item_amount_edit);
        // Focus is set before typing, as a user's tap would set it.
        edit.requestFocus();
        edit.setText(amount);
    }

    private static EditText amount(MainActivity activity, int position) {
        return row(activity, position).findViewById(R.id.main_list_item_amount_edit);
    }

    private boolean highlighted(View view) {
        return view.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) view.getBackground()).getColor() == Color.parseColor(context.getString(R.string.date_time_highlight_color));
    }

    private static void pressTotalButton(MainActivity activity) {
        // Takes the first child of the content view, the layout root, and clicks its last child,
        // so this relies on the total button being the last view of that root.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startCreatesTableAndListsItemsByName() {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        // Starting the activity creates the database file named "db".
        assertTrue(first.getDatabasePath("db").exists());
        assertEquals(0, ((ListView) first.findViewById(R.id.main_list)).getCount());
        Database.addItemsTableEntry(first, "Pear", "1", "2");
        Database.addItemsTableEntry(first, "Apple", "1", "3");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Apple is listed first although added second, so rows are ordered by name.
        assertEquals("Apple", cell(row(activity, 0), R.id.main_list_item_name_view));
        assertEquals("Pear", cell(row(activity, 1), R.id.main_list_item_name_view));
        assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.main_list_item_checkbox)).isChecked());
    }

    @Test
    public void tickingHighlightsEmptyAmountAndTypedAmountIsKept() {
        MainActivity activity = startWithItems();
        // The checkbox's tag holds the row's item id as a Long.
        long apple_id = (Long) row(activity, 0).findViewById(R.id.main_list_item_checkbox).getTag();

        tick(activity, 0);
        assertTrue(CustomAdapter.getSelectedIdsList().contains(apple_id));
        // Ticking a row with an empty amount highlights that amount field; unticking removes both
        // the id and the highlight.
        assertTrue(highlighted(amount(activity, 0)));
        tick(activity, 0);
        assertFalse(CustomAdapter.getSelectedIdsList().contains(apple_id));
        assertFalse(highlighted(amount(activity, 0)));

        tick(activity, 0);
        type(activity, 0, "4");
        // The typed amount is stored as a string under the item id, and the highlight clears.
        assertEquals("4", CustomAdapter.getValuesSparseArray().get(apple_id));
        assertFalse(highlighted(amount(activity, 0)));
    }

    @Test
    public void totalPriceDialogListsTickedItemsAndTotal() {
        startWithItems();
        // A controller-built activity is used so that it can be recreated; the one from
        // startWithItems only seeds the database.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tick(controller.get(), 0);
        type(controller.get(), 0, "4");
        tick(controller.get(), 1);
        type(controller.get(), 1, "3");
        pressTotalButton(controller.get());
        // The dialog retains its instance, so it stays open on rotation.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        // Fetches the dialog fragment by the tag under which the activity shows it.
        TotalPriceDialog fragment = (TotalPriceDialog) controller.get().getSupportFragmentManager().findFragmentByTag("total_price_dialog");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        View tags = dialog.findViewById(R.id.dummy_tag);
        assertEquals(View.GONE, tags.getVisibility());
        // The hidden dummy_tag view's grandparent is the dialog layout, whose second child wraps
        // the container of result rows.
        ViewGroup dialog_layout = (ViewGroup) tags.getParent().getParent();
        ViewGroup rows = (ViewGroup) ((ViewGroup) dialog_layout.getChildAt(1)).getChildAt(0);
        // Two ticked items plus one total row.
        assertEquals(3, rows.getChildCount());
        assertEquals("Apple", cell(rows.getChildAt(0), R.id.item_name_view));
        assertEquals("4", cell(rows.getChildAt(0), R.id.item_amount_view));
        // Apple: 4 units at 3.00 per 2 units gives 6.00.
        assertEquals("6.00", cell(rows.getChildAt(0), R.id.item_price_view));
        assertEquals("Pear", cell(rows.getChildAt(1), R.id.item_name_view));
        assertEquals("7.50", cell(rows.getChildAt(1), R.id.item_price_view));
        assertEquals(context.getString(R.string.total_price), cell(rows.getChildAt(2), R.id.item_name_view));
        // 6.00 + 7.50 = 13.50.
        assertEquals("13.50", cell(rows.getChildAt(2), R.id.item_price_view));
    }

    @Test
    public void totalPriceNeedsAmountsForTickedItems() {
        MainActivity activity = startWithItems();
        pressTotalButton(activity);
        // With nothing ticked, pressing the button shows no toast.
        assertNull(ShadowToast.getLatestToast());

        tick(activity, 0);
        tick(activity, 1);
        type(activity, 1, "3");
        pressTotalButton(activity);
        assertEquals(context.getString(R.string.data_entry_error), ShadowToast.getTextOfLatestToast());
        // Apple is ticked with no amount, so the press gives the error toast, highlights Apple's
        // amount and opens no dialog.
        assertTrue(highlighted(amount(activity, 0)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("total_price_dialog"));
    }

    @Test
    public void clearListClearsSavedAndShownSelections() {
        // The controller is built before the database is filled, so Apple exists when the activity
        // is set up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Database.createDatabase(context);
        Database.addItemsTableEntry(context, "Apple", "2", "3");
        MainActivity activity = controller.setup().get();
        tick(activity, 0);
        type(activity, 0, "4");
        // Takes the activity through a stop and restart before clearing, so clearing must also
        // empty what was written to shared preferences.
        controller.pause().stop().start().resume();

        shadowOf(activity).clickMenuItem(R.id.clear_list);
        ShadowLooper.idleMainLooper();
        assertTrue(context.getSharedPreferences(MainActivity.SHARED_PREFERENCES_KEY, 0).getAll().isEmpty());
        assertTrue(CustomAdapter.getSelectedIdsList().isEmpty());
        assertEquals(0, CustomAdapter.getValuesSparseArray().size());
        assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.main_list_item_checkbox)).isChecked());
        assertEquals("", amount(activity, 0).getText().toString());
    }

    @Test
    public void selectionsAndAmountsAreKeptAcrossANewProcess() {
        Database.createDatabase(context);
        Database.addItemsTableEntry(context, "Pear", "1", "2.5");
        Database.addItemsTableEntry(context, "Apple", "2", "3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tick(controller.get(), 1);
        type(controller.get(), 1, "3");
        // After destroy, clearing the static state and closing the database mimic a new process.
        // The tick and amount restored afterwards can then only come from persistent storage.
        controller.pause().stop().destroy();
        // A new process starts with nothing in memory.
        CustomAdapter.clearSelectedIdsAndEnteredValues();
        Database.closeDatabase();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(((CheckBox) row(activity, 1).findViewById(R.id.main_list_item_checkbox)).isChecked());
        assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.main_list_item_checkbox)).isChecked());
        // Row 1 is Pear, ticked with amount 3 before the restart.
        assertEquals("3", amount(activity, 1).getText().toString());
    }

    @Test
    public void editDataMenuOpensDataActivity() {
        MainActivity activity = startWithItems();
        shadowOf(activity).clickMenuItem(R.id.edit_data);
        // The edit_data menu item starts DataActivity.
        assertEquals(DataActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
