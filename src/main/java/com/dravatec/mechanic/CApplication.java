/*
 * Holds the app-wide state of the mechanic client. On start it loads cached user and nav JSON from
 * files, then sends HTTP GETs whose replies arrive in onSimpleJsonSuccess keyed by an integer tag.
 * Each tag is parsed into one entity field, and user and nav replies are also written back to the
 * file cache on a worker thread. Every registered CAppCallable is then told the tag through
 * callThem, or -1 on failure. Screens read the parsed fields through the getters and ask for fresh
 * data with freshData, and logging out goes through flushData.
 */
package com.dravatec.mechanic;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dravatec.mechanic.controller.CAppCallable;
import com.dravatec.mechanic.controller.Const;
import com.dravatec.mechanic.controller.CrashHandler;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.dao.FileRWHelper;
import com.dravatec.mechanic.model.dao.SPRWHelper;
import com.dravatec.mechanic.model.entity.CouponListEntity;
import com.dravatec.mechanic.model.entity.EvaluateMechanicEntity;
import com.dravatec.mechanic.model.entity.FeedbackEntity;
import com.dravatec.mechanic.model.entity.MyIncallListEntity;
import com.dravatec.mechanic.model.entity.MyOutcallEntity;
import com.dravatec.mechanic.model.entity.NavEntity;
import com.dravatec.mechanic.model.entity.UserInfoEntity;
import com.dravatec.mechanic.model.parser.FeedbackJsonParser;
import com.dravatec.mechanic.model.util.CarComparater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 对于应用的数据状态的储存,甚至是缓存
 * 1. 已经封装了http请求的框架工具
 * 2. 编写了数据组装，缓存相关的操作
 * 3. 封装应用之间的一些上下文信息
 */
public class CApplication extends Application implements HttpClientBiz.JsonListener
{
	private static final String URL_NAV_LIST = "https://api.carmechanic.example/interface/mechanic/user/nav_list";
	private static final String URL_USER_INFO = "https://api.carmechanic.example/interface/mechanic/user/user_info?m_id=";
	private static final String URL_COUPONS_GET = "https://api.carmechanic.example/interface/mechanic/coupon/getCoupon?m_id=";
	private static final String URL_COMMENT_LIST = "https://api.carmechanic.example/interface/mechanic/comment/comment_list?m_id=";
	private static final String URL_USER_INFO_OLD = "https://api.carmechanic.example/interface/mechanic/user/user_info?m_id=";
	private static final String URL_USER_INCALL = "https://api.carmechanic.example/interface/mechanic/user/answer_call?m_id=";
	private static final String URL_USER_OUTCALL = "https://api.carmechanic.example/interface/mechanic/user/call_up?m_id=";
	private final static String URL_GET_EVALUATE = "https://api.carmechanic.example/interface/mechanic/comment/comment_option";

	/**
	 * Set first thing in onCreate, so other classes can reach the application object statically
	 * once the process has started.
	 */
	public static CApplication instanse = null;

	/**
	 * Selects which group of requests freshData sends.
	 */
	public static enum NetKeys
	{
		NAV, USER_INFO, MAIN_RESUME, MY_COUPON;
	}
	
	// 存取程序运行中间的各种数据
	private UserInfoEntity myInfo; // 包括了所有的信息 -- (手机)

	/**
	 * Listeners notified by callThem; the list is created in initialize, which runs before
	 * anything can register.
	 */
	private List<CAppCallable> regited; // 监听注册
	private String[] myFeedbackCounts; // 我的反馈数量
	private FeedbackEntity myFeedback; // 反馈详情列表
	/**
	 * Read from SPRWHelper once per process start; it also decides whether the cache is read and
	 * what needUserGuide reports.
	 */
	private boolean isFisrtTimeLogin; // 检查锁->首次用户登录检查开关
	private NavEntity nav; // 存放请求缓存数据实体
	private boolean destroyMainFlag; // 销毁用于登录的主界面(重启程序)->FLUSH类
	private String m_id; // 登录的钥匙
	/**
	 * Set through setDownloadId and compared with the id in each download-complete broadcast;
	 * until set it stays 0.
	 */
	private long downloadId;
	private CouponListEntity conponList;
	private MyIncallListEntity myIncall;
	private MyOutcallEntity myOutcall;
	private String ordersn;
	private EvaluateMechanicEntity evaluteContent;

