package com.belneza.RADialer.ui.mainscreen;

import android.view.View;

class BluetoothClickListener implements View.OnClickListener {

	final VideoScreen.AudioDialog audioDialog;

	BluetoothClickListener(VideoScreen.AudioDialog audioDialog) {
		this.audioDialog = audioDialog;
	}

	@Override
	public void onClick(View v) {
		audioDialog.videoScreen.toggleBluetooth();
		audioDialog.dismiss();
	}
}
