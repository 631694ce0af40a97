/*
 * Handles a tap in the in-call audio dialog by toggling Bluetooth audio on the dialog's owning
 * in-call screen and then dismissing the dialog.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.view.View;

class BluetoothClickListener implements View.OnClickListener
{
    final  InCallScreen.AudioDialog dialog;

    BluetoothClickListener(InCallScreen.AudioDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.inCallScreen.toggleBluetooth();
        dialog.dismiss();
    }
}
