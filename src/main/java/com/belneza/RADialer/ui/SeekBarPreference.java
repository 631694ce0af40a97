package com.belneza.RADialer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belneza.RADialer.R;

/**
 * Preference holding an int from 0 to a maximum, set with a seek bar and shown as a number with
 * its unit (the meeting reminder, in minutes). The value is stored while the bar moves, so
 * listeners of the shared preferences see every step.
 *
 * From XML it reads android:max (30 if absent) and android:defaultValue.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_MAX = 30;

    private int mMax = DEFAULT_MAX;
    private int mValue = 0;

    public SeekBarPreference(Context context) {
        super(context);
        init(null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", DEFAULT_MAX);
        }
        setLayoutResource(R.layout.seek_bar_preference);
    }

    /**
     * Sets and stores the value, kept between 0 and the maximum.
     */
    public void setValue(int value) {
        value = Math.max(0, Math.min(value, mMax));
        if (value != mValue) {
            mValue = value;
            notifyChanged();
        }
        persistInt(value);
    }

    public int getValue() {
        return mValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mValue = Math.max(0, Math.min(getPersistedInt(mValue), mMax));
        } else if (defaultValue instanceof Integer) {
            setValue((Integer) defaultValue);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The bar is made here rather than in the layout, one for each row view.
        LinearLayout container = (LinearLayout) view.findViewById(R.id.seekBarPrefBarContainer);
        SeekBar seekBar = new SeekBar(getContext());
        container.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    protected void onBindView(View view) {
        LinearLayout container = (LinearLayout) view.findViewById(R.id.seekBarPrefBarContainer);
        SeekBar seekBar = (SeekBar) container.getChildAt(0);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mMax);
        seekBar.setProgress(mValue);
        seekBar.setOnSeekBarChangeListener(this);

        ((TextView) view.findViewById(R.id.seekBarPrefUnitsLeft)).setText("");
        ((TextView) view.findViewById(R.id.seekBarPrefValue)).setText(String.valueOf(mValue));
        ((TextView) view.findViewById(R.id.seekBarPrefUnitsRight)).setText(R.string.seek_bar_preference_units_minutes);

        // Last, so a disabled preference (its dependency is off) also disables the bar.
        super.onBindView(view);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || progress == mValue) {
            return;
        }
        if (callChangeListener(progress)) {
            mValue = progress;
            persistInt(progress);
            View row = (View) seekBar.getParent().getParent();
            ((TextView) row.findViewById(R.id.seekBarPrefValue)).setText(String.valueOf(progress));
        } else {
            seekBar.setProgress(mValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
