package com.valvobex.utils;

import android.graphics.Bitmap;

public interface ValvobexImageFetcherListener {
	/**
	 * Called on the fetcher's thread; image is null when the download failed.
	 */
	void onImageFetched(ValvobexImageFetcher fetcher, Bitmap image);
}
