package com.belneza.RADialer.ui.mainscreen;

import android.view.View;

class  SpeakerPhoneClickListener implements View.OnClickListener {

	final VideoScreen.AudioDialog audioDialog;

	SpeakerPhoneClickListener(VideoScreen.AudioDialog audioDialog) {
		this.audioDialog = audioDialog;
	}

	@Override
	public void onClick(View v) {
		audioDialog.videoScreen.toggleSpeakerPhone();
		audioDialog.dismiss();
	}
}
