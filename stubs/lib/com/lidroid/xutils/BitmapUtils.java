// Stand-in for xUtils 2 (com.lidroid.xutils) BitmapUtils: loads an image URL into an ImageView off the
// main thread, with optional loading / failed images and bitmap config.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {
	// The latest request of each view (main thread only), so a recycled list row keeps its newest image.
	private static final Map<ImageView, Object> requested = new WeakHashMap<ImageView, Object>();

	private int loadingRes;
	private int failedRes;
	private Bitmap.Config config = Bitmap.Config.ARGB_8888;

	public BitmapUtils(Context context) {
		// the images are set through the view's own context
	}

	public void configDefaultLoadingImage(int resId) {
		loadingRes = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		failedRes = resId;
	}

	public void configDefaultBitmapConfig(Bitmap.Config config) {
		this.config = config;
	}

	/**
	 * Each call starts a new thread and downloads again, with no memory or disk cache in this
	 * stub, unlike xUtils BitmapUtils, which caches bitmaps and loads on a thread pool.
	 */
	public void display(final ImageView view, final String url) {
		final Object request = new Object();
		requested.put(view, request);
		if (loadingRes != 0) {
			view.setImageResource(loadingRes);
		}
		// like xUtils, a view that has been given another image since drops this load
		final Object shown = view.getDrawable();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (requested.get(view) != request || view.getDrawable() != shown) {
							return;
						}
						requested.remove(view);
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else if (failedRes != 0) {
							view.setImageResource(failedRes);
						}
					}
				});
			}
		}).start();
	}

	/** The decoded image at url, or null when it cannot be fetched or is not an image. */
	private Bitmap fetch(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = config;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
