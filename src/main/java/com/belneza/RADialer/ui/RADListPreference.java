/*
 * A ListPreference whose dialog shows its entries as custom radio rows instead of the stock list.
 * It can grey out entries that a listener marks as disabled, and it closes as soon as a row is
 * picked. onPrepareDialogBuilder copies the entries and values into fields and installs the
 * adapter. Each row click and radio click calls setValue(int), which updates the radio state,
 * persists the value, notifies the listener, sets the summary to the entry text and dismisses the
 * dialog. The shown dialog is also registered with DialogManager.
 */
package com.belneza.RADialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.dialog.DialogManager;

import java.util.ArrayList;

public class RADListPreference extends ListPreference {

    private Context mContext;
    private RADListPreferenceAdapter customListPreferenceAdapter = null;
    /**
     * Optional; while it is null no row is disabled and value changes are not reported.
     */
    private RAListPreferenceListener mRAListPreferenceListener = null;
    /**
     * Filled in onPrepareDialogBuilder and read by the adapter and by setValue(int), so they stay
     * null until the dialog has been prepared.
     */
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private ArrayList<RadioButton> rButtonList;

    public interface RAListPreferenceListener {
        public boolean isDisabledItem(Context context, String oldValue);

        public void onValueChanged(String newVlaue);
    }

    public RADListPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext = context;
        rButtonList = new ArrayList<RadioButton>();
    }

    public void setListPreferenceListeber(RAListPreferenceListener listener) {
        mRAListPreferenceListener = listener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        entries = getEntries();
        entryValues = getEntryValues();

        // Entries and values are paired by index, so both arrays must exist and have the same
        // length.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }
        customListPreferenceAdapter = new RADListPreferenceAdapter(mContext);
        // Selection is driven by the adapter's own click listeners, so the builder's item listener
        // does nothing.
        builder.setAdapter(customListPreferenceAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        // Removes the OK button, so a choice is committed only by tapping a row.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        DialogManager.getInstance().addDialog(getDialog());
    }

    /**
     * Reset the radio button status
     */
    public void setSelectedButton(int index) {

        // Checks only the button at index and unchecks every other one, skipping null slots, then
        // persists the value at that index. Example: values {"a","b","c"} with index 2 saves "c".
        // The index must lie within the entry values or the array access throws.
        for (int i = 0; i < rButtonList.size(); i++) {
            if (rButtonList.get(i) != null) {
                if (i == index) {
                    // This radio button should be selected
                    rButtonList.get(i).setChecked(true);

                } else {
                    // uncheck all others
                    rButtonList.get(i).setChecked(false);
                }
            }
        }
        setValue(getEntryValues()[index].toString());
    }

    /**
     * When an item is selected in the dialog box set that item as the
     * preference value
     */
    public void setValue(int index) {
        // Does nothing unless the dialog exists and is showing, so a click arriving after
        // dismissal changes nothing.
        if (getDialog() != null) {
            if (getDialog().isShowing()) {
                setSelectedButton(index);

                if (mRAListPreferenceListener != null) {
                    // The listener hears the new value before the summary changes and the dialog
                    // closes.
                    mRAListPreferenceListener.onValueChanged(getEntryValues()[index].toString());
                }

                setSummary(entries[index].toString());
                getDialog().dismiss();
            }
        }
    }

    /**
     * Adapter class for the list view
     */
    private class RADListPreferenceAdapter extends BaseAdapter {

        public RADListPreferenceAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View row = convertView;
            CustomHolder holder = null;
            // findIndexOfValue returns -1 when the current value matches no entry, which leaves
            // every radio unchecked.
            int currentIndeex = RADListPreference.this.findIndexOfValue(getValue());
            // A row is inflated only when there is no convertView to reuse. Text, checked state,
            // enabled state and both listeners are set for the current position on every call.
            if (row == null) {
                row = mInflater.inflate(R.layout.custom_list_preference_row, parent, false);
                holder = new CustomHolder(row, position);
                row.setTag(holder);
            } else {
                holder = (CustomHolder) row.getTag();
                holder.text.setText(entries[position]);
                holder.rButton.setId(position);
            }

                holder.rButton.setChecked(position == currentIndeex);
                // Disabled rows are greyed and enabled rows reset to white, since a recycled row
                // may still carry grey from an earlier position.
                if (mRAListPreferenceListener != null
                        && mRAListPreferenceListener.isDisabledItem(mContext, getEntryValues()[position]
                        .toString())) {
                    row.setEnabled(false);
                    holder.rButton.setEnabled(false);
                    row.setBackgroundColor(Color.GRAY);

                } else {
                    row.setEnabled(true);
                    holder.rButton.setEnabled(true);
                    row.setBackgroundColor(Color.WHITE);
                }

                // Both the radio button and the row call setValue(position), so tapping either
                // commits the choice.
                holder.rButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setValue(position);
                    }
                });

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(position);
                }
            });

            return row;
        }
    }

    /**
     * This holder has the images and text
     */
    class CustomHolder {

        private TextView text = null;
        private RadioButton rButton = null;

        /**
         * Runs only for a newly inflated row; getView sets the text and id of recycled rows
         * itself.
         */
        CustomHolder(View row, int position) {
            text = (TextView) row.findViewById(R.id.custom_list_view_row_text_view);
            // This is setting the display for each of the entries
            text.setText(entries[position]);
            rButton = (RadioButton) row.findViewById(R.id.custom_list_view_row_radio_button);
            rButton.setId(position);
        }

    }
}
