// Stand-in for the WeChat SDK (com.tencent.mm.sdk) WXAPIFactory, the WeChat pay billing service. It pays nothing:
// a valid pay request is answered with -2 (cancelled, unpaid), delivered to the app's
// <package>.wxapi.WXPayEntryActivity, unless a test set another result with setPayResultForTest.
// It makes no key or signature, and nothing passes it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * sendReq never contacts WeChat: it checks the PayReq against the registered app id and starts the
 * app's own WXPayEntryActivity, and handleIntent turns that activity's intent into an onResp call.
 */
public class WXAPIFactory {
	private static final String EXTRA_ERR_CODE = "wxapi_pay_errcode";
	private static final int ERR_USER_CANCEL = -2;

	private static int nextResult = ERR_USER_CANCEL;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new PayApi(context);
	}

	/** The result the next sendReq delivers (only that one; afterwards it is -2 again). */
	public static void setPayResultForTest(int errCode) {
		nextResult = errCode;
	}

	private static class PayApi implements IWXAPI {
		private final Context context;
		private String registeredAppId;

		PayApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			registeredAppId = appId;
			return !TextUtils.isEmpty(appId);
		}

		/** Delivers the result of a pay request whose app id was registered and that has a prepay id and a sign. */
		@Override
		public boolean sendReq(BaseReq req) {
			int result = nextResult;
			nextResult = ERR_USER_CANCEL;
			if (!(req instanceof PayReq)) {
				return false;
			}
			PayReq pay = (PayReq) req;
			if (TextUtils.isEmpty(pay.appId) || !pay.appId.equals(registeredAppId) || TextUtils.isEmpty(pay.prepayId)
					|| TextUtils.isEmpty(pay.sign)) {
				return false;
			}
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_ERR_CODE, result);
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
			// Only errCode is filled in and onReq is never called, unlike the SDK, which parses
			// WeChat's full response.
			handler.onResp(resp);
			return true;
		}
	}
}