	/** 单例 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		instanse = this;
		// 程序崩溃日志收集器
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// 非首次登陆就直接读取缓存, 需要检查标志位(只需要初始化一个,默认是true的)
		initialize();
		// When this is true, readCache is skipped, so myInfo stays null and startUpdateData ends
		// up sending only the nav and evaluate requests.
		isFisrtTimeLogin = SPRWHelper.isFirstTimeLaunchCheck(this);
		if (!isFisrtTimeLogin)
		{
			readCache(); // 首次登陆不需要存在任何的信息(注意了)
		}
		// The receiver lives for the whole process, but it only acts on the download whose id
		// matches downloadId.
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(new DownloadReceiver(), filter);
		// 需要在所有请求之前先做，一般在这个地方
		startUpdateData();
	}

	/** 初始化, 主要指程序运行过程中的容器 */
	private void initialize()
	{
		regited = new LinkedList<CAppCallable>();
	}

	/** 必备的读取缓存，主要读取的事信息是可以变动的 */
	private void readCache()
	{
		// 读取用户信息 同样是一份helper读取的
		myInfo = JSON.parseObject(FileRWHelper.readJson(this, "userinfo"), UserInfoEntity.class);
		// 读取导航栏数据
		new Thread()
		{
			@Override
			public void run()
			{
				// Nav is parsed on a background thread, so right after start checkNav can return
				// false and getProvinces null until this finishes or a tag 1 reply arrives.
				// myInfo, by contrast, is read synchronously so startUpdateData can use its m_id.
				nav = JSON.parseObject(FileRWHelper.readJson(CApplication.this, "nav"), NavEntity.class);
			}
		}.start();
	}

	/** 从初始化之后，每次进入程序,发出更新数据请求 这里的顺序有点讲究还是一条一条的吧 */
	private void startUpdateData()
	{
		try
		{
			// When myInfo is null, myInfo.getM_id() throws a NullPointerException that the catch
			// swallows, so this tag 0 request is skipped rather than sent with a null id; the tag
			// 11 request below works the same way.
			HttpClientBiz.jsonSimpleGetter(URL_USER_INFO_OLD + myInfo.getM_id(), this, 0);
		} catch (Exception e)
		{
			// 未登录,则抛出空指针
		}
		// 刷新招修数
		try
		{
			HttpClientBiz.jsonSimpleGetter(URL_USER_OUTCALL + myInfo.getM_id(), this, 11);
		} catch (Exception e)
		{
		}

		// These two need no user id and are always sent, with tags 1 and 12.
		HttpClientBiz.jsonSimpleGetter(URL_NAV_LIST, this, 1);
		HttpClientBiz.jsonSimpleGetter(URL_GET_EVALUATE, this, 12);
	}

	/*************************************************************************************************************************
	 * @Des CApplication的载体方法执行
	 ************************************************************************************************************************/
	/** 识别过期写入命令 */
	public void writeOrdersn(String ordersn)
	{
		this.ordersn = ordersn;
	}

	/**
	 * 识别过期读取命令，未写入时抛出异常
	 * 
	 * @return
	 */
	public String readOrdersn()
	{
		// writeOrdersn must run first; a null or empty value throws, so a read before any write
		// fails at once.
		if (ordersn == null || TextUtils.isEmpty(ordersn))
		{
			throw new RuntimeException("you forgot to write the ordersn after request payment");
		}
		return ordersn;
	}

