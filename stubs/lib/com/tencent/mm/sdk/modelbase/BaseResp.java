// Stand-in for the WeChat SDK (com.tencent.mm.sdk) BaseResp: the result IWXAPI.handleIntent delivers
// (errCode 0 = paid, -1 = failed, -2 = cancelled by the user).
package com.tencent.mm.sdk.modelbase;

/**
 * Concrete here with only errCode and errStr; the SDK's BaseResp is abstract and also carries
 * transaction and openId.
 */
public class BaseResp {
	public int errCode;
	public String errStr;
}
