/*
 * Holds one entry's id, title, notes, owning group id and its list of fields, and sorts entries by
 * title.
 */
package com.renlenix.wallet.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a group, such as one bank account, with its notes and field values. Ordered by
 * title.
 */
public class Entry implements Serializable, Comparable<Entry> {
	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private String notes;
	private long groupId;
	/**
	 * Starts empty, so a new entry can take fields through getFields().add without a setter call.
	 */
	private List<Field> fields = new ArrayList<Field>();

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(final String notes) {
		this.notes = notes;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(final long groupId) {
		this.groupId = groupId;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(final List<Field> fields) {
		this.fields = fields;
	}

	@Override
	public int compareTo(final Entry another) {
		// Case-sensitive: "Zeta" sorts before "alpha" because 'Z' (90) is below 'a' (97); both
		// titles must be set.
		return title.compareTo(another.title);
	}
}
