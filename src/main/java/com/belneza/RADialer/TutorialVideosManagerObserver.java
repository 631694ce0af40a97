/*
 * Callbacks for the start of tutorial video loading, its success with the video list, or its
 * failure.
 */
package com.belneza.RADialer;

import java.util.List;

public interface TutorialVideosManagerObserver {

	void onLoadingStarted();
	void onLoadingSuccessful(List<Video> videos);
	void onLoadingFailed(String error);

}
