/*
 * Lets the user fill four image slots (ID card front and back, technician certificate front and
 * back) by picking a photo from the gallery or taking one with the camera, then uploads each image
 * to the server as soon as it is chosen. A slot click stores the slot in `position` and opens a
 * source dialog. `ImgPicker` then starts the picker or camera. Its result comes back through
 * `onActivityResult`, `doPhoto` and `doUpload` to `httpUpload`. `UploadListener` reads the shared
 * fields `position` and `bitmap` when the response arrives, shows the image and marks the slot in
 * `flag`. On leaving, the number of uploaded slots becomes the result code.
 */
package com.dravatec.mechanic.view.edituserinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.parser.ErrorCodeParser;
import com.dravatec.mechanic.model.util.ImageZipper;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

@ContentView(R.layout.activity_imgupload)
public class ImgUploadActivity extends Activity {
	// 相册或摄像头
	private final int TAG_GALARY = 1;
	private final int TAG_CAMERA = 2;

	private Bitmap bitmap;
	private File cameraFile;
	/**
	 * Stays -1 until a slot is clicked; slot values 1 to 4 index flag as position - 1.
	 */
	private int position = -1;
	private final int ID_FRONT = 1;
	private final int ID_BACK = 2;
	private final int CER_FRONT = 3;
	private final int CER_BACK = 4;
	/**
	 * One entry per slot, set true only after the server accepts that slot's image.
	 */
	private boolean[] flag;

	/**
	 * Item order matters: ImgPicker treats index 0 as the gallery and index 1 as the camera.
	 */
	private String[] resouce = { "相册", "拍照" };

	@ViewInject(R.id.iv_act_imgupload_idfront)
	private ImageView ivIDfront;
	@ViewInject(R.id.iv_act_imgupload_idback)
	private ImageView ivIDback;
	@ViewInject(R.id.iv_act_imgupload_cerfront)
	private ImageView ivCerfront;
	@ViewInject(R.id.iv_act_imgupload_cerback)
	private ImageView ivCerback;

