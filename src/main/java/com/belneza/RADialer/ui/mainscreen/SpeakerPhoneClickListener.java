/*
 * Handles a tap in the in-call audio dialog by toggling the speakerphone on the dialog's owning
 * in-call screen and then dismissing the dialog.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.view.View;

class SpeakerPhoneClickListener implements View.OnClickListener
{
    final  InCallScreen.AudioDialog dialog;

    SpeakerPhoneClickListener(InCallScreen.AudioDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.inCallScreen.toggleSpeakerPhone();
        dialog.dismiss();
    }
}
