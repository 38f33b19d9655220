package com.tordano.metrol.config;

/**
 * 短信验证码类型
 */
public class SMSType
{
	/**
	 * Two-digit code strings; the fields are not final, so any caller can reassign them.
	 */
	public static String REGISTE = "01";// 注册
	public static String LOGIN = "02";// 登录
	public static String RESET_LOGINPD = "03";// 登录密码重置
	public static String RESET_PAYPD = "04";// 支付密码重置
	public static String VOUCHER = "05";// 卡券验证
	public static String GETCHASH = "06"; // 提现
	public static String BIND_CARD = "07"; // 绑定银行卡
	public static String REALNAME = "08";//实名注册
}