	UploadListener handler;
	private String m_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		flag = new boolean[4];
		// Every upload sends this id, so the screen closes when it is empty.
		m_id = CApplication.instanse.getMyInfo().getM_id();
		if (TextUtils.isEmpty(m_id)) {
			finish();
			Tools.showShort("用户信息获取失败,请在网络条件良好的地方上传图片");
		}
		handler = new UploadListener();

	}

	@OnClick(R.id.view_act_imgupload_titlebt)
	public void onTitleClick(View v) {
		onBackPressed();
	}

	@OnClick(R.id.tv_act_imgupload_idfront)
	public void onIdFrontClick(View v) {
		position = ID_FRONT;
		showTheDialog();
	}

	@OnClick(R.id.tv_act_imgupload_idback)
	public void onIdBackClick(View v) {
		position = ID_BACK;
		showTheDialog();
	}

	@OnClick(R.id.tv_act_imgupload_cerfront)
	public void onCerFrontClick(View v) {
		position = CER_FRONT;
		showTheDialog();
	}

	@OnClick(R.id.tv_act_imgupload_cerback)
	public void onCerBackClick(View v) {
		position = CER_BACK;
		showTheDialog();
	}

	private void showTheDialog() {
		String t = "";
		// An unset position (-1) falls to the generic title.
		switch (position) {
		case ID_FRONT:
			t = "选择身份证正面";
			break;
		case ID_BACK:
			t = "选择身份证反面";
			break;
		case CER_FRONT:
			t = "选择技师证正面";
			break;
		case CER_BACK:
			t = "选择技师证反面";
			break;

		default:
			t = "选择照片";
			break;
		}
		new AlertDialog.Builder(this).setTitle(t)
				.setItems(resouce, new ImgPicker())
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or camera returns another result code and is ignored.
		if (resultCode == RESULT_OK) {
			try {
				doPhoto(requestCode, data);
			} catch (ImagePickException e1) {
				Tools.showShort("图片读取失败,请重试");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 处理从相册选择或拍摄的图片，取得路径后上传
	 */
	private void doPhoto(int requestCode, Intent data)
			throws ImagePickException {

		switch (requestCode) {
		case TAG_GALARY:
			String imgPath = "";
			if (data != null) {
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					imgPath = getPictruePath(selectedImage);
				} // if
			}
			if (!TextUtils.isEmpty(imgPath)) {
				doUpload(imgPath);
			} else {
				throw new ImagePickException();
			}
			break;
		case TAG_CAMERA:
				// The camera was told to write to cameraFile, so an existing file there is the
				// captured photo.
				if (cameraFile != null && cameraFile.exists()) {
					doUpload(cameraFile.getAbsolutePath());
				} else {
					if(data==null) throw new ImagePickException();
					Uri uri = data.getData();
					if (uri == null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							Bitmap bmp = (Bitmap) bundle.get("data");
						}
					}
				}
			break;

		}

	}

	private String getPictruePath(Uri selectedImage)
			throws ImagePickException {
		// Resolves a content Uri to a file path through the DATA column. A null cursor means the
		// Uri cannot be queried, so its path is used directly as a file path.
		Cursor cursor = getContentResolver().query(selectedImage, null, null,
				null, null);
		String path = "";
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.getCount() == 0 || columnIndex < 0) {
				cursor.close();
				throw new ImagePickException();
			}
			path = cursor.getString(columnIndex);
			cursor.close();
			// Both a null value and the literal text "null" count as no path.
			if (path == null || path.equals("null")) {
				throw new ImagePickException();
			}
		} else { // 无法查询时按文件路径处理
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				throw new ImagePickException();
			}
			path = file.getAbsolutePath();
		}

		return path;
	}

	private void doUpload(String path) {
		// Kept in a field so the success callback can show the same image later.
		bitmap = ImageZipper.getRotatedImage(path);
		httpUpload();
	}

	private void httpUpload() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		String imgString = ImageZipper.getUploadString(bitmap);
		paramsMap.put("m_id", m_id);
		// ID card slots send type "3" and certificate slots send "2"; with no slot chosen, no type
		// is sent.
		switch (position) {
		case ID_FRONT:
		case ID_BACK:
			paramsMap.put("type", "3");
			break;
		case CER_FRONT:
		case CER_BACK:
			paramsMap.put("type", "2");
			break;
		}
		paramsMap.put("img", imgString);

		HttpClientBiz.postHttpHelper("https://api.mechanic-service.example/interface/mechanic/user/message_upload?", paramsMap,handler);
		// Both UploadListener callbacks dismiss this dialog.
		Tools.showDialog(this, "正在上传");
	}

	@OnClick({ R.id.tv_act_imgupload_submit, R.id.view_act_imgupload_titlebt })
	public void doSubmit(View v) {
		// Leaving through submit requires all four slots to be uploaded, unless isMechanicCheck
		// returns true.
		for (int i = 0; i < flag.length; i++) {
			if (!flag[i]&&!CApplication.instanse.isMechanicCheck()) {
				Tools.showShort("未上传全部照片");
				return;
			}
		}
		onBackPressed();

	}

	@Override
	public void onBackPressed() {
		// The result code is the count of uploaded slots, e.g. only both ID card sides done gives
		// 2, rather than RESULT_OK.
		int t = 0 ;
		for (int i = 0; i < flag.length; i++) {
			t+=flag[i]?1:0;
		}
		setResult(t);
		finish();
	}

	@SuppressWarnings("serial")
	private class ImagePickException extends Exception {
	}

	private class ImgPicker implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:// 相册
				Intent intentGalary;
				// Below API 19 a generic image GET_CONTENT is used; from 19 on, a PICK on external
				// images.
				if (Build.VERSION.SDK_INT < 19) {
					intentGalary = new Intent(Intent.ACTION_GET_CONTENT);
					intentGalary.setType("image/*");
				} else {
					intentGalary = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				startActivityForResult(intentGalary, TAG_GALARY);
				break;
			case 1:// 摄像头
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// Builds a path under the app's pictures directory, named "icar" plus the
					// current milliseconds plus ".jpg", so each capture gets a new file.
					String path = new StringBuilder()
							.append(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
									.getAbsolutePath()).append("/")
							.append("icar")
							.append(System.currentTimeMillis()).append(".jpg")
							.toString();
					cameraFile = new File(path);
					// Creates the directory first so the camera app has somewhere to write the
					// output file.
					cameraFile.getParentFile().mkdirs();

					Intent intentCamera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intentCamera.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(cameraFile));
					intentCamera.putExtra(
							android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);

					startActivityForResult(intentCamera, TAG_CAMERA);
				} else {
					Tools.showShort("存储空间不足");
				}
				break;
			}
		}

	}

	private class UploadListener extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			Tools.dismissDialog();
			// A nonzero error code in the body is sent to onFailure with a null error, so a
			// rejected image shows the failure message and its flag stays false.
			if (ErrorCodeParser.GetErrorCode(new String(binaryData)) != 0) {
				// 服务器拒收了图片
				onFailure(statusCode, headers, binaryData, null);
				return;
			}
			String t = "图片";
			switch (position) {
			case ID_FRONT:
				t = "身份证正面";
				ivIDfront.setImageBitmap(bitmap);
				break;
			case ID_BACK:
				t = "身份证反面";
				ivIDback.setImageBitmap(bitmap);
				break;
			case CER_FRONT:
				ivCerfront.setImageBitmap(bitmap);
				t = "技师证正面";
				break;
			case CER_BACK:
				ivCerback.setImageBitmap(bitmap);
				t = "技师证反面";
				break;
			}
			Tools.showShort(t + "上传成功");
			// For example, CER_FRONT (3) sets flag[2].
			flag[position - 1] = true;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			Tools.dismissDialog();
			String t = "图片";
			switch (position) {
			case ID_FRONT:
				t = "身份证正面";
				break;
			case ID_BACK:
				t = "身份证反面";
				break;
			case CER_FRONT:
				t = "技师证正面";
				break;
			case CER_BACK:
				t = "技师证反面";
				break;
			}
			Tools.showShort(t + "上传失败");
		}

	}
}
