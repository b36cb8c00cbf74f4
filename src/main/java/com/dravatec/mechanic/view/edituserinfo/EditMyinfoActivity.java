/*
 * Lets a user edit their profile and submit it to the server, then separately upload a new head
 * image. Area and brand are chosen in picker fragments that call back into setChoosedCity and
 * setChoosedBrand, while certificates and work experience come from child activities through
 * onActivityResult. The choice fields are shared state: pickers, restoreDate and the stored
 * profile fill them, and submit reads them, using the stored profile for anything left null. The
 * head image passes from gallery or camera, through a copy into cameraFile, then a square crop,
 * then doUpload, and HeadListener shows it once the server accepts it.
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
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.NavEntity;
import com.dravatec.mechanic.model.entity.UserInfoEntity;
import com.dravatec.mechanic.model.parser.ErrorCodeParser;
import com.dravatec.mechanic.model.util.BitmapHelper;
import com.dravatec.mechanic.model.util.ImageZipper;
import com.dravatec.mechanic.model.util.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

@ContentView(R.layout.activity_editmyinfo)
public class EditMyinfoActivity extends FragmentActivity {
	
	/**
	 * Bundle keys shared by onSaveInstanceState and restoreDate; a key changed in one place must
	 * match the other or that value is lost on recreation.
	 */
	private final String SAVE_NAME = "name";
	private final String SAVE_AGE = "age";
	private final String SAVE_PRO = "province";
	private final String SAVE_CITY = "city";
	private final String SAVE_CARS = "cars";
	private final String SAVE_CARID = "carid";
	private final String SAVE_PHOTONUM = "photonumber";
	private final String SAVE_WORKEXP = "workexp";

	@ViewInject(R.id.et_act_editmyinfo_name)
	private EditText etName;
	@ViewInject(R.id.et_act_editmyinfo_age)
	private EditText etAge;
	@ViewInject(R.id.tv_act_editmyinfo_area)
	private TextView tvArea;
	@ViewInject(R.id.tv_act_editmyinfo_brand)
	private TextView tvBrand;
	@ViewInject(R.id.tv_act_editmyinfo_certivicate)
	private TextView tvCertif;
	@ViewInject(R.id.tv_act_editmyinfo_workexperence)
	private TextView tvExp;
	@ViewInject(R.id.tv_act_edtimyinfo_confirm)
	private View confirm;

	/**
	 * Each picker is created once in onCreate and reused on every tap, added over the form inside
	 * containerId.
	 */
	private AreaPickerFragment apFragment;
	private BrandPickerFragment bpFragment;
	private int containerId;
	private FragmentManager fragmentManager;
	/**
	 * Count of certificate photos, taken from the upload screen's result code and kept across
	 * recreation.
	 */
	private int imgCount;
	/**
	 * Last prepared head image; HeadListener shows it only after the server accepts the upload.
	 */
	private Bitmap bitmap;
	ImageView ivHead;

	/**
	 * Choices set by the pickers or restoreDate; null means nothing was chosen on this screen, and
	 * submit then sends the stored profile's values.
	 */
	private String choosedProvince;
	private String choosedCity;
	private String choosedCars;
	private String workExperience;
	private String choosedCarId;
	/**
	 * Dialog item order matters: index 0 opens the gallery and index 1 the camera in ImgPicker.
	 */
	private String[] resouce = new String[] { "相册", "拍照" };

	/**
	 * Target file for the crop result, set by the camera branch or by the gallery copy, and
	 * cleared once the crop result is handled.
	 */
	private File cameraFile;

	/**
	 * Photo request codes, kept apart from 100 and 103 so onActivityResult sends only these to
	 * doPhoto.
	 */
	private final int TAG_GALARY = 1;
	private final int TAG_CAMERA = 2;
	private final int TAG_CROP = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come first, because setListeners and the prefill use confirm and the
		// other injected views.
		ViewUtils.inject(this);
		containerId = R.id.fl_act_editmyinfo_mainbody;
		fragmentManager = getSupportFragmentManager();
		apFragment = new AreaPickerFragment();
		bpFragment = new BrandPickerFragment();
		setListeners();
		// Any exception while prefilling is swallowed, so the screen still opens and saved state
		// can still be restored.
		try {
			setAlreadyExistInfo();
		} catch (Exception e) {
		}
		// Runs after the prefill so values saved before recreation overwrite the stored profile.
		if(savedInstanceState!=null){
			restoreDate(savedInstanceState);
		}
	}

	/**
	 * Each value is applied only when present; area and brand need both parts, so a saved city
	 * with no province leaves the prefilled area in place.
	 */
	private void restoreDate(Bundle savedInstanceState) {
		String name = savedInstanceState.getString(SAVE_NAME);
		String age = savedInstanceState.getString(SAVE_AGE);
		String province = savedInstanceState.getString(SAVE_PRO);
		String city = savedInstanceState.getString(SAVE_CITY);
		String cars = savedInstanceState.getString(SAVE_CARS);
		String carid = savedInstanceState.getString(SAVE_CARID);
		int photonumber = savedInstanceState.getInt(SAVE_PHOTONUM);
		String workexperience = savedInstanceState.getString(SAVE_WORKEXP);
		if(!TextUtils.isEmpty(name)){
			etName.setText(name);
		}
		if(!TextUtils.isEmpty(age)){
			etAge.setText(age);
		}
		if(!(TextUtils.isEmpty(province)||TextUtils.isEmpty(city))){
			choosedProvince = province;
			choosedCity = city;
			tvArea.setText(city);
		}
		if(!(TextUtils.isEmpty(cars)||TextUtils.isEmpty(carid))){
			choosedCars = cars;
			choosedCarId = carid;
			// Shows at most six characters, e.g. "ABCDEFGH" becomes "ABCDEF...", while choosedCars
			// keeps the full text.
			tvBrand.setText(cars.length()>6?cars.substring(0,6)+"...":cars);
		}
		if(photonumber>0){
			imgCount = photonumber;
			tvCertif.setText("已上传"+imgCount+"张照片");
		}
		if(!TextUtils.isEmpty(workexperience)){
			setWorkExperience(workexperience);
		}
	}
	
	/**
	 * Null choices are saved as null and then skipped by restoreDate's emptiness checks.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SAVE_NAME, etName.getText().toString());
		outState.putString(SAVE_AGE, etAge.getText().toString());
		outState.putString(SAVE_PRO, choosedProvince);
		outState.putString(SAVE_CITY, choosedCity);
		outState.putString(SAVE_CARS, choosedCars);
		outState.putString(SAVE_CARID, choosedCarId);
		outState.putInt(SAVE_PHOTONUM, imgCount);
		outState.putString(SAVE_WORKEXP, workExperience);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 在用户已提交过信息，点击修改进来时，会先把曾提交过的信息填上
	 */
	private void setAlreadyExistInfo() {
		// Fills the form from the profile held by CApplication; the head image needs ivHead, which
		// setListeners assigns just before this runs.
		UserInfoEntity myInfo = CApplication.instanse.getMyInfo();
		BitmapHelper.setHeadWithDefault(this, ivHead,
				"https://api.service.example" + myInfo.getAvatar());
		etName.setText(myInfo.getM_name());
		etAge.setText(myInfo.getAge());
		tvArea.setText(myInfo.getCity());
		setChoosedBrand(myInfo.getProfess_name());
		setWorkExperience(myInfo.getExperience());
	}

	/**
	 * One listener handles every clickable area by switching on the view id; ivHead is looked up
	 * here rather than injected.
	 */
	private void setListeners() {
		CListener cl = new CListener();
		findViewById(R.id.view_act_editmyinfo_titlebt).setOnClickListener(cl);
		findViewById(R.id.fl_act_editmyinf_areaparent).setOnClickListener(cl);
		findViewById(R.id.fl_act_editmyinfo_brandparent).setOnClickListener(cl);
		findViewById(R.id.fl_act_editmyinf_certificateparent)
				.setOnClickListener(cl);
		findViewById(R.id.fl_act_editmyinfo_workexparent).setOnClickListener(
				cl);
		ivHead = (ImageView) findViewById(R.id.iv_act_editmyinfo_headimage);
		ivHead.setOnClickListener(cl);
		confirm.setOnClickListener(cl);
	}

	/**
	 * Turns head clicks off while a picker covers the form, and sets the confirm view to the
	 * opposite visibility of enable.
	 */
	private void setHeadAndConfirmBtEnable(boolean enable) {
		ivHead.setClickable(enable);
		confirm.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * add rather than replace keeps the form underneath, and the back-stack entry lets Back remove
	 * the picker.
	 */
	public void toChooseArea() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(containerId, apFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void toChooseBrand() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(containerId, bpFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Request code 100; the result code that comes back is used as the photo count.
	 */
	public void toUploadImage() {
		Intent intent = new Intent(this, ImgUploadActivity.class);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The count changes only while it is below 4: a result of 3 shows "3 photos uploaded", and
		// once it reaches 4, later results leave it alone.
		if(requestCode == 100){
			if(imgCount < 4){
				imgCount = resultCode;
			}
			if(imgCount>0){
				tvCertif.setText("已上传"+imgCount+"张照片");
			}
		}else if(requestCode==103){
			// Only result code 104 carries the edited text, in the "exp" extra.
			if(resultCode==104){
				setWorkExperience(data.getStringExtra("exp"));
			}
		}
		else{
			// Every other code belongs to the photo flow; only RESULT_OK results are processed,
			// and any pick or crop failure becomes one retry toast.
			if (resultCode == Activity.RESULT_OK) {
				try {
					doPhoto(requestCode, data);
				} catch (ImagePickException e) {
					Tools.showShort("图片读取失败,请重试");
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void toEditWorkExperence() {
		Intent intent = new Intent(this, WorkExperienceEditActivity.class);
		startActivityForResult(intent, 103);
	}

	/**
	 * 从地区选择界面返回时调用方法
	 */
	public void setChoosedCity(NavEntity.ProvinceEntity pro,
			NavEntity.CityEntity city) {
		// Nothing changes unless both are given; the area text shows only the city name.
		if (pro != null && city != null) {
			choosedProvince = pro.getRegion_name();
			choosedCity = city.getRegion_name();
			tvArea.setText(city.getRegion_name());
		}
	}
	
	/**
	 * Overload for the stored profile's brand text, cut at five characters, e.g. "ABCDEFG" shows
	 * as "ABCDE...".
	 */
	private void setChoosedBrand(String brand) {
		if (brand == null)
			return; // 未选过品牌时不影响后面已有信息的填写
		tvBrand.setText(brand.length() > 5 ? brand.substring(0, 5) + "..."
				: brand);
	}

	/**
	 * 从可选车辆列表界面返回时
	 */
	public void setChoosedBrand(List<NavEntity.VehicleEntity> cars) {
		// Overload for the brand picker; an empty list keeps the earlier choice.
		if (cars == null || cars.size() < 1) {
			return;
		}
		StringBuffer sbCar = new StringBuffer();
		StringBuffer sbCarId = new StringBuffer();
		// Names are joined with spaces and ids with commas, e.g. names A, B with ids 3, 7 give "A
		// B" and "3,7"; the id string is what submit sends.
		int i=0;
		for (NavEntity.VehicleEntity v : cars) {
			if(i>0){
				sbCar.append(" ");
				sbCarId.append(",");
			}
			sbCar.append(v.getCategory_name());
			sbCarId.append(v.getCm_id());
			i++;
		}
		choosedCars = sbCar.toString();
		choosedCarId = sbCarId.toString();
		tvBrand.setText(choosedCars.length() > 6 ? choosedCars.substring(0,
				6) + "..." : choosedCars);
	}

	/**
	 * Empty text is ignored, so an earlier experience is kept; the full text is stored and a
	 * five-character preview is shown.
	 */
	public void setWorkExperience(String experience) {
		if(!TextUtils.isEmpty(experience)){
			workExperience = experience;
			tvExp.setText(experience.length() > 5 ? experience.substring(0, 5)
					+ "..." : experience);
		}
	}

	/**
	 * 点击确认却没有填写完需要的数据
	 */
	@SuppressWarnings("serial")
	private class EmptyInfoException extends Exception {
		public EmptyInfoException(String message) {
			super(message);
		}
	}

	/**
	 * Title button and confirm both act as Back; opening a picker also disables the head image
	 * until onBackPressed turns it on again.
	 */
	private class CListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_act_editmyinfo_titlebt:
			case R.id.tv_act_edtimyinfo_confirm:
				onBackPressed();
				break;
			case R.id.iv_act_editmyinfo_headimage:
				doHeadUpload();
				break;
			case R.id.fl_act_editmyinf_areaparent:
				toChooseArea();
				setHeadAndConfirmBtEnable(false);
				break;
			case R.id.fl_act_editmyinfo_brandparent:
				toChooseBrand();
				setHeadAndConfirmBtEnable(false);
				break;
			case R.id.fl_act_editmyinf_certificateparent:
				toUploadImage();
				break;
			case R.id.fl_act_editmyinfo_workexparent:
				toEditWorkExperence();
				break;
			}
		}
	}

	/**
	 * An error code of 0 counts as success: the toast depends on isMechanicCheck, then
	 * AfterEditActivity opens and this screen finishes; other codes show the server's message.
	 */
	private class EditHttpResponseHandler extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Tools.showShort("修改失败,请在网络条件好的地方重试");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String jsonString = new String(responseBody);
			if ((ErrorCodeParser.GetErrorCode(jsonString)) == 0) {
				Tools.showShort(CApplication.instanse.isMechanicCheck() ? "修改成功"
						: "资料上传成功,耐心等待审核");
				startActivity(new Intent(EditMyinfoActivity.this,
						AfterEditActivity.class));
				finish();
			} else {
				Tools.showLong(ErrorCodeParser.GetErrorInfo(jsonString));
			}
		}
	}

	/**
	 * 提交用户信息
	 */
	@OnClick(R.id.btn_act_editmyinf_submit)
	public void submit(View view) {
		// Name, area and professional fall back to the stored profile when left empty; age and
		// experience are sent only when filled.
		Map<String, String> params = new HashMap<String, String>();
		Tools.showDialog(this, "正在上传");
		UserInfoEntity myInfo = CApplication.instanse.getMyInfo();
		params.put("m_id", myInfo.getM_id());
		if (!(TextUtils.isEmpty(etName.getText()))) {
			params.put("m_name", etName.getText().toString());
		}else {
			params.put("m_name", myInfo.getM_name());
		}
		if (!(TextUtils.isEmpty(etAge.getText()))) {
			params.put("age", etAge.getText().toString());
		}		
		if (choosedCity != null) {
			params.put("province", choosedProvince);
			params.put("city", choosedCity);
		}else{
			params.put("province",myInfo.getProvince());
			params.put("city", myInfo.getCity());
		}
		// Picker ids are sent as the comma-separated string built in setChoosedBrand.
		if(choosedCarId!=null&&choosedCarId.length()>0){
			params.put("professional", choosedCarId);
		}else{
			params.put("professional", myInfo.getProfessional());
		}if (!(TextUtils.isEmpty(workExperience))) {
			params.put("experience", workExperience);
		}
		HttpClientBiz.postHttpHelper(
				"https://api.service.example/interface/mechanic/user/user_update?"
						, params, new EditHttpResponseHandler());
	}

	/**
	 * 检查用户信息是否填写完全
	 * 
	 * @throws EmptyInfoException
	 */
	private void doEmptyCheck() throws EmptyInfoException {
		// Checks run in a fixed order and throw for the first gap only; certificates need at least
		// 4 photos.
		if (TextUtils.isEmpty(etName.getText())) {
			throw new EmptyInfoException("请填写姓名");
		} else if (TextUtils.isEmpty(etAge.getText())) {
			throw new EmptyInfoException("请填写年龄");
		} else if (choosedCity == null || TextUtils.isEmpty(choosedCity)) {
			throw new EmptyInfoException("请选择城市");
		} else if (imgCount < 4) {
			throw new EmptyInfoException("请上传全部证件");
		} else if (choosedCarId == null || TextUtils.isEmpty(choosedCarId)) {
			throw new EmptyInfoException("选择擅长品牌");
		} else if (TextUtils.isEmpty(workExperience)) {
			throw new EmptyInfoException("请填写工作经验");
		}
	}

	/**
	 * Re-enables head clicks before the default Back behaviour pops a picker fragment or closes
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		setHeadAndConfirmBtEnable(true);
		super.onBackPressed();
	}

	/**
	 * 上传头像
	 */
	private void doHeadUpload() {
		// Choosing an item goes to ImgPicker with its index; Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle("选择头像")
				.setItems(resouce, new ImgPicker())
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private class ImagePickException extends Exception {
	}

	private class ImgPicker implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent;
			switch (which) {
			case 0:
				// Below API 19 a generic content chooser is used; newer versions pick straight
				// from the media store's external images.
				if (Build.VERSION.SDK_INT < 19) {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
				} else {
					intent = new Intent(Intent.ACTION_PICK,
		                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				startActivityForResult(intent, TAG_GALARY);
				break;
			case 1:
				// The camera writes the full image into a uniquely named file, named by the
				// current milliseconds, in the app's pictures folder, so doPhoto reads cameraFile
				// rather than the returned intent.
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					String cameraPicPath = getExternalFilesDir(
							Environment.DIRECTORY_PICTURES).getAbsolutePath()
							+ "/"
							+ "icar" + System.currentTimeMillis() + ".jpg";
					cameraFile = new File(cameraPicPath);
					cameraFile.getParentFile().mkdirs();
					Intent intentFromCapture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(cameraFile));
					startActivityForResult(intentFromCapture, TAG_CAMERA);
				} else {
					Tools.showShort("存储空间不足");
				}
				break;
			}
		}
	}

	/**
	 * Asks the system crop activity for a 1:1 image of the given size, written back over the input
	 * uri and also returned as a bitmap extra.
	 */
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Gallery and camera results each start a 360 by 360 crop; only the crop result reaches
	 * doUpload.
	 */
	private void doPhoto(int requestCode, Intent data)
			throws ImagePickException {
		switch (requestCode) {
		case TAG_GALARY:
			String galaryPath = "";
			if (data != null) {
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					galaryPath = getPictruePath(selectedImage);
				}
			}
			if(TextUtils.isEmpty(galaryPath)){
				throw new ImagePickException();
			}
			// The gallery image is copied first, so the crop, which writes to its input uri, never
			// overwrites the user's original.
			String copyImagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
					+ "/"
					+ "icar" + System.currentTimeMillis() + ".jpg";
			Tools.copyFile(galaryPath, copyImagePath);
			cameraFile = new File(copyImagePath); // 裁剪结果写回此文件
			cropImageUri(Uri.fromFile(new File(copyImagePath)), 360, 360, TAG_CROP);
			break;
		case TAG_CAMERA:
			if (cameraFile == null || !cameraFile.exists()) {
				throw new ImagePickException();
			}
			cropImageUri(Uri.fromFile(cameraFile), 360, 360, TAG_CROP);
			break;
		// A returned bitmap is preferred, then a path from the returned uri, then cameraFile,
		// where the crop wrote its output.
		case TAG_CROP:
			String cropPath = "";
			if (data != null) {
				Uri selectedImage = data.getData();
				if(data.getParcelableExtra("data")!=null){
					Bitmap cropBitmap = (Bitmap) data.getParcelableExtra("data");
					doUpload(cropBitmap);
					break;
				}else if(selectedImage!=null&&getPictruePath(selectedImage).length()>0){
					cropPath = getPictruePath(selectedImage);
				}else if(cameraFile!=null){
					cropPath = cameraFile.getAbsolutePath();
				}else{
					throw new ImagePickException();
				}
			} else if (cameraFile != null) {
				// 指定了输出文件时, 裁剪可能不返回Intent, 结果就在该文件中
				cropPath = cameraFile.getAbsolutePath();
			}
			// Cleared so a later crop can't reuse an old file.
			cameraFile = null;
			if(TextUtils.isEmpty(cropPath)){
				throw new ImagePickException();
			}
			doUpload(cropPath);
			break;
		}
	}

	/**
	 * Looks up the DATA column for content uris and treats the uri path as a file when the
	 * resolver returns no cursor.
	 */
	private String getPictruePath(Uri selectedImage) throws ImagePickException {
		String picturePath;
		Cursor cursor = getContentResolver().query(selectedImage, null, null,
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.getCount() == 0 || columnIndex < 0) {
				cursor.close();
				throw new ImagePickException();
			}
			picturePath = cursor.getString(columnIndex);
			cursor.close();
			// A missing value, or the literal text "null", counts as a failed pick.
			if (picturePath == null || picturePath.equals("null")) {
				throw new ImagePickException();
			}
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				throw new ImagePickException();
			}
			picturePath = file.getAbsolutePath();
		}
		return picturePath;
	}

	/**
	 * Path variant: the file is loaded with rotation applied, then encoded as a string and posted
	 * with type "1".
	 */
	private void doUpload(String path) {
		bitmap = ImageZipper.getRotatedImage(path);
		Map<String, String> params = new HashMap<String, String>();
		String imageToString = ImageZipper
				.getUploadString(bitmap);
		params.put("m_id", CApplication.instanse.getMyInfo().getM_id());
		params.put("type", "1");
		params.put("img", imageToString);
		HttpClientBiz.postHttpHelper(
				"https://api.service.example/interface/mechanic/user/message_upload?", params,
				new HeadListener());
	}

	/**
	 * Bitmap variant: the crop's bitmap is compressed before encoding, and the compressed copy is
	 * what HeadListener later shows.
	 */
	private void doUpload(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.bitmap = ImageZipper.compressImage(bitmap);
		Map<String, String> params = new HashMap<String, String>();
		String imageToString = ImageZipper
				.getUploadString(this.bitmap);
		params.put("m_id", CApplication.instanse.getMyInfo().getM_id());
		params.put("type", "1");
		params.put("img", imageToString);
		HttpClientBiz.postHttpHelper(
				"https://api.service.example/interface/mechanic/user/message_upload?", params,
				new HeadListener());
	}

	/**
	 * A nonzero error code shows the server message and leaves the current head image unchanged.
	 */
	private class HeadListener extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			Tools.showShort("上传失败,请重试");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String jsonString = new String(responseBody);
			if (ErrorCodeParser.GetErrorCode(jsonString) != 0) {
				Tools.showLong(ErrorCodeParser.GetErrorInfo(jsonString));
				return;
			}
			ivHead.setImageBitmap(bitmap);
			Tools.showShort("头像上传成功");
		}

	}
}
