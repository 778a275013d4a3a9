/*
 * Adapts key/value pairs to list or spinner rows, showing each pair's value while its key stays
 * available by position. Pairs are added through setKeyValue from two parallel arrays or a
 * two-column array, or through setEntries and setEntryValues, which add the pairs only once both
 * arrays are set. Rows are built by the base ArrayAdapter and their text is then replaced with the
 * value.
 */
package de.elbevia.picapport.mobile.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class KeyValueArrayAdapter extends ArrayAdapter<KeyValueArrayAdapter.KeyValue> {
	/**
	 * Display texts; used as pair values.
	 */
	private String[] entries;
	/**
	 * Used as pair keys.
	 */
	private String[] entryValues;
	/** The text view inside each row, or 0 when the row itself is the text view. */
	private int textViewResourceId;

	public KeyValueArrayAdapter(Context context, int resource,
			int textViewResourceId, KeyValue[] objects) {
		super(context, resource, textViewResourceId, objects);
		this.textViewResourceId = textViewResourceId;
	}

	public KeyValueArrayAdapter(Context context, int resource,
			int textViewResourceId, List<KeyValue> objects) {
		super(context, resource, textViewResourceId, objects);
		this.textViewResourceId = textViewResourceId;
	}

	public KeyValueArrayAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
		this.textViewResourceId = textViewResourceId;
	}

	/**
	 * Leaves textViewResourceId at 0, so the row layout itself must be a TextView.
	 */
	public KeyValueArrayAdapter(Context context, int resource, KeyValue[] objects) {
		super(context, resource, objects);
	}

	public KeyValueArrayAdapter(Context context, int resource, List<KeyValue> objects) {
		super(context, resource, objects);
	}

	public KeyValueArrayAdapter(Context context, int resource) {
		super(context, resource);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or reuses the row and writes the item's toString(); that text is
		// then overwritten with the pair's value.
		View row = super.getView(position, convertView, parent);
		TextView v = (TextView) (textViewResourceId == 0 ? row : row.findViewById(textViewResourceId));
		if (getItem(position) != null) v.setText(getItem(position).value);
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row = super.getDropDownView(position, convertView, parent);
		TextView v = (TextView) (textViewResourceId == 0 ? row : row.findViewById(textViewResourceId));
		// The same replacement for the dropdown row.
		v.setText(getItem(position).value);
		return row;
	}

	public void setKeyValue(String[] key, String[] value) {
		// Mismatched lengths throw before any pair is added, so the adapter is left unchanged.
		if (key.length != value.length) {
			throw new RuntimeException("The length of keys and values is not in agreement.");
		}
		// For example, keys {"a","b"} and values {"A","B"} add two rows showing "A" and "B", and
		// getKey(1) returns "b".
		for (int i = 0, length = key.length; i < length; i++) {
			add(new KeyValue(key[i], value[i]));
		}
	}

	public void setKeyValue(String[][] key_value) {
		for(String[] tag : key_value) {
			// Index 0 of each inner array is the key and index 1 the value; any further columns
			// are ignored.
			add(new KeyValue(tag[0], tag[1]));
		}
	}

	public void setEntries(String[] entries){
		this.entries = entries;
		// Entry values become keys and entries become the displayed values.
		if (entryValues != null)
			setKeyValue(entryValues, entries);
	}

	public void setEntryValues(String[] entryValues){
		this.entryValues = entryValues;
		if (entries != null)
			setKeyValue(entryValues, entries);
	}

	public String getValue(int position) {
		return getItem(position).value;
	}

	public String getKey(int position) {
		return getItem(position).key;
	}

	/**
	 * The entry is the displayed value and the entry value is the key, matching setEntries and
	 * setEntryValues.
	 */
	public String getEntry(int position) {
		return getValue(position);
	}

	public String getEntryValue(int position) {
		return getKey(position);
	}

	/**
	 * An inner, non-static class, so code outside the adapter creates pairs with adapter.new
	 * KeyValue(key, value).
	 */
	public class KeyValue {
		public String key;
		public String value;

		public KeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}
}
