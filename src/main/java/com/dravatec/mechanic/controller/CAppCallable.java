package com.dravatec.mechanic.controller;

/**
 * CApplication数据更新后的回调, 通过 registForCallback 注册
 */
public interface CAppCallable
{
	/** what: 请求的业务标签, -1 表示请求失败 */
	void onAppCall(int what);
}
