package com.tordano.metrol.model;

/**
 * Declaration order sets each ordinal; inserting a constant shifts the ordinals after it.
 */
public enum ErrorCode {

	/** 查询失败 */
	QUERY_ERROR,
	/** 更新失败 */
	UPDATE_FAILED,
	/** 申请失败 */
	APPLY_FAILED,
	/** 网络异常 */
	NETWORK_ERROR,
	/** 注册异常 */
	REGISIT_ERROR,
	/** 登录异常 */
	LOGIN_ERROR,
	/** SDK初始化失败 */
	SDKINIT_ERROR,
	/**token错误*/
	TOKEN_ERROR;
}
