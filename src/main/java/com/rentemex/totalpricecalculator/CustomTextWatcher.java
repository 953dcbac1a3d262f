/*
 * Text watcher with two uses. With no map, it restores a field's background on every edit, which
 * clears an error highlight. With a map, it records amount text per item for a list row.
 */
package com.rentemex.totalpricecalculator;

import android.graphics.drawable.Drawable;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class CustomTextWatcher implements TextWatcher{
	private View view                           = null;
	private Drawable drawable                   = null;
	private LongSparseArray<String>sparse_array = null;
	
	CustomTextWatcher(View view, Drawable drawable, LongSparseArray<String> sparse_array){
		this.view         = view;
		this.drawable     = drawable;
		this.sparse_array = sparse_array;
	}

	public void beforeTextChanged(CharSequence s, int start, int count,int after){

	}

	/**
	 * In row mode, only edits made while the amount field has focus are stored under the checkbox
	 * tag's id, so text set by code on an unfocused field is not recorded.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count){
		if(sparse_array == null){
			view.setBackground(drawable);
		}else if(sparse_array != null && view.findViewById(R.id.main_list_item_amount_edit).isFocused() == true){
			sparse_array.put((Long)view.findViewById(R.id.main_list_item_checkbox).getTag(),s.toString());
			view.findViewById(R.id.main_list_item_amount_edit).setBackground(drawable);
		}
	}
	
	public void afterTextChanged(Editable s){

	}
}
