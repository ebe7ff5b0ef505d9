package com.valvobex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * One-shot thread. The result is handed to handleResponse on this background thread, not the UI
 * thread.
 */
public class ValvobexImageFetcher extends Thread {
	protected String url;
	protected ValvobexImageFetcherListener imageFetcherHandler = null;
	protected ImageView imageView = null;
	private Object userData = null;

	/**
	 * Cancelling only suppresses the callback. A download already running still completes.
	 */
	private boolean cancelled = false;
	
	public ValvobexImageFetcher(String url, ImageView anImageView) {
		super();
		this.imageView = anImageView;
		this.url = url;
	}

	public ValvobexImageFetcher(String url, ValvobexImageFetcherListener anImageFetcherHandler) {
		super();
		this.imageFetcherHandler = anImageFetcherHandler;
		this.url = url;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
	
	@Override
	public void run() {
		Bitmap result = getImageFromWeb();
		handleResponse(result);
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	protected void handleResponse(Bitmap result) {
		// tracta la resposta, cridant el handler que se li hagi passat a la construcció
		if (!cancelled) {
			if (imageFetcherHandler != null) {
				
				// sempre cridem al handler
				// el receptor ha de comprovar si quan li enviem alguna cosa
				// es correspon a l'últim que havia demanat.
				imageFetcherHandler.onImageFetched(this, result);
			} else if (imageView != null) {
				// the view is only touched on the UI thread
				imageView.post(new Runnable() {
					public void run() {
						imageView.setImageBitmap(result);
					}
				});
			}
		}
	}
	
	protected Bitmap getImageFromWeb() {
		Bitmap result = null;
		try {
			ValvobexLogger.d("ImageFetcher: " + url);
			// A null or empty URL returns null without touching the network.
			if (url != null && !url.equals("")) {
				URL tmpUrl = new URL(url);
				URLConnection conn = tmpUrl.openConnection();
				// Skips the HTTP cache so every call goes to the server.
				conn.setUseCaches(false);
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 8192);
				// Data that cannot be decoded gives null, which callers treat like a failed
				// download.
				result = BitmapFactory.decodeStream(bis);
				bis.close();
			} 
		} catch (IOException e) {
			ValvobexLogger.e("Cannot get url content for image", e);
			result = null;
		}
		return result;
	}

}
