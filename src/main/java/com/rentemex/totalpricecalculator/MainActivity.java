/*
 * Lists the stored items in alphabetical order, keeps the user's entered amounts and selected
 * items across stops and restarts, and works out a total price for the selected items. onCreate
 * creates the database on first run and binds a cursor over the items table to a CustomAdapter.
 * onStart fills the adapter's static amount map and selected-id list from SharedPreferences, and
 * onStop writes them back, so the two must use the same key layout. buttonOnClick queries the
 * selected rows, prices each entered amount against the row's stored unit price, and shows the
 * lines and their sum in a TotalPriceDialog.
 */
package com.rentemex.totalpricecalculator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

    /**
     * The adapter and its cursor last as long as the activity; the cursor is closed only in
     * onDestroy.
     */
    private CustomAdapter sca = null;
    private Cursor cursor = null;
    private ListView list_view = null;
    /**
     * onCreate and onStart both use this query, so adapter positions and the ids read in onStart
     * follow the same name order.
     */
    private final String query = "SELECT * FROM items ORDER BY ITEM_NAME ASC";

    public static String SHARED_PREFERENCES_KEY = "shared_preferences_key";
    private String VALUES_ARRAY_KEY = "values_array_key";
    /**
     * Holds the selected ids as a set of strings. Each selected id is also stored under its own
     * decimal string, holding the amount entered for it, so ids and this key share one preferences
     * file.
     */
    public static String SELECTED_IDS_KEY = "selected_ids_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Ad banner
        final AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("A80C9CB86EE66FE9DC307B777A9C8884")
                .build();
        mAdView.loadAd(adRequest);

        //Initial db creation, if the db does not exist
        if (!getDatabasePath("db").exists()) {
            Database.createDatabase(this);
        }

        cursor = Database.execQuery(this, query);

        String[] from = new String[] {"ITEM_NAME", "ITEM_AMOUNT"};
        sca = new CustomAdapter(this, R.layout.main_list_item_view, cursor, from, new int[] {R.id.item_name_view, R.id.item_amount_view}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, false);
        list_view = findViewById(R.id.main_list);
        list_view.setAdapter(sca);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cursor.close();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean return_value = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.edit_data:
                //Start activity for data editing
                Intent intent = new Intent(this, DataActivity.class);
                startActivity(intent);
                break;
            case R.id.clear_list:
                //Remove caching
                SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPref.edit();
                // Removes every saved amount and the selected-id set. The static caches are
                // cleared as well, because onStart reloads amounts only when the in-memory map is
                // empty.
                editor.clear();
                editor.apply();
                CustomAdapter.clearSelectedIdsAndEnteredValues();

                // Redraws the rows so the cleared amounts and selections disappear from the screen
                // at once.
                sca.notifyDataSetChanged();

                break;
            default:
                return_value = super.onOptionsItemSelected(item);
        }

        return return_value;
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Inflate the list based on the cached values
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);

        // A separate cursor used only to walk the ids; it is closed right after, leaving the
        // adapter's cursor untouched.
        Cursor local_cursor = Database.execQuery(this, query);

        // Amounts are reloaded only when the in-memory map is empty, as after a process restart.
        // Otherwise the static map already holds the newest values, and older saved ones would
        // overwrite them.
        if (CustomAdapter.getValuesSparseArray().size() == 0) {
            if (local_cursor.moveToFirst()) {
                do {
                    long id = local_cursor.getLong(local_cursor.getColumnIndex("_id"));
                    // Amounts are saved under the row's _id as a string; for example, id 7 is read
                    // from key "7", and null means no amount was saved.
                    String amount = sharedPref.getString(String.valueOf(id), null);
                    if (amount != null) {
                        CustomAdapter.getValuesSparseArray().put(id, amount);
                    }
                } while (local_cursor.moveToNext());
            }
        }
        local_cursor.close();


        List<Long> selected_id_list = new ArrayList<>();
        Set<String> selected_id_set = sharedPref.getStringSet(SELECTED_IDS_KEY, new HashSet<String>());
        for (String string_id: selected_id_set) {
            selected_id_list.add(Long.parseLong(string_id));
        }

        // The list is replaced only when the saved set is non-empty, so a selection still held in
        // memory is not wiped by an empty saved set.
        if (selected_id_list.size() > 0) {
            CustomAdapter.setSelectedIdsList(selected_id_list);
        }

        sca.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Save values in the list into preferences
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes the entered amount for each selected id under that id's string key. Unselected
        // ids are not touched here.
        for (long id: CustomAdapter.getSelectedIdsList()) {
            editor.putString(String.valueOf(id), CustomAdapter.getValuesSparseArray().get(id));

            Set<String> selected_id_set = new HashSet<>();

            for (long temp_id: CustomAdapter.getSelectedIdsList()) {
                selected_id_set.add(String.valueOf(temp_id));
            }

            editor.putStringSet(SELECTED_IDS_KEY, selected_id_set);
        }

        Set<String> selected_id_set = new HashSet<>();

        for (long id: CustomAdapter.getSelectedIdsList()) {
            selected_id_set.add(String.valueOf(id));
        }

        // Written after the loop too, so an empty selection stores an empty set and replaces any
        // set saved earlier.
        editor.putStringSet(SELECTED_IDS_KEY, selected_id_set);

        // apply writes to disk asynchronously, so onStop does not wait for the write to finish.
        editor.apply();
    }

    /**
     * Builds an OR query over the selected ids. For ids [3, 5] it reads: SELECT * FROM items WHERE
     * _id = '3' OR _id = '5' ORDER BY ITEM_NAME;
     */
    public void buttonOnClick(View v) {

        List<Long> ids_list = CustomAdapter.getSelectedIdsList();
        // Index i in this list and in ids_list refer to the same item, which is how a row's
        // adapter position is found from its id.
        ArrayList<Integer> positions_list = sca.getSelectedPositions();

        int list_size = ids_list.size();
        String query = "SELECT * FROM items WHERE";
        // Series of possible values in the where clause
        for (int i = 0; i < list_size; i++) {
            query += " _id = '" + ids_list.get(i) + "'";
            if (i < (list_size - 1)) {
                query += " OR";
            }
            else {
                query += " ORDER BY ITEM_NAME;";
            }
        }

        // With no selection the WHERE clause is left empty, so the query is never run and no
        // dialog appears.
        if (!ids_list.isEmpty()) {
            float total_price = 0;
            boolean is_error = false;
            Cursor local_cursor = Database.execQuery(this, query);

            LinearLayout dialog_layout = new LinearLayout(this);
            dialog_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            dialog_layout.setOrientation(LinearLayout.VERTICAL);

            //data_list_tags is included inside this
            LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
            View data_list_tags = inflater.inflate(R.layout.data_list_tags, null, false);
            // The dummy column header is hidden in the dialog's header row.
            data_list_tags.findViewById(R.id.dummy_tag).setVisibility(View.GONE);
            dialog_layout.addView(data_list_tags);

            //Main body layout will be added inside this scroll view
            LinearLayout data_layout = new LinearLayout(this);
            data_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            data_layout.setOrientation(LinearLayout.VERTICAL);

            ScrollView scroll_view = new ScrollView(this);

            View list_entry_view;
            EditText edit_text;
            LinearLayout layout;

            // Rows come back in name order, not selection order, so the id's index into the
            // parallel lists is looked up for each row.
            local_cursor.moveToFirst();
            do {
                list_entry_view = inflater.inflate(R.layout.data_list_item_view, null, false);

                ((TextView) list_entry_view.findViewById(R.id.item_name_view)).setText(local_cursor.getString(local_cursor.getColumnIndex("ITEM_NAME")));
                float amount = 0F;
                try {
                    long id = local_cursor.getLong(local_cursor.getColumnIndex("_id"));
                    int id_index = ids_list.indexOf(id);
                    // With a null convertView the adapter builds a fresh row for that position,
                    // and its EditText is read for the amount the adapter placed there.
                    layout = (LinearLayout)sca.getView(positions_list.get(id_index), null, list_view);
                    edit_text = layout.findViewById(R.id.main_list_item_amount_edit);
                    if ((ids_list.contains(id)) && (edit_text.getText().length() == 0)) { //Highlight if it has no value
                        int pos = positions_list.get(id_index);
                        // Only rows on screen have a child view. The child index is the position
                        // minus the first visible position; for example, position 12 with the
                        // first visible at 10 gives child 2.
                        if ((pos >= list_view.getFirstVisiblePosition()) && (pos <= list_view.getLastVisiblePosition())) {
                            list_view.getChildAt(pos - list_view.getFirstVisiblePosition()).findViewById(R.id.main_list_item_amount_edit).setBackgroundColor(Color.parseColor(getResources().getString(R.string.date_time_highlight_color)));
                        }
                    }
                    // Empty or non-numeric text throws here, which sets the error flag and leaves
                    // amount at 0.
                    amount = Float.valueOf(edit_text.getText().toString());
                }
                catch (NumberFormatException e) {
                    is_error = true;
                }

                float original_amount = Float.valueOf(local_cursor.getString(local_cursor.getColumnIndex("ITEM_AMOUNT")));
                // The unit price is the stored price divided by the stored amount. For example,
                // price 3.00 for amount 2 gives 1.5 per unit, so an entered 4 adds 6.00 to the
                // total.
                float price = (Float.valueOf(local_cursor.getString(local_cursor.getColumnIndex("ITEM_PRICE"))) / original_amount);
                // The line price shown next rounds with ceil(x*100 - 0.4)/100. For example, 1.234
                // gives 123.0, shown as 1.23, while 1.235 gives 123.1, rounded up to 124 and shown
                // as 1.24.
                total_price += (amount * price);

                ((TextView) list_entry_view.findViewById(R.id.item_amount_view)).setText(NumberFormat.getInstance().format(amount));
                ((TextView) list_entry_view.findViewById(R.id.item_price_view)).setText(String.format(Locale.getDefault(), "%.2f", (Math.ceil(amount * price * 100F - 0.4) / 100.0)));
                data_layout.addView(list_entry_view);
            } while (local_cursor.moveToNext());

            local_cursor.close();

            // Every row is still walked before this check, so all visible empty fields get
            // highlighted in one pass; on error only a toast is shown and no dialog opens.
            if (is_error) {
                Toast.makeText(this, getResources().getString(R.string.data_entry_error), Toast.LENGTH_SHORT).show();
            }
            else {
                list_entry_view = inflater.inflate(R.layout.data_list_item_view, null, false);
                ((TextView) list_entry_view.findViewById(R.id.item_name_view)).setText(getResources().getText(R.string.total_price));
                ((TextView) list_entry_view.findViewById(R.id.item_price_view)).setText(String.format(Locale.getDefault(), "%.2f", total_price));
                // The total row formats the unrounded running sum to two decimals, so it can
                // differ by a cent from the sum of the rounded line prices.
                data_layout.addView(list_entry_view);

                scroll_view.addView(data_layout);
                dialog_layout.addView(scroll_view);

                // The dialog only hosts the layout built above; the header, the scrolling rows and
                // the total are passed in through setView.
                TotalPriceDialog newFragment = new TotalPriceDialog();
                newFragment.setView(dialog_layout);
                newFragment.show(getSupportFragmentManager(), "total_price_dialog");
            }
        }
    }
}
