/*
 * Item editor screen with three fields for name, amount and price, and a button that either adds a
 * row or updates the row being edited. Below them is a list of all items with an edit and delete
 * context menu. The button's label selects the mode, and id holds the _id of the row being edited,
 * or -1 when none is. Invalid fields are painted with the highlight colour, which a touch or an
 * edit clears again. The label, id and any highlight colours are saved across recreation.
 */
package com.rentemex.totalpricecalculator;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class DataActivity extends AppCompatActivity{
    private SimpleCursorAdapter sca             = null;
    private long id                             = -1;
    /**
     * Parsed from a colour string resource in onCreate and used for every error highlight.
     */
    int highlight_color;
    private Drawable background_drawable_item_name = null;
    private Drawable background_drawable_item_amount = null;
    private Drawable background_drawable_item_price = null;
    /**
     * Bundle keys for the state saved in onSaveInstanceState.
     */
    private String BUTTON_TEXT_KEY  = "button_text_key";
    private String ID_KEY = "id_key";
    private String BACKGROUND_ITEM_NAME_COLOR_KEY = "background_item_name_color_key";
    private String BACKGROUND_ITEM_AMOUNT_COLOR_KEY = "background_item_amount_color_key";
    private String BACKGROUND_ITEM_PRICE_COLOR_KEY = "background_item_price_color_key";

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loads a banner ad into the ad view.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("A80C9CB86EE66FE9DC307B777A9C8884").build();
        mAdView.loadAd(adRequest);

        // Captured before saved colours are re-applied below, so these hold the plain backgrounds
        // rather than a highlight.
        background_drawable_item_name = findViewById(R.id.item_name).getBackground();
        background_drawable_item_amount = findViewById(R.id.item_amount).getBackground();
        background_drawable_item_price = findViewById(R.id.item_price).getBackground();

        // Restoring the label also restores add or set mode, since the mode is read from the
        // label.
        if(savedInstanceState != null) {
            ((Button) findViewById(R.id.button_add_set)).setText(savedInstanceState.getString(BUTTON_TEXT_KEY));
            id = savedInstanceState.getLong(ID_KEY);
            // Each colour key exists only if that field was highlighted when state was saved.
            if(savedInstanceState.containsKey(BACKGROUND_ITEM_NAME_COLOR_KEY)){
                findViewById(R.id.item_name).setBackgroundColor(savedInstanceState.getInt(BACKGROUND_ITEM_NAME_COLOR_KEY));
            }
            if(savedInstanceState.containsKey(BACKGROUND_ITEM_AMOUNT_COLOR_KEY)){
                findViewById(R.id.item_amount).setBackgroundColor(savedInstanceState.getInt(BACKGROUND_ITEM_AMOUNT_COLOR_KEY));
            }
            if(savedInstanceState.containsKey(BACKGROUND_ITEM_PRICE_COLOR_KEY)){
                findViewById(R.id.item_price).setBackgroundColor(savedInstanceState.getInt(BACKGROUND_ITEM_PRICE_COLOR_KEY));
            }
        }
        highlight_color = Color.parseColor(getResources().getString(R.string.date_time_highlight_color));


        // Touching a field clears its highlight. Returning false keeps normal focus and cursor
        // handling.
        findViewById(R.id.item_name).setOnTouchListener(new View.OnTouchListener() {
                  public boolean onTouch(View v, MotionEvent event) {
                      v.setBackground(background_drawable_item_name);
                      return false;
                  }
              });

        findViewById(R.id.item_amount).setOnTouchListener(new View.OnTouchListener() {
                  public boolean onTouch(View v, MotionEvent event) {
                      v.setBackground(background_drawable_item_amount);
                      return false;
                  }
              });

        findViewById(R.id.item_price).setOnTouchListener(new View.OnTouchListener() {
                  public boolean onTouch(View v, MotionEvent event) {
                      v.setBackground(background_drawable_item_price);
                      return false;
                  }
              });

        updateListView();
    }

    /**
     * Watchers are attached here, after the framework has restored field text, so restored text
     * does not fire them and wipe the restored highlight colours.
     */
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);

        ((EditText)findViewById(R.id.item_name)).addTextChangedListener(new CustomTextWatcher(findViewById(R.id.item_name),background_drawable_item_name,null));
        ((EditText)findViewById(R.id.item_amount)).addTextChangedListener(new CustomTextWatcher(findViewById(R.id.item_amount),background_drawable_item_amount,null));
        ((EditText)findViewById(R.id.item_price)).addTextChangedListener(new CustomTextWatcher(findViewById(R.id.item_price),background_drawable_item_price,null));
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The saved label carries the add or set mode.
        savedInstanceState.putString(BUTTON_TEXT_KEY,((Button)findViewById(R.id.button_add_set)).getText().toString());
        savedInstanceState.putLong(ID_KEY,id);
        // Only a ColorDrawable background, that is a highlight, is saved. The plain background is
        // not.
        if(findViewById(R.id.item_name).getBackground() instanceof ColorDrawable) {
            savedInstanceState.putInt(BACKGROUND_ITEM_NAME_COLOR_KEY, ((ColorDrawable) findViewById(R.id.item_name).getBackground()).getColor());
        }
        if(findViewById(R.id.item_amount).getBackground() instanceof ColorDrawable) {
            savedInstanceState.putInt(BACKGROUND_ITEM_AMOUNT_COLOR_KEY, ((ColorDrawable) findViewById(R.id.item_amount).getBackground()).getColor());
        }
        if(findViewById(R.id.item_price).getBackground() instanceof ColorDrawable) {
            savedInstanceState.putInt(BACKGROUND_ITEM_PRICE_COLOR_KEY, ((ColorDrawable) findViewById(R.id.item_price).getBackground()).getColor());
        }
    }

    /**
     * Checks all three fields independently, so every bad field is highlighted at once rather than
     * only the first.
     */
    public void buttonOnClick(View view){
        String item_name    = ((EditText)findViewById(R.id.item_name)).getText().toString();
        String item_amount  = "";
        String item_price   = "";
        boolean error       = false;

        if(item_name.length() == 0){
            findViewById(R.id.item_name).setBackgroundColor(highlight_color);
            error = true;
        }

        try {
            item_amount  = ((EditText)findViewById(R.id.item_amount)).getText().toString();
            // Parsed only to validate. An empty field or text like "abc" throws and marks the
            // field, and the string itself is what gets stored.
            Float.parseFloat(item_amount);
        }catch(NumberFormatException e){
            findViewById(R.id.item_amount).setBackgroundColor(highlight_color);
            error = true;
        }

        try {
            item_price= ((EditText)findViewById(R.id.item_price)).getText().toString();
            Float.parseFloat(item_price);
        }catch(NumberFormatException e){
            findViewById(R.id.item_price).setBackgroundColor(highlight_color);
            error = true;
        }

        // Set mode is detected purely by comparing the button label with the set string.
        boolean modify = ((Button) view).getText().equals(getResources().getString(R.string.button_set));
        if(error == true) {
            Toast.makeText(this, getResources().getString(R.string.data_entry_error), Toast.LENGTH_SHORT).show();
        }else {
            // Duplicate names are rejected only when adding. An update is not checked against
            // other rows.
            if(modify == false) {
                Cursor c = Database.execQuery(this, "SELECT * FROM items WHERE ITEM_NAME = " + DatabaseUtils.sqlEscapeString(item_name));
                if (c.getCount() > 0) {
                    c.close();
                    findViewById(R.id.item_name).setBackgroundColor(highlight_color);
                    Toast.makeText(this, getResources().getString(R.string.item_name_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                c.close();
            }
            // After an update, the edited id is dropped and the button returns to add mode.
            if(modify == true) {
                Database.modifyItemsTableEntry(this, id, item_name, item_amount, item_price);
                id = -1;
                ((Button) findViewById(R.id.button_add_set)).setText(R.string.button_add);
            }else{
                Database.addItemsTableEntry(this, item_name, item_amount, item_price);
            }
            ((EditText) findViewById(R.id.item_name)).setText("");
            ((EditText) findViewById(R.id.item_amount)).setText("");
            ((EditText) findViewById(R.id.item_price)).setText("");
            // Fields are cleared and the list is rebuilt so the new or changed row appears.
            updateListView();
        }
    }

    /**
     * Inflates the edit and delete menu for the items list, which updateListView registers.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    public boolean onContextItemSelected(MenuItem item){
        boolean return_value = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // A cursor adapter's item id is the row's _id column.
        long row_id = sca.getItemId(info.position);

        switch (item.getItemId()) {
            case R.id.delete_context_menu_item:
                // Deletion happens only when the user confirms in the dialog, and the dialog then
                // refreshes the list itself, so the refresh here runs before any delete.
                DeleteDialog newFragment = new DeleteDialog();
                newFragment.setItemId(row_id);
                newFragment.show(getSupportFragmentManager(), "delete_item_dialog");
                updateListView();
                return_value = true;
                break;
            case R.id.edit_context_menu_item:
                String item_name = ((TextView)info.targetView.findViewById(R.id.item_name_view)).getText().toString();
                // Only edit sets the id, which picks the row that the Set button updates.
                id = row_id;
                ((Button)findViewById(R.id.button_add_set)).setText(R.string.button_set);
                // The row is looked up by name and its first match fills the fields.
                Cursor c = Database.execQuery(this,"SELECT * FROM items WHERE ITEM_NAME="+DatabaseUtils.sqlEscapeString(item_name));

                // The query is by an existing list name, so a first row is expected.
                c.moveToFirst();
                ((EditText)findViewById(R.id.item_name)).setText(item_name);
                ((EditText)findViewById(R.id.item_amount)).setText(c.getString(c.getColumnIndex("ITEM_AMOUNT")));
                ((EditText)findViewById(R.id.item_price)).setText(c.getString(c.getColumnIndex("ITEM_PRICE")));
                c.close();
                return_value = true;
                break;
        }

        // Menu items not handled above go to the default handler.
        if(return_value == false){
            return_value = super.onContextItemSelected(item);
        }
        return return_value;
    }

    public void updateListView() {
        // Items are listed by name in ascending order.
        Cursor c = Database.execQuery(this,"SELECT * FROM items ORDER BY ITEM_NAME ASC");
        String[] from = new String[] {"ITEM_NAME","ITEM_AMOUNT","ITEM_PRICE"};

        // is_data true selects the item-row layout. Each call replaces the adapter and closes the
        // cursor it replaces.
        if(sca != null){
            sca.getCursor().close();
        }
        sca = new CustomAdapter(this,R.layout.data_list_item_view,c,from,new int [] {R.id.item_name_view,R.id.item_amount_view,R.id.item_price_view},CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER,true);

        ListView view = findViewById(R.id.items_list);
        view.setAdapter(sca);
        // Registered on every rebuild. Registering the same view again just keeps it hooked to the
        // context menu.
        registerForContextMenu(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter always exists by now because onCreate builds it, so its open cursor is
        // closed here.
        sca.getCursor().close();
    }
}
