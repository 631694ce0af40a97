package com.belneza.RADialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belneza.RADialer.jni.configmgr.configMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the tutorial video index in the background, keeps the videos that suit this app version
 * and screen, and tells the observers on the main thread. The index URL is the config value
 * INDEX_URL_KEY of the common group.
 */
public class TutorialVideosManager {

	public static final String INDEX_URL_KEY = "tutorialVideosIndexUrl";

	private static TutorialVideosManager sInstance;

	private final List<TutorialVideosManagerObserver> mObservers = new ArrayList<TutorialVideosManagerObserver>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until a load has succeeded; a failed load keeps the videos of the last good one.
	 */
	private List<Video> mVideos;
	private boolean mLoading;

	public static synchronized TutorialVideosManager getInstance() {
		if (sInstance == null) {
			sInstance = new TutorialVideosManager();
		}
		return sInstance;
	}

	/**
	 * Starts the full-screen player on the video at url.
	 */
	public static void playVideoFullscreen(Activity activity, String url) {
		Intent intent = new Intent(activity, PlayVideoFullscreenActivity.class);
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
	}

	public synchronized void addObserver(TutorialVideosManagerObserver observer) {
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	public synchronized void removeObserver(TutorialVideosManagerObserver observer) {
		mObservers.remove(observer);
	}

	public synchronized List<Video> getVideos() {
		return mVideos;
	}

	/**
	 * The videos whose helpscreen attribute is screenKey ("keypad", "buddies"); null while none
	 * are loaded.
	 */
	public synchronized List<Video> getVideosForHelpScreen(String screenKey) {
		if (mVideos == null) {
			return null;
		}
		List<Video> result = new ArrayList<Video>();
		for (Video video : mVideos) {
			if (screenKey.equalsIgnoreCase(video.getHelpScreen())) {
				result.add(video);
			}
		}
		return result;
	}

	public synchronized boolean isLoading() {
		return mLoading;
	}

	/**
	 * Loads the index unless a load is running; without force, also unless it is loaded already.
	 */
	public synchronized void refresh(boolean force) {
		if (mLoading || (!force && mVideos != null)) {
			return;
		}
		mLoading = true;
		final String url = configMgr.getStringValue(configMgr.RAConfigGroupCommon, INDEX_URL_KEY);
		notifyObservers(true, null, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Video> videos = null;
				String error = "No tutorial video index is configured.";
				try {
					if (!TextUtils.isEmpty(url)) {
						// The parser logs its own failures.
						VideoIndexXmlParser parser = new VideoIndexXmlParser();
						videos = parser.parse(url);
						error = parser.getLastError() != null ? parser.getLastError() : "Loading the tutorial videos failed.";
					}
					if (videos != null) {
						videos = selectVideos(videos);
					}
				} catch (Throwable t) {
					// The parser catches Exceptions only; an Error (e.g. its native XML part
					// missing) must still end the load.
					videos = null;
					error = t.toString();
				}
				synchronized (TutorialVideosManager.this) {
					mLoading = false;
					if (videos != null) {
						mVideos = videos;
					}
				}
				notifyObservers(false, videos, error);
			}
		}, "TutorialVideosManager").start();
	}

	/**
	 * Posts to the observers registered at delivery time: onLoadingStarted, else
	 * onLoadingSuccessful(videos) or, with videos null, onLoadingFailed(error).
	 */
	private void notifyObservers(final boolean started, final List<Video> videos, final String error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<TutorialVideosManagerObserver> observers;
				synchronized (TutorialVideosManager.this) {
					observers = new ArrayList<TutorialVideosManagerObserver>(mObservers);
				}
				for (TutorialVideosManagerObserver observer : observers) {
					if (started) {
						observer.onLoadingStarted();
					} else if (videos != null) {
						observer.onLoadingSuccessful(videos);
					} else {
						observer.onLoadingFailed(error);
					}
				}
			}
		});
	}

	/**
	 * Drops the videos outside their minversion..maxversion range (an unset bound does not
	 * limit), and of the entries for one title and help screen keeps one resolution: the largest
	 * that fits the screen, or the smallest when none fits. Index order is kept.
	 */
	private static List<Video> selectVideos(List<Video> videos) {
		Context context = RADialerApp.theApp;
		AppVersion app = new AppVersion(0, 0, 0, 0);
		VideoResolution screen = new VideoResolution(Integer.MAX_VALUE, Integer.MAX_VALUE);
		if (context != null) {
			try {
				app = AppVersion.parse(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			screen = new VideoResolution(metrics.widthPixels, metrics.heightPixels);
		}
		List<Video> result = new ArrayList<Video>();
		for (Video video : videos) {
			if (app.isValid() && ((video.getMinVersion().isValid() && app.isLessThan(video.getMinVersion()))
					|| (video.getMaxVersion().isValid() && video.getMaxVersion().isLessThan(app)))) {
				continue;
			}
			int i = 0;
			while (i < result.size() && !(TextUtils.equals(result.get(i).getTitle(), video.getTitle())
					&& TextUtils.equals(result.get(i).getHelpScreen(), video.getHelpScreen()))) {
				i++;
			}
			if (i == result.size()) {
				result.add(video);
			} else if (isBetterFor(screen, video.getResolution(), result.get(i).getResolution())) {
				result.set(i, video);
			}
		}
		return result;
	}

	private static boolean isBetterFor(VideoResolution screen, VideoResolution candidate, VideoResolution kept) {
		boolean fits = screen.canContain(candidate);
		if (fits != screen.canContain(kept)) {
			return fits;
		}
		return fits ? candidate.isLargerThan(kept) : kept.isLargerThan(candidate);
	}
}
