package com.renlenix.wallet.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of entries that share the same group fields. The natural order puts the groups with the
 * most entries first, then orders by title.
 */
public class Group implements Serializable, Comparable<Group> {
	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private String icon;
	private int entryCount;
	private List<GroupField> groupFields = new ArrayList<GroupField>();
	private List<Entry> entries = new ArrayList<Entry>();

	public Group() {
	}

	public Group(final String title, final String icon) {
		this.title = title;
		this.icon = icon;
	}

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

	/**
	 * @return the drawable name of the icon, such as "icon05"
	 */
	public String getIcon() {
		return icon;
	}

	public void setIcon(final String icon) {
		this.icon = icon;
	}

	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(final int entryCount) {
		this.entryCount = entryCount;
	}

	public List<GroupField> getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(final List<GroupField> groupFields) {
		this.groupFields = groupFields;
	}

	/**
	 * Only filled by imports; the database keeps entries apart from their group.
	 */
	public List<Entry> getEntries() {
		return entries;
	}

	public void setEntries(final List<Entry> entries) {
		this.entries = entries;
	}

	@Override
	public int compareTo(final Group another) {
		if (entryCount != another.entryCount) {
			return entryCount > another.entryCount ? -1 : 1;
		}
		return title.compareTo(another.title);
	}
}
