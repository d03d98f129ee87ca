package com.renlenix.wallet.pojo;

import java.io.Serializable;

/**
 * A value of an entry. It belongs to a group field when groupFieldId is positive; otherwise it is
 * a custom field of that entry alone. Ordered by title.
 */
public class Field implements Serializable, Comparable<Field> {
	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private String value;
	private boolean hidden;
	private long groupId;
	private long entryId;
	private long groupFieldId;

	/**
	 * Screen state only: whether a hidden value is shown in clear text.
	 */
	private boolean displayingPassword;

	public Field() {
	}

	public Field(final String title, final boolean hidden, final long groupId, final String value) {
		this.title = title;
		this.hidden = hidden;
		this.groupId = groupId;
		this.value = value;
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

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(final long groupId) {
		this.groupId = groupId;
	}

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(final long entryId) {
		this.entryId = entryId;
	}

	public long getGroupFieldId() {
		return groupFieldId;
	}

	public void setGroupFieldId(final long groupFieldId) {
		this.groupFieldId = groupFieldId;
	}

	public boolean isDisplayingPassword() {
		return displayingPassword;
	}

	public void setDisplayingPassword(final boolean displayingPassword) {
		this.displayingPassword = displayingPassword;
	}

	@Override
	public int compareTo(final Field another) {
		return title.compareTo(another.title);
	}
}
