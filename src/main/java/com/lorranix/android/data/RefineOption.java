/*
 * Holds a refine control's choices as two pipe-separated strings and splits them lazily into
 * parallel lists. The split happens the first time any accessor needs the lists. Every reader goes
 * through split(), so the lists exist before use, and addKeyVal appends to both lists at the same
 * position.
 */
package com.lorranix.android.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One refine control: its search parameter name, label and ordered choices. Each choice has a
 * key (the value sent to the server) and a value (the text shown).
 */
public class RefineOption implements Serializable {
	private String _name;
	private String _type;
	private String _label;
	private String _selected;
	/**
	 * Pipe-separated and parallel to _values: "a|b" with "A|B" gives the choices a shown as A and
	 * b shown as B.
	 */
	private String _keys;
	private String _values;
	/**
	 * Transient, so a deserialized copy starts with null lists and split rebuilds them from _keys
	 * and _values.
	 */
	private transient List<String> keys;
	private transient List<String> values;

	private void split() {
		if (keys == null) {
			// Copied into an ArrayList because Arrays.asList is fixed-size and addKeyVal must be
			// able to add. String.split drops trailing empty parts, so "1|2|" gives two keys; a
			// null or empty string gives none.
			keys = new ArrayList<String>(_keys != null && _keys.length() > 0 ? Arrays.asList(_keys.split("\\|")) : new ArrayList<String>());
			values = new ArrayList<String>(_values != null && _values.length() > 0 ? Arrays.asList(_values.split("\\|")) : new ArrayList<String>());
		}
	}

	public String getName() {
		return _name;
	}

	public String getType() {
		return _type;
	}

	public String getLabel() {
		return _label;
	}

	public void addKeyVal(String key, String value) {
		split();
		keys.add(key);
		values.add(value);
	}

	public List<String> getKeys() {
		split();
		return keys;
	}

	public int getSize() {
		return getKeys().size();
	}

	/**
	 * The key at that position, or null past either end.
	 */
	public String getKey(int index) {
		// getSize runs split first, so keys is set before get is called.
		return index >= 0 && index < getSize() ? keys.get(index) : null;
	}

	public String getValue(int index) {
		split();
		// values is bounded separately because the two strings may hold different counts.
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public String getValue(String key) {
		// An unknown key gives index -1, and so null.
		return getValue(getKeys().indexOf(key));
	}

	/**
	 * The position of a stored key, or -1 when it is not one of the choices.
	 */
	public int getValueIndex(String key) {
		return getKeys().indexOf(key);
	}

	/**
	 * The choice the backend marked as selected, else the first one.
	 */
	public String getSelectedItemKey() {
		// _selected is returned as it is, even when it is not among the keys; with no choices the
		// result is "" rather than null.
		return _selected != null && _selected.length() > 0 ? _selected : (getSize() > 0 ? getKey(0) : "");
	}
}
