/*
 * Loads a URL's bitmap from the app's private file storage, and downloads and stores it when the
 * file is missing or does not decode. The URL becomes the cached file's name by keeping only
 * letters, digits and dots. run works on the fetcher's own thread, so the read, download and write
 * all finish before handleResponse delivers the bitmap or null.
 */
package com.valvobex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ValvobexCachedImageFetcher extends ValvobexImageFetcher {
	private Context context = null;

	public ValvobexCachedImageFetcher(Context context, String url, ValvobexImageFetcherListener anImageFetcherHandler) {
		super(url, anImageFetcherHandler);
		this.context = context;
	}

	public ValvobexCachedImageFetcher(Context context, String url, ImageView anImageView) {
		super(url, anImageView);
		this.context = context;
	}

	// sempre retorna immediatament. Si l'imatge no existeix o no es pot llegir de la cache,
	// retorna null
	public Bitmap getFromCache() {
		String cachedFileName = serializeFileName(url);
		FileInputStream is;
		Bitmap ret = null;
		
		// A missing file throws an IOException and leaves null, and unreadable contents make
		// decodeStream return null; neither case downloads.
		try {
			is = context.openFileInput(cachedFileName);
			ret = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
		}
		return ret;
	}
	
	@Override
	public void run() {
		Bitmap result;
		String cachedFileName = serializeFileName(url);

		// An empty name, from a URL with no letters, digits or dots, skips both cache and network
		// and delivers null.
		if (!cachedFileName.equals("")) {
			try {
				FileInputStream is = context.openFileInput(cachedFileName);
				result = BitmapFactory.decodeStream(is);
				is.close();
				// A cached file that does not decode is replaced by a fresh download.
				if (result == null) {
					result = getImageFromWebAndCache(cachedFileName);
				}
			} catch (IOException e) {
				result = getImageFromWebAndCache(cachedFileName);
			}
		} else {
			result = null;
		}
		handleResponse(result);
	}

	private Bitmap getImageFromWebAndCache(String cachedFileName) {
		Bitmap ret = getImageFromWeb();
		if (ret == null) {
			ret = null;
		} else {
			try {
				// create cached file
				FileOutputStream fos = context.openFileOutput(cachedFileName, Context.MODE_PRIVATE);
				// If the write fails, the downloaded bitmap is dropped and null is returned.
				ret.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				ValvobexLogger.e("Error writing cached file");
				ret = null;
			} catch (IOException e) {
				ValvobexLogger.e("Error writing cached file");
				ret = null;
			}
		}
		return ret;
	}

	private String serializeFileName(String url) {
		// només es conserven lletres, dígits i punts
		ByteArrayOutputStream fileName = new ByteArrayOutputStream(1000);
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if (Character.isLetterOrDigit(c) || (c == '.')) {
				fileName.write(c);
			}
		}
		return fileName.toString();
	}
}