	// 不一定刷新到啊
	public void freshData(NetKeys key) // 记住更新是不包含自身发起请求更新UI的情况
	{
		// 统一一下,为了好看这玩意
		switch (key)
		{
		// Sends user info (0), comment list (6), incall (10) and outcall (11), each guarded so
		// that a null myInfo skips it. The case then falls through into MY_COUPON on purpose, so
		// the coupon list (9) is refreshed too.
		case MAIN_RESUME:
			try
			{
				HttpClientBiz.jsonSimpleGetter(URL_USER_INFO + myInfo.getM_id(), this, 0);
			} catch (Exception e)
			{
			}
			try
			{
				HttpClientBiz.jsonSimpleGetter(URL_COMMENT_LIST + myInfo.getM_id(), this, 6);
			} catch (Exception e)
			{
			}
			try
			{
				HttpClientBiz.jsonSimpleGetter(URL_USER_INCALL + myInfo.getM_id(), this, 10);
			} catch (Exception e)
			{
			}

			// 刷新我的招修
			try
			{
				HttpClientBiz.jsonSimpleGetter(URL_USER_OUTCALL + myInfo.getM_id(), this, 11);
			} catch (Exception e)
			{
			}
			// 继续往下刷新优惠券
		case MY_COUPON:
			try
			{
				HttpClientBiz.jsonSimpleGetter(URL_COUPONS_GET + myInfo.getM_id(), this, 9);
			} catch (Exception e)
			{
			}
			break;
		case USER_INFO:
			// This case has no catch, so the caller must make sure myInfo is set.
			HttpClientBiz.jsonSimpleGetter(URL_USER_INFO + myInfo.getM_id(), this, 0);
			break;
		case NAV:
			HttpClientBiz.jsonSimpleGetter(URL_NAV_LIST, this, 1);
			break;
		default:
			break;
		}
	}

	/** 是否可以跳转到登录界面如果为true的话，直接进入主界面的MainFragment */
	public boolean isLoggedIn() // 这个本身和程序执行是无关的
	{
		// Logged in means a cached or fetched user entity that carries an m_id; the separate m_id
		// field is not consulted.
		if (myInfo != null && myInfo.getM_id() != null)
		{
			return true;
		}
		return false;
	}

	/** 是否第一次登录,如果是请进入用户指导 */
	public boolean needUserGuide()
	{
		return isFisrtTimeLogin;
	}

	/** 保证能拿的到导航栏数据，直接去请求,或者进入我的招修 */
	public boolean checkNav()
	{
		// Both the region and vehicle lists must be present; a nav with either one missing counts
		// as unavailable.
		if (nav == null || nav.getRegion() == null || nav.getCate_name() == null)
		{
			return false;
		}
		return true;
	}

	public boolean isMechanicCheck()
	{
		int is_mecanic = -1;
		try
		{
			// Example: "2" gives true, while "1", null or a non-number leaves a value other than
			// 2, so the result is false.
			is_mecanic = Integer.parseInt(myInfo.getIs_mechanic());
		} catch (Exception e)
		{
		}
		return is_mecanic == 2 ? true : false;
	}

	/** 告诉这个程序，可以不需要恢复主页了，认证该信息 */
	public void refreshMain(boolean f)
	{
		// Only stored here; the no-argument refreshMain reads it back.
		this.destroyMainFlag = f;
	}

	/** 获取重生状态 */
	public boolean refreshMain()
	{
		return destroyMainFlag;
	}

	/*************************************************************************************************************************
	 * @Des get set thse values
	 ************************************************************************************************************************/
	/** 获取登陆的钥匙的语音 */
	public String getM_id()
	{
		return m_id;
	}

	/** 设置M_ID 当有了该m_id 登陆界面的用户密码可以清空了 */
	public void setM_id(String m_id)
	{
		this.m_id = m_id;
	}

	public UserInfoEntity getMyInfo()
	{
		return myInfo;
	}

