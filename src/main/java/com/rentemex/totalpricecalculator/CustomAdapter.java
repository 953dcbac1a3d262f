/*
 * Adapts a cursor over the items table to list rows in one of two modes picked by is_data:
 * read-only rows showing name, amount and price, or selectable rows with a checkbox and an amount
 * field. Checked ids and typed amounts live in two static collections keyed by _id. Every instance
 * shares them, and the static accessors let other code save, restore, clear or prune them. Views
 * are recycled, so listeners are attached once at inflation and read the item id from the checkbox
 * tag when they fire, following whichever item the view shows.
 */
package com.rentemex.totalpricecalculator;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class CustomAdapter extends SimpleCursorAdapter implements View.OnClickListener{
    /**
     * Ids of checked items, static so the selection outlives any one adapter. Removal goes by
     * value: a long argument boxes to Long for remove(Object), because it can't narrow to the int
     * index overload.
     */
    private static List<Long> selected_ids               = new ArrayList<Long>();
    /**
     * Amount text typed per item, keyed by _id. Row watchers write into it and getView reads it
     * back to refill recycled fields.
     */
    private static LongSparseArray<String> values_sparse_array  = new LongSparseArray<>();

    private Context context        = null;
    /**
     * Plain background of the amount field, reused to undo the highlight colour.
     */
    private Drawable background_drawable = null;
    private boolean is_data     = false;

    CustomAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,boolean is_data) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.is_data = is_data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EditText    edit_text     = null;
        CheckBox    check_box     = null;
        String      str           = "";
        Cursor      c             = getCursor();

        // Moves to the first row, then steps forward by position, so position 3 lands on the
        // fourth row.
        c.moveToFirst();
        c.move(position);

        if(is_data){
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.data_list_item_view, parent,false);
            }
            TextView items_text_view = convertView.findViewById(R.id.item_name_view);
            items_text_view.setText(c.getString(c.getColumnIndex("ITEM_NAME")));

            str = c.getString(c.getColumnIndex("ITEM_AMOUNT"));
            float amount = Float.parseFloat(str);
            TextView amount_text_view = convertView.findViewById(R.id.item_amount_view);
            // Amount uses the locale's number format, while price always shows two decimals: a
            // stored 1.0 shows as 1.00.
            amount_text_view.setText(NumberFormat.getInstance().format(amount));

            str = c.getString(c.getColumnIndex("ITEM_PRICE"));
            float price = Float.parseFloat(str);
            TextView price_text_view = convertView.findViewById(R.id.item_price_view);
            price_text_view.setText(String.format(Locale.getDefault(),"%.2f",price));
        }else {
            boolean is_inflated = false;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.main_list_item_view, parent,false);
                is_inflated = true;
            }

            edit_text  = convertView.findViewById(R.id.main_list_item_amount_edit);
            check_box  = convertView.findViewById(R.id.main_list_item_checkbox);

            // Captured once, from a field that has not been highlighted yet, so it stays the plain
            // background.
            if(background_drawable == null) {
                background_drawable = edit_text.getBackground();
            }

            // Reset first because a recycled view may still carry the previous item's highlight.
            edit_text.setBackground(background_drawable);
            check_box.setOnClickListener(this);

            long item_id = c.getLong(c.getColumnIndex("_id"));
            check_box.setChecked(selected_ids.contains(item_id));
            // The tag hands the item id to onClick, the focus listener and the text watcher, which
            // all read it when they fire.
            check_box.setTag(item_id);

            TextView items_text_view = convertView.findViewById(R.id.main_list_item_name_view);
            items_text_view.setText(c.getString(c.getColumnIndex("ITEM_NAME")));
            // Refills text typed earlier for this item. An item with no entry gets null, which the
            // field shows as empty.
            edit_text.setText(values_sparse_array.get(item_id));

            if(selected_ids.contains(item_id) && edit_text.getText().length() == 0){
                edit_text.setBackgroundColor(Color.parseColor(context.getResources().getString(R.string.date_time_highlight_color)));
            }

            // Listeners go only on freshly inflated views, so a recycled view does not pile up
            // duplicate watchers.
            if(is_inflated){
                edit_text.addTextChangedListener(new CustomTextWatcher(convertView,background_drawable,values_sparse_array));
                edit_text.setOnTouchListener(new View.OnTouchListener() {
                    // Touch clears the highlight. Returning false lets the field still take focus
                    // and place the cursor.
                    public boolean onTouch(View v, MotionEvent event) {
                        v.setBackground(background_drawable);
                        return false;
                    }
                });
                edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                    public void onFocusChange(View v, boolean hasFocus){
                        // On leaving the field, the highlight comes back if the item is checked
                        // and still has no amount.
                        if(hasFocus == false){
                            long item_id = (Long) ((LinearLayout)v.getParent()).findViewById(R.id.main_list_item_checkbox).getTag();
                            if(selected_ids.contains(item_id) && ((EditText)v).getText().length() == 0){
                                v.setBackgroundColor(Color.parseColor(context.getResources().getString(R.string.date_time_highlight_color)));
                            }
                        }
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Updates the shared selection and flips the highlight of an empty amount field. A field that
     * has text keeps its background either way.
     */
    public void onClick(View view){
        if(view.getId() == R.id.main_list_item_checkbox){
            CheckBox checkBox    = (CheckBox)view;
            boolean checked      = checkBox.isChecked();
            long id              = (long)checkBox.getTag();
            EditText edit_text   = ((LinearLayout) view.getParent()).findViewById(R.id.main_list_item_amount_edit);

            if(checked){
                selected_ids.add(id);

                if(edit_text.getText().length() == 0) {
                    edit_text.setBackgroundColor(Color.parseColor(context.getResources().getString(R.string.date_time_highlight_color)));
                }
            }else{
                selected_ids.remove(id);
                if(edit_text.getText().length() == 0) {
                    edit_text.setBackground(background_drawable);
                }
            }
        }
    }

    /**
     * For each selected id in list order, scans every cursor row and records the positions whose
     * _id matches. The result follows selection order, not row order, and an id with no row adds
     * nothing.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> selected_positions = new ArrayList<Integer>();
        for (int i = 0; i < selected_ids.size(); i++) {
            Cursor c = getCursor();
            c.moveToFirst();

            do {
                int id = c.getInt(c.getColumnIndex("_id"));

                if (id == selected_ids.get(i)) {
                    selected_positions.add(c.getPosition());
                }
            } while (c.moveToNext() == true);
        }
        return selected_positions;
    }

    public static void removeValueFromValuesArray(long item_id){
        values_sparse_array.remove(item_id);
    }

    public static void removeValueFromSelectedIdsList(long item_id){
        selected_ids.remove(item_id);
    }

    public static LongSparseArray<String> getValuesSparseArray(){
        return values_sparse_array;
    }

    /**
     * Replaces the map. Watchers already attached keep writing into the map they were given when
     * their row was inflated.
     */
    public static void setValuesSparseArray(LongSparseArray<String> sparse_array){
        values_sparse_array = sparse_array;
    }

    public static List<Long> getSelectedIdsList(){
        return selected_ids;
    }

    public static void setSelectedIdsList(List<Long> list){
        selected_ids = list;
    }

    /**
     * Empties both collections in place, so any reference held elsewhere sees them empty too.
     */
    public static void clearSelectedIdsAndEnteredValues(){
        selected_ids.clear();
        values_sparse_array.clear();
    }

}
