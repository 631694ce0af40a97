package com.belneza.RADialer;

public interface DownloadServiceDelegate {

	/**
	 * Update progress on Status Bar.
	 * @param total
	 * @param downloaded
	 */
	public void progressUpdate(int total, int downloaded);
}
