/*
 * Loads a remote image into an ImageView through xUtils BitmapUtils, building a new loader on each
 * call from the given context or, when that is null, from the application instance. All three
 * helpers do nothing when the source equals the bare base host, and two of them also set a
 * placeholder drawable and decode as RGB_565.
 */
package com.dravatec.mechanic.model.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.lidroid.xutils.BitmapUtils;

public class BitmapHelper {
	// a bare host without a path means there is no image to load
	public static void setImgDefault(@Nullable Context context, ImageView v,String src){
		if(!"https://api.carservice.example".equals(src))
			((context == null)?(new BitmapUtils(CApplication.instanse)):(new BitmapUtils(context))).display(v, src);
	}
	public static void setImgSetted(@Nullable Context context, ImageView v,String src,int defaultRes){
		if(!"https://api.carservice.example".equals(src)){
			BitmapUtils b = (context == null)?(new BitmapUtils(CApplication.instanse)):(new BitmapUtils(context));
			// The same drawable stands in while the image loads and after a failed load, and
			// RGB_565 uses 2 bytes per pixel instead of 4.
			b.configDefaultLoadingImage(defaultRes);
			b.configDefaultLoadFailedImage(defaultRes);
			b.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
			b.display(v, src);
		}
	}
	public static void setHeadWithDefault(Context context, ImageView v,String src){
		if(!"https://api.carservice.example".equals(src)){
			BitmapUtils b = (context == null)?(new BitmapUtils(CApplication.instanse)):(new BitmapUtils(context));
			b.configDefaultLoadingImage(R.drawable.default_head);
			b.configDefaultLoadFailedImage(R.drawable.default_head);
			b.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
			b.display(v, src);
		}
	}
}
