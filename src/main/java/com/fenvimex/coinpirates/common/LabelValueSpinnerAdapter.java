/*
 * Supplies Android Spinner rows from a list of label/value beans and shows only each bean's label,
 * both in the closed spinner and in the dropdown, while values are used for lookup. The
 * constructor passes the same list to ArrayAdapter and also keeps it, so both views and
 * getPositionByValue read the list the adapter holds.
 */
package com.fenvimex.coinpirates.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LabelValueSpinnerAdapter extends ArrayAdapter<LabelValueBean> {
	
	private ArrayList<LabelValueBean> items		= null;
	private LayoutInflater 			inflater	= null;
	
	public LabelValueSpinnerAdapter(Context context, int textViewResourceId, ArrayList<LabelValueBean> items) {
		super(context, textViewResourceId, items);
		
		this.items	= items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// get item view in spinner
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A fresh row is inflated only when no recycled view is offered; a reused row keeps
			// its layout and only gets new text below.
			view = inflater.inflate(android.R.layout.simple_spinner_item, null);
		}

		LabelValueBean item = items.get(position);
		
		TextView text = (TextView)view.findViewById(android.R.id.text1);
		text.setText(item.getLabel());
		
		return view;
	}
	
	// get dropdown view
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
		}
		
		LabelValueBean item = items.get(position);
		
		TextView text = (TextView)view.findViewById(android.R.id.text1);
		text.setText(item.getLabel());
		
		return view;
	}
	
	/**
	 * 
	 * @param label - label
	 * @param value - value
	 */
	public void add(String label, String value) {
		// Adding through ArrayAdapter.add lets the adapter notify the spinner of the change.
		super.add(new LabelValueBean(label, value));
	}

	public int getPositionByValue(String value) {
		for (int i=0; i<items.size(); i++) {
			// A null value matches only an entry whose value is also null; otherwise equals is
			// used, and the first match wins, so values ["a","b"] with "b" give 1, and no match
			// gives -1.
			if ((value == null ? value == items.get(i).getValue() : value.equals(items.get(i).getValue()))) {
				return i;
			}
		}
		return -1;
	}
}
