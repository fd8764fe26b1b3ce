/*
 * Holds display data for one stop of a route: a title, a detail, two notes, address text, a
 * contact name, an attached Address2, a sequence number and an enabled flag, all set through
 * setters. getAddressText is the only getter with logic: it shows a localized unknown label in
 * place of a missing address.
 */
package ir.melnovio.model;

import android.content.Context;

import ir.speedapp.driver.R;

public class Stop {

    private String title;
    private String detail;
    private String note;
    private String secondaryNote;
    private String addressText;
    private String contactName;
    private Address2 extraInfo;
    private int sequence;
    /**
     * Starts true, so a stop stays enabled unless setEnabled(false) is called.
     */
    private boolean enabled = true;

    public String getTitle() {
        return title;
    }

    /**
     * Null, whitespace-only text and the literal text "null" all count as missing, so "  " returns
     * the unknown string. Any other text is returned untrimmed.
     */
    public String getAddressText(Context context) {
        if (addressText == null || addressText.trim().isEmpty() || addressText.equals("null")) {
            return context.getString(R.string.unknown);
        }
        return addressText;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setExtraInfo(Address2 address) {
        this.extraInfo = address;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSecondaryNote() {
        return secondaryNote;
    }

    public void setAddressText(String address) {
        this.addressText = address;
    }

    public void setContactName(String name) {
        this.contactName = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Address2 getExtraInfo() {
        return extraInfo;
    }

    public void setSecondaryNote(String secondaryNote) {
        this.secondaryNote = secondaryNote;
    }
}
