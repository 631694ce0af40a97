/*
 * Builds a test preference whose dialog lets a tester type a phone number and then start or stop
 * ringing through the shared RingtoneHelper singleton. Each constructor removes the dialog's
 * standard buttons, so the custom view's Play, Stop and Close buttons drive it. Play hands the
 * typed text to startRinging, which uses the matching contact's custom ringtone, or the default
 * ringtone when none is found. Closing the dialog always ends with stopRinging.
 */
package com.belneza.RADialer.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

public class TestRingtone extends EditTextPreference {
	public TestRingtone(Context context) {
		super(context);

		// Null button texts remove the standard OK and Cancel buttons, leaving the Close button
		// built in onCreateDialogView to dismiss the dialog.
		this.setPositiveButtonText(null);
		this.setNegativeButtonText(null);
	}

	public TestRingtone(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setPositiveButtonText(null);
		this.setNegativeButtonText(null);
	}

	public TestRingtone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setPositiveButtonText(null);
		this.setNegativeButtonText(null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		super.onDialogClosed(positiveResult);

		// Runs however the dialog is dismissed, so a test ringtone or vibration thread never
		// outlives the dialog.
		RingtoneHelper.getInstance().stopRinging();
	}

	@Override
	protected View onCreateDialogView() {
		TableLayout.LayoutParams params1 = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.LEFT;

		TextView tv = new TextView(this.getContext());
		tv.setText(
				"- Leave textbox empty or any number not in contact list for task TRINGTONE:1(use current profile)\n- Or enter contact phone number for task TRINGTONE:2(specific contact's ringtone)\nThen click play to trigger a test and click stop to stop a test");
		tv.setGravity(Gravity.LEFT);
		tv.setLayoutParams(params1);

		TableLayout.LayoutParams params2 = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.LEFT;

		final EditText et = new EditText(this.getContext());
		et.setGravity(Gravity.LEFT);
		et.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		et.setLayoutParams(params2);

		final LinearLayout ll = new LinearLayout(this.getContext());
		ll.setPadding(-5, 0, -5, 0);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(params2);

		// All three buttons share these params; a width of 1 with equal weights of 0.5 lets the
		// weights split the row into three equal parts.
		TableLayout.LayoutParams params3 = new TableLayout.LayoutParams(1, TableLayout.LayoutParams.WRAP_CONTENT);
		params3.weight = 0.5f;
		params3.rightMargin = 5;
		params3.leftMargin = 5;

		Button btnPlay = new Button(this.getContext());
		btnPlay.setText("Play");
		btnPlay.setLayoutParams(params3);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = et.getText().toString();

				// startRinging ignores the call while already ringing, so a second Play press does
				// not restart the tone; empty text is looked up as a dummy number and falls back
				// to the default ringtone.
				RingtoneHelper.getInstance().startRinging(number);
			}
		});
		ll.addView(btnPlay);

		Button btnStop = new Button(this.getContext());
		btnStop.setText("Stop");
		btnStop.setLayoutParams(params3);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RingtoneHelper.getInstance().stopRinging();
			}
		});
		ll.addView(btnStop);

		Button btnClose = new Button(this.getContext());
		btnClose.setText("Close");
		btnClose.setLayoutParams(params3);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing goes through onDialogClosed, which stops any ringing started by Play.
				TestRingtone.this.getDialog().dismiss();
			}
		});
		ll.addView(btnClose);

		LinearLayout layout = new LinearLayout(this.getContext());
		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tv);
		layout.addView(et);
		layout.addView(ll);

		return layout;
	}

}
