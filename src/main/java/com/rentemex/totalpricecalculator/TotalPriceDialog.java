package com.rentemex.totalpricecalculator;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the total price view that MainActivity builds and hands over with setView.
 */
public class TotalPriceDialog extends DialogFragment{
    private View view = null;

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Retained so that the view, set only through setView, survives configuration changes.
        setRetainInstance(true);

        // A retained view still sits in the dialog that was dismissed before recreation.
        if(view.getParent() != null){
            ((ViewGroup) view.getParent()).removeView(view);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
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

    public void setView(View view){
        this.view = view;
    }
}
