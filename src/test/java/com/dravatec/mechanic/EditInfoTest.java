/*
 * Drives EditMyinfoActivity as user 2001 (phone 13900000001): the area and brand pickers, the work
 * experience screen, submission, the head photo crop and upload, and certificate uploads in
 * ImgUploadActivity. Photo picks go through the latest chooser dialog and a faked gallery result.
 * Results from child screens are handed back by hand with receiveResult, because Robolectric does
 * not route them. Each test checks the user record in ApiStandIn as well as the screen.
 */
package com.dravatec.mechanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dravatec.mechanic.view.edituserinfo.AfterEditActivity;
import com.dravatec.mechanic.view.edituserinfo.EditMyinfoActivity;
import com.dravatec.mechanic.view.edituserinfo.ImgUploadActivity;
import com.dravatec.mechanic.view.edituserinfo.WorkExperienceEditActivity;
import com.dravatec.mechanic.view.mainpage.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.api.ApiStandIn;

/** Editing the profile from the user tab: pickers, work experience, submit, head photo and certificate photos. */
public class EditInfoTest extends AppTestCase
{
	/**
	 * Opens the user tab and waits for its incall, outcall and coupon data, and for the mechanic
	 * list to count six rows, before opening the editor, so late answers cannot land while the
	 * editor is under test.
	 */
	private static EditMyinfoActivity editor()
	{
		MainActivity main = login("13900000001");
		main.findViewById(R.id.fl_activity_main_rightparent).performClick();
		ListView mechanics = main.findViewById(R.id.lv_fragment_main_listview);
		CApplication app = CApplication.instanse;
		waitUntil(() -> app.getMyIncall() != null && app.getMyOutcall() != null && app.getCouponListEntity() != null
				&& mechanics.getCount() == 6);
		main.findViewById(R.id.ll_fm_user_chang_info).performClick();
		return next(EditMyinfoActivity.class);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void tap(Activity activity, int listId, int position)
	{
		ListView list = activity.findViewById(listId);
		// The row view is built through the adapter because Robolectric lays out no list children;
		// position doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// An always-true condition just idles the main looper once.
		waitUntil(() -> true);
	}

	private static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		waitUntil(() -> true);
	}

	private static void pickFromGallery(Activity activity) throws IOException
	{
		File file = new File(activity.getFilesDir(), "photo.jpg");
		// A real 40x30 JPEG, so the app can decode it; later checks compare the shown width with
		// 40.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		pick(activity, Uri.fromFile(file));
	}

