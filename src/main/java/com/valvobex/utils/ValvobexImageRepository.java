package com.valvobex.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValvobexImageRepository implements ValvobexImageFetcherListener {

	private Context context;
	private ValvobexImageRepositoryListener listener;
	/**
	 * Null results are stored too. A failed URL then returns null from getImage and is never
	 * fetched again. Fetcher threads write it while the UI thread reads it, so it is synchronized.
	 */
	Map<String, Bitmap> images = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	Set<String> pendingImages = new HashSet<String>();
	
	public ValvobexImageRepository(Context aContext, ValvobexImageRepositoryListener aListener) {
		context = aContext;
		listener = aListener;
	}
	
	// si l'imatge existeix la retorna instantaniament;
	// si no existeix, la va a buscar i notifica quan l'ha rebut
	public Bitmap getImage(String imageUrl) {
		Bitmap ret = null;
		if (images.containsKey(imageUrl)) {
			ret = images.get(imageUrl);
		} else {
			// Entries are never removed, so each URL starts at most one fetch per repository.
			if (!pendingImages.contains(imageUrl)) {
				pendingImages.add(imageUrl);
				ValvobexCachedImageFetcher fetcher = new ValvobexCachedImageFetcher(context, imageUrl, this);
				fetcher.start();
			}
		}
		return ret;
	}

	@Override
	public void onImageFetched(ValvobexImageFetcher fetcher, Bitmap image) {
		// Runs on the fetcher's thread.
		images.put(fetcher.url, image);
		listener.onImageFetched();
	}
}
