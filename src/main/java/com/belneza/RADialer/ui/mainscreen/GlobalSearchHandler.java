/*
 * When a typing message arrives, clears the screen's typing flag and then runs its search on this
 * handler's thread.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.os.Handler;
import android.os.Message;

class GlobalSearchHandler extends Handler {
	final GlobalSearchScreen screen;

	GlobalSearchHandler(final GlobalSearchScreen globalSearchScreen) {
		super();
		screen = globalSearchScreen;
	}

	@Override
	public void handleMessage(Message msg) {

		if (msg.what == screen.GLOBAL_SEARCH_TYPING_WHAT) {
			screen.mIsGlobalSearchTyping = false;
			screen.performSearch();
		}
	}
}