	public String[] getMyFeedbackCounts()
	{
		// Until a tag 6 reply arrives, three zero counts are returned, so callers can index
		// positions 0 to 2 without a null check.
		if (myFeedbackCounts == null)
		{
			return new String[] { "0", "0", "0" };
		}
		return myFeedbackCounts;

	}

	public List<FeedbackEntity.FeedbackDetail> getMyFeedbackList()
	{
		if (myFeedback == null)
			return null;
		return myFeedback.getContent();
	}

	public CouponListEntity getCouponListEntity()
	{
		return conponList;
	}

	public MyIncallListEntity getMyIncall()
	{
		return myIncall;
	}

	public MyOutcallEntity getMyOutcall()
	{
		return myOutcall;
	}

	public EvaluateMechanicEntity getEvaluteContent()
	{
		return evaluteContent;
	}

	/** 获取车型 */
	public List<NavEntity.VehicleEntity> getVehicleEntity()
	{
		List<NavEntity.VehicleEntity> vehicles = null;
		if (nav != null && nav.getCate_name() != null)
		{
			vehicles = nav.getCate_name();
			// The list is sorted in place as returned by getCate_name; no copy is taken here.
			Collections.sort(vehicles, new CarComparater());
		}
		return vehicles;
	}

	/** 获取排序的车型(排序算法:总在前面,其他紧随其后,按首字母排序(待完成) */
	public List<NavEntity.VehicleEntity> getSortedVehicleEntity()
	{
		List<NavEntity.VehicleEntity> vehicles = null;
		if (nav != null && nav.getCate_name() != null)
		{
			vehicles = nav.getCate_name();
			// A new list is built so that Const.ALL_CAR_ENTITY is added without touching the nav
			// list. The combined list is then sorted, so its final position depends on
			// CarComparater.
			List<NavEntity.VehicleEntity> temp = new ArrayList<NavEntity.VehicleEntity>();
			temp.add(Const.ALL_CAR_ENTITY);
			temp.addAll(vehicles);
			vehicles = temp;
			Collections.sort(vehicles, new CarComparater());
		}
		return vehicles;
	}
	/** 获取服务地区实体 */
	public List<NavEntity.ProvinceEntity> getProvinces()
	{
		return nav == null ? null : nav.getRegion();
	}

	/*************************************************************************************************************************
	 * @Des JSON_LISTENER
	 ************************************************************************************************************************/
	@Override
	public void onSimpleJsonSuccess(int businessTag, String jsonString)
	{
		// 标签为 -10 的结果不处理也不通知
		if (businessTag == -10)
		{
			// Returns before parsing and before callThem, so listeners never hear about tag -10.
			return;
		}
		switch (businessTag)
		{
		/** UserInfoEntity */
		case 0:
		// Tags 0 and 4 both parse a user entity, and setValuse also caches the raw JSON.
		case 4:
			UserInfoEntity u = JSON.parseObject(jsonString, UserInfoEntity.class);
			if (u != null)
				setValuse(u, jsonString);
			break;
		/** NavEntity **/
		case 1:
			NavEntity nav = JSON.parseObject(jsonString, NavEntity.class);
			if (nav != null)
				setValuse(nav, jsonString);
			break;
		// 这里才可以
		case 6:
			// The comment list reply (tag 6) is reduced to the feedback counts read by
			// getMyFeedbackCounts.
			myFeedbackCounts = FeedbackJsonParser.getFeedback(jsonString);
			break;
		case 9:
			conponList = JSON.parseObject(jsonString, CouponListEntity.class);
			break;
		case 10:
			myIncall = JSON.parseObject(jsonString, MyIncallListEntity.class);
			break;
		case 11:
			// Every "[]" in the text becomes null before parsing; for example, {"list":[]} is
			// parsed as {"list":null}, so empty arrays arrive as null fields.
			jsonString = jsonString.replace("[]", "null");
			myOutcall = JSON.parseObject(jsonString, MyOutcallEntity.class);
			break;
		case 12:
			evaluteContent = JSON.parseObject(jsonString, EvaluateMechanicEntity.class);
			break;
		}
		// Listeners get the tag after the field is updated, so they can read the new value inside
		// onAppCall.
		callThem(businessTag);
	}

