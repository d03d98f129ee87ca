package com.renlenix.wallet.pojo;

import java.io.Serializable;

/**
 * A field that every entry of its group has, such as "PIN" for bank accounts. Hidden fields are
 * masked when an entry is viewed.
 */
public class GroupField implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private boolean hidden;
	private long groupId;

	public GroupField() {
	}

	public GroupField(final String title, final boolean hidden, final long groupId) {
		this.title = title;
		this.hidden = hidden;
		this.groupId = groupId;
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
}
