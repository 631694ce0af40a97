package com.belneza.RADialer.contact;

import com.belneza.RADialer.search.service.ContactSearchManager.PhoneEntry;
import com.belneza.RADialer.ui.PeUIBuddy;

import java.util.List;

/**
 * One entry of the contact cache kept by ContactManager, keyed by display name. contactId is null
 * for a buddy that has no local contact; an item without a buddy holds an empty PeUIBuddy, as
 * ContactManager.updateNoBuddy sets, never null.
 */
public class ContactItem {
	private Long contactId;
	private String displayName;
	private long photoId;
	private String photoURI;
	private List<PhoneEntry> phoneEntries;
	private PeUIBuddy peUIBuddy = new PeUIBuddy();
	private boolean hasBuddy;
	private boolean newIM;
	private boolean voiceMail;

	public Long getContactId() {
		return contactId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public String getPhotoURI() {
		return photoURI;
	}

	public void setPhotoURI(String photoURI) {
		this.photoURI = photoURI;
	}

	public List<PhoneEntry> getPhoneEntries() {
		return phoneEntries;
	}

	public void setPhoneEntries(List<PhoneEntry> phoneEntries) {
		this.phoneEntries = phoneEntries;
	}

	public PeUIBuddy getPeUIBuddy() {
		return peUIBuddy;
	}

	public void setPeUIBuddy(PeUIBuddy peUIBuddy) {
		this.peUIBuddy = peUIBuddy;
	}

	public boolean isHasBuddy() {
		return hasBuddy;
	}

	public void setHasBuddy(boolean hasBuddy) {
		this.hasBuddy = hasBuddy;
	}

	public boolean isNewIM() {
		return newIM;
	}

	public void setIsNewIM(boolean newIM) {
		this.newIM = newIM;
	}

	public boolean isVoiceMail() {
		return voiceMail;
	}

	public void setVoiceMail(boolean voiceMail) {
		this.voiceMail = voiceMail;
	}
}