	private static void pick(Activity activity, Uri picture)
	{
		// Item 0 of the source chooser must start a gallery pick, as the assertion below checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/** A gallery whose items have no file behind them: the query finds no row and no _data column. */
	public static class NoFileGallery extends ContentProvider
	{
		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// An empty cursor with one column: moving to a first row fails, and asking for the
			// file path column finds nothing.
			return new MatrixCursor(new String[] { "_id" });
		}

		@Override
		public String getType(Uri uri)
		{
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	private static Bitmap shown(ImageView view)
	{
		// Null when the drawable is not a BitmapDrawable; returning the Bitmap itself lets
		// assertSame compare exact instances.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	@Test
	public void pickersAndExperienceFillTheFormAndSubmitChangesTheUser()
	{
		EditMyinfoActivity edit = editor();
		click(edit, R.id.fl_act_editmyinf_areaparent);
		// Province row 2 and city row 1 give 苏州市 in 江苏省, as the saved user shows below; picking
		// the city also removes the panel.
		tap(edit, R.id.lv_fragment_maintainers_area_provincelistview, 2);
		tap(edit, R.id.lv_fragment_maintainers_area_citieslistview, 1);
		assertEquals("苏州市", text(edit, R.id.tv_act_editmyinfo_area));
		assertNull(edit.findViewById(R.id.lv_fragment_maintainers_area_provincelistview));

		click(edit, R.id.fl_act_editmyinfo_brandparent);
		// The fourth pick is refused with a three-brand limit toast, and the count stays 3/3.
		for (int row : new int[] { 1, 2, 3, 5 })
			tap(edit, R.id.lv_editmyinfo_brand, row);
		assertEquals("最多选择三个品牌", ShadowToast.getTextOfLatestToast());
		assertEquals("已选择品牌(3/3)", text(edit, R.id.tv_editmyinfo_selectedbt));
		// Tapping the first chip drops that brand and shifts the rest left, so rows 2, 3 and then
		// 5 end up saved as ids 3,4,6.
		click(edit, R.id.tv_editmyinfo_choosebrand_tv1);
		assertEquals("已选择品牌(2/3)", text(edit, R.id.tv_editmyinfo_selectedbt));
		assertEquals("奔驰", text(edit, R.id.tv_editmyinfo_choosebrand_tv1));
		tap(edit, R.id.lv_editmyinfo_brand, 5);
		assertEquals("丰田", text(edit, R.id.tv_editmyinfo_choosebrand_tv3));
		edit.onBackPressed();
		waitUntil(() -> true);
		// The summary lists at most two names and then an ellipsis.
		assertEquals("奔驰 本田 ...", text(edit, R.id.tv_act_editmyinfo_brand));

		click(edit, R.id.fl_act_editmyinfo_workexparent);
		WorkExperienceEditActivity work = next(WorkExperienceEditActivity.class);
		type(work, R.id.et_edtimyinfo, "二十年德系车维修");
		click(work, R.id.btn_act_myexperience_submit);
		assertTrue(work.isFinishing());
		shadowOf(edit).receiveResult(work.getIntent(), shadowOf(work).getResultCode(), shadowOf(work).getResultIntent());
		// The editor shows the first five characters of the experience followed by an ellipsis.
		assertEquals("二十年德系...", text(edit, R.id.tv_act_editmyinfo_workexperence));

		click(edit, R.id.btn_act_editmyinf_submit);
		AfterEditActivity after = next(AfterEditActivity.class);
		JSONObject user = ApiStandIn.user("2001");
		assertEquals("江苏省", user.getString("province"));
		assertEquals("苏州市", user.getString("city"));
		// Brand ids and names are both saved comma-separated, in pick order.
		assertEquals("3,4,6", user.getString("professional"));
		assertEquals("奔驰,本田,丰田", user.getString("profess_name"));
		assertEquals("二十年德系车维修", user.getString("experience"));
		waitUntil(() -> "苏州市".equals(text(after, R.id.tv_act_mechanicdetail_area)));
		// The title joins the name with its rate.
		assertEquals("李强顶级专家", text(after, R.id.tv_act_mechanicdetail_title));
		assertEquals("奔驰 本田 丰田", text(after, R.id.tv_act_mechanicdetail_brand));
		assertEquals("二十年德系车维修", text(after, R.id.tv_act_mechanicdetail_brief));
		assertTrue(edit.isFinishing());
	}

	@Test
	public void headPhotoFromGalleryIsCroppedAndUploadedAsAvatar() throws IOException
	{
		EditMyinfoActivity edit = editor();
		click(edit, R.id.iv_act_editmyinfo_headimage);
		pickFromGallery(edit);
		// After the pick the app starts a crop whose data URI points at a file that already
		// exists.
		Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertTrue(new File(crop.getData().getPath()).exists());
		// The crop answers with the same URI it was given.
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(crop.getData()));
		waitForToast("头像上传成功");
		String uploaded = ApiStandIn.lastUploadPath("2001");
		assertNotNull(uploaded);
		assertEquals(uploaded, ApiStandIn.user("2001").getString("avatar"));
		Bitmap head = shown((ImageView) edit.findViewById(R.id.iv_act_editmyinfo_headimage));
		// The head view shows the cropped 40-pixel-wide picture.
		assertEquals(40, head.getWidth());

		// a crop that writes its output file and returns no Intent, then an upload the server refuses
		click(edit, R.id.iv_act_editmyinfo_headimage);
		pickFromGallery(edit);
		shadowOf(edit).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK, null);
		// A new upload path proves the crop file was sent despite the missing result Intent.
		waitUntil(() -> !uploaded.equals(ApiStandIn.lastUploadPath("2001")));
		assertEquals(ApiStandIn.lastUploadPath("2001"), ApiStandIn.user("2001").getString("avatar"));
		Bitmap second = shown((ImageView) edit.findViewById(R.id.iv_act_editmyinfo_headimage));
		click(edit, R.id.iv_act_editmyinfo_headimage);
		pickFromGallery(edit);
		// Only the next upload answers with errcode 3; its err_info becomes the toast.
		ApiStandIn.answerOnce("/interface/mechanic/user/message_upload", 200, "{\"errcode\":\"3\",\"err_info\":\"请上传JPEG图片\"}");
		shadowOf(edit).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK, null);
		waitForToast("请上传JPEG图片");
		// A refused upload leaves the previous head Bitmap in place, the very same instance.
		assertSame(second, shown((ImageView) edit.findViewById(R.id.iv_act_editmyinfo_headimage)));
	}

	@Test
	public void galleryItemWithoutAFileIsRefusedByBothPickers()
	{
		// Registers NoFileGallery under the authority nofile so the item URI below resolves to it.
		Robolectric.setupContentProvider(NoFileGallery.class, "nofile");
		Uri item = Uri.parse("content://nofile/images/1");
		EditMyinfoActivity edit = editor();
		click(edit, R.id.iv_act_editmyinfo_headimage);
		pick(edit, item);
		assertEquals("图片读取失败,请重试", ShadowToast.getTextOfLatestToast());
		click(edit, R.id.fl_act_editmyinf_certificateparent);
		ImgUploadActivity upload = next(ImgUploadActivity.class);
		click(upload, R.id.tv_act_imgupload_idfront);
		// Clears the first toast so the assertion below can only see the certificate picker's.
		ShadowToast.reset();
		pick(upload, item);
		assertEquals("图片读取失败,请重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void certificatePhotoIsUploadedShownAndCountedInTheEditor() throws IOException
	{
		EditMyinfoActivity edit = editor();
		click(edit, R.id.fl_act_editmyinf_certificateparent);
		ImgUploadActivity upload = next(ImgUploadActivity.class);
		click(upload, R.id.tv_act_imgupload_cerfront);
		pickFromGallery(upload);
		waitForToast("技师证正面上传成功");
		assertEquals(40, shown((ImageView) upload.findViewById(R.id.iv_act_imgupload_cerfront)).getWidth());
		JSONObject user = ApiStandIn.user("2001");
		// The seeded user already has two certificate images; the upload appends a third at index
		// 2 and leaves the avatar alone.
		assertEquals(3, user.getJSONArray("certificate_img_src").size());
		assertEquals(ApiStandIn.lastUploadPath("2001"), user.getJSONArray("certificate_img_src").getString(2));
		assertEquals("/upload/avatar/2001.png", user.getString("avatar"));

		upload.onBackPressed();
		assertTrue(upload.isFinishing());
		shadowOf(edit).receiveResult(upload.getIntent(), shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
		// The editor's label reports one uploaded photo although the record lists three.
		assertEquals("已上传1张照片", text(edit, R.id.tv_act_editmyinfo_certivicate));
	}
}
