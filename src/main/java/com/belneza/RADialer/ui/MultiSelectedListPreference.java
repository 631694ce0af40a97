package com.belneza.RADialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * List preference that lets several entries be checked at once. The entry values are bit masks
 * (the log groups); the stored value is the checked values each followed by ';', for example
 * "1;4;".
 *
 * With more than one entry, entry 0 is the "All" entry, whose value is the OR of the others.
 * Checking it checks everything, and when everything is checked only the All value is stored, on
 * its own and without ';'.
 */
public class MultiSelectedListPreference extends ListPreference {

    private static final String SEPARATOR = ";";

    /** Checked state of each entry, as shown in the dialog. */
    private boolean[] mChecked = new boolean[0];

    public MultiSelectedListPreference(Context context) {
        super(context);
    }

    public MultiSelectedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the OR of all entry values, which is the value of the All entry; 0 without entries.
     */
    public int getAllEntryValue() {
        CharSequence[] entryValues = getEntryValues();
        int result = 0;
        if (entryValues != null) {
            for (CharSequence value : entryValues) {
                result |= Integer.parseInt(value.toString());
            }
        }
        return result;
    }

    /**
     * Splits a stored value into its entry values.
     * @return the values, or null when value is null or holds none.
     */
    public String[] parseStoredValue(String value) {
        if (value == null) {
            return null;
        }
        ArrayList<String> values = new ArrayList<String>();
        for (String part : value.split(SEPARATOR)) {
            if (part.trim().length() > 0) {
                values.add(part.trim());
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    private boolean hasAllEntry() {
        CharSequence[] entryValues = getEntryValues();
        return entryValues != null && entryValues.length > 1;
    }

    /**
     * Sets the checked entries from the stored value, dropping any unsaved change from the dialog.
     * Call after the entries and the value are set.
     */
    public void restoreSelectedEntries() {
        CharSequence[] entryValues = getEntryValues();
        int count = (entryValues != null) ? entryValues.length : 0;
        mChecked = new boolean[count];
        String[] stored = parseStoredValue(getValue());
        if (stored == null) {
            return;
        }
        for (String value : stored) {
            for (int i = 0; i < count; i++) {
                if (value.equals(entryValues[i].toString())) {
                    mChecked[i] = true;
                }
            }
        }
        if (hasAllEntry()) {
            if (mChecked[0]) {
                setAllChecked(true);
            } else {
                mChecked[0] = othersAllChecked();
            }
        }
    }

    /**
     * Shows the names of the checked entries as the summary, "All" alone when the All value is
     * stored.
     */
    public void updateSummary() {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        String[] stored = parseStoredValue(getValue());
        StringBuilder summary = new StringBuilder();
        if (entries != null && entryValues != null && stored != null) {
            boolean all = hasAllEntry() && contains(stored, entryValues[0].toString());
            int first = hasAllEntry() ? 1 : 0;
            if (all) {
                summary.append(entries[0]);
            } else {
                for (int i = first; i < entryValues.length && i < entries.length; i++) {
                    if (contains(stored, entryValues[i].toString())) {
                        if (summary.length() > 0) {
                            summary.append(", ");
                        }
                        summary.append(entries[i]);
                    }
                }
            }
        }
        setSummary(summary.toString());
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private void setAllChecked(boolean checked) {
        for (int i = 0; i < mChecked.length; i++) {
            mChecked[i] = checked;
        }
    }

    /** True when every entry after the All entry is checked. */
    private boolean othersAllChecked() {
        for (int i = 1; i < mChecked.length; i++) {
            if (!mChecked[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "MultiSelectedListPreference requires an entries array and an entryValues array which are both the same length");
        }
        if (mChecked.length != entryValues.length) {
            restoreSelectedEntries();
        }
        builder.setMultiChoiceItems(entries, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mChecked[which] = isChecked;
                if (!hasAllEntry()) {
                    return;
                }
                // The All entry checks or clears everything; any other entry keeps All in step.
                if (which == 0) {
                    setAllChecked(isChecked);
                } else {
                    mChecked[0] = othersAllChecked();
                }
                ListView list = ((AlertDialog) dialog).getListView();
                for (int i = 0; i < mChecked.length; i++) {
                    list.setItemChecked(i, mChecked[i]);
                }
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            restoreSelectedEntries();
            return;
        }
        CharSequence[] entryValues = getEntryValues();
        // With a single entry, that entry is everything.
        boolean all = (mChecked.length > 0) && mChecked[0] && (hasAllEntry() || mChecked.length == 1);
        String value;
        if (all) {
            value = String.valueOf(getAllEntryValue());
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = hasAllEntry() ? 1 : 0; i < mChecked.length; i++) {
                if (mChecked[i]) {
                    builder.append(entryValues[i]).append(SEPARATOR);
                }
            }
            value = builder.toString();
        }
        if (callChangeListener(value)) {
            setValue(value);
        } else {
            restoreSelectedEntries();
        }
    }
}