	/** 请求失败统一以 -1 通知监听者 */
	@Override
	public void onSimpleJsonFailed(int businessTag)
	{
		// The failing tag is not passed on; listeners only learn that some request failed.
		callThem(-1);
	}

	/*************************************************************************************************************************
	 * @Des 按照比内表，易读的流程进行数据更新 SET
	 ************************************************************************************************************************/
	public void setValuse(UserInfoEntity myInfo, String json)
	{
		if (myInfo != null)
		{
			this.myInfo = myInfo;
		}
		// A length above 2 keeps replies such as "{}" or "[]" out of the cache, although the
		// parsed entity has already replaced myInfo.
		if (json != null && json.length() > 2)
			writeCache("userinfo", json);
	}

	public void setValuse(NavEntity nav, String json)
	{
		if (nav != null)
		{
			this.nav = nav;
		}
		if (json != null && json.length() > 2)
			writeCache("nav", json);
	}

	/*************************************************************************************************************************
	 * @Des 按照比内表，易读的流程进行数据更新 GET
	 ************************************************************************************************************************/
	private synchronized void writeCache(final String key, final String jsonValue)
	{
		// Each call starts a new thread for the file write. synchronized only covers starting it,
		// so two writes to the same key may finish in either order.
		new Thread()
		{
			@Override
			public void run()
			{
				FileRWHelper.writeJson(CApplication.this, jsonValue, key);
			}
		}.start();
	}

	/*************************************************************************************************************************
	 * @Des APPCALLABLE HELPERS
	 ************************************************************************************************************************/
	public void callThem(int what)
	{
		// 遍历副本: 回调中注销自己或清除空监听不会打断遍历
		for (CAppCallable cAppCallable : new ArrayList<CAppCallable>(regited))
		{
			// Null entries are removed from the live list, not from the copy being walked.
			if (cAppCallable == null)
			{
				regited.remove(cAppCallable);
				continue;
			}
			cAppCallable.onAppCall(what);
		}
	}

	public void registForCallback(CAppCallable cAppCallable)
	{
		// Duplicates are not checked, so registering twice delivers each call twice, and
		// unregistering removes only one occurrence.
		regited.add(cAppCallable);
	}

	public void unregistCallback(CAppCallable cAppCallable)
	{
		regited.remove(cAppCallable);
	}

	@TargetApi(11)
	private class DownloadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// -1 is the default when the extra is missing, so such a broadcast never matches an id
			// that has been set.
			long myDwonloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadId == myDwonloadID)
			{

				Intent install = new Intent(Intent.ACTION_VIEW);
				// Opens the downloaded file as an APK install. FLAG_ACTIVITY_NEW_TASK is required
				// because the activity is started from a non-activity context.
				DownloadManager dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				Uri downloadFileUri = dManager.getUriForDownloadedFile(downloadId);
				install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
			}
		}
	}

	public void setDownloadId(long downloadId)
	{
		this.downloadId = downloadId;
	}

	/**
	 * 清空信息(防止登出之后,其他账号登陆收编以前的数据) nav不需要刷新，因为每次登陆重要要请求一次的啊
	 */
	public void flushData()
	{
		// 需要重置首次启动登录开关
		SPRWHelper.resetFistimeLaunchCheck(this);
		// nav, evaluteContent, myFeedback, m_id and ordersn are kept; only the per-user entities
		// are cleared, so isLoggedIn turns false at once.
		myInfo = null;
		conponList = null;
		myIncall = null;
		myOutcall = null;
		myFeedbackCounts = null;
	}

	/** 记录首次登录值 */
	public void writeFirstTimeCheckState()
	{
		// Persists the first-launch flag, but needUserGuide keeps returning the value read in
		// onCreate until the next process start.
		SPRWHelper.writeFirstTimeLaunchCheck(this);
	}
}
