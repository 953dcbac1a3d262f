/*
 * Confirms deleting one item and, on yes, removes every trace of it. It clears the item's own
 * preference entry and its id in the stored selected set, then its entries in the adapter's static
 * collections, then its database row, and finally refreshes the hosting DataActivity list.
 * setItemId must be called before showing, because the default -1 makes yes do nothing.
 */
package com.rentemex.totalpricecalculator;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DeleteDialog extends DialogFragment{
    private long item_id        = -1;
    ArrayList<Integer> ids      = null;

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // A retained instance keeps item_id across configuration changes, when the dialog is
        // re-shown.
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.delete_item_dialog_message).setPositiveButton(R.string.positive_answer_button_text, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                if(item_id != -1) {
                    SharedPreferences sharedPref = getActivity().getSharedPreferences(MainActivity.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.remove(String.valueOf(item_id));
                    // Copied because the set returned by getStringSet must not be modified in
                    // place.
                    Set<String> set = new HashSet<String>(sharedPref.getStringSet(MainActivity.SELECTED_IDS_KEY, new HashSet<String>()));
                    set.remove(String.valueOf(item_id));
                    editor.putStringSet(MainActivity.SELECTED_IDS_KEY, set);

                    editor.apply();

                    CustomAdapter.removeValueFromValuesArray(item_id);
                    CustomAdapter.removeValueFromSelectedIdsList(item_id);

                    // The cast below requires the dialog to be hosted by DataActivity.
                    Database.deleteItemsTableEntry(getContext(), item_id);
                    ((DataActivity) getActivity()).updateListView();
                }
            }
        }).setNegativeButton(R.string.negative_answer_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keeps the retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Sets which row's _id the confirm button deletes.
     */
    public void setItemId(long id){
        item_id = id;
    }
}
