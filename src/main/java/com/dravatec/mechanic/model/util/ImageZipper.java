/*
 * Prepares photos for upload. getRotatedImage decodes a file at a reduced power-of-two sample size
 * and rotates it according to its EXIF tag. toJpeg does the quality-80 encoding for both
 * compressImage and getUploadString.
 */
package com.dravatec.mechanic.model.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 上传前的图片处理: 缩小, 按EXIF转正, 转成Base64
 */
public class ImageZipper {
	/** 解码后最长边不超过这个值 */
	private static final int MAX_SIDE = 800;
	private static final int QUALITY = 80;

	/** 按文件缩小解码, 并按EXIF方向转正 */
	public static Bitmap getRotatedImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The sample size doubles until both sides fit. For example, a 3000 by 2000 image tries 2
		// (1500 by 1000) and stops at 4 (750 by 500).
		while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		int degree = readDegree(path);
		// A failed decode or a zero rotation is returned as it is; otherwise a rotated copy is
		// made, with width and height swapped for 90 and 270.
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static int readDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Any other orientation value, or a read error, means no rotation.
		return 0;
	}

	/** 按JPEG质量压缩后的副本 */
	public static Bitmap compressImage(Bitmap image) {
		byte[] bytes = toJpeg(image);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** JPEG字节的Base64, 用作上传的img字段 */
	public static String getUploadString(Bitmap bitmap) {
		// NO_WRAP keeps the encoded string on one line with no line breaks.
		return Base64.encodeToString(toJpeg(bitmap), Base64.NO_WRAP);
	}

	private static byte[] toJpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
		return out.toByteArray();
	}
}
