// Stand-in for the WeChat SDK (com.tencent.mm.sdk) BaseReq: the request handed to IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

/**
 * Empty here; the SDK's BaseReq also carries a transaction field and type and argument checks.
 */
public abstract class BaseReq {
}
