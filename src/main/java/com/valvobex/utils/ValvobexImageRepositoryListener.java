package com.valvobex.utils;

public interface ValvobexImageRepositoryListener {
	/**
	 * Called on a fetcher's thread when one more image has arrived in the repository.
	 */
	void onImageFetched();
}
