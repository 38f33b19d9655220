/*
 * Fixed action code strings, each naming one server operation such as login, registration, opening
 * an account, top-up or balance query; every value shares the pay_action_ prefix with a six-digit
 * suffix.
 */
package com.tordano.metrol.net;

/**
 * Declaration order does not follow the suffix numbers, so check a new value against every
 * existing one to avoid a duplicate.
 */
public class ApiCode {
    public static final String VERIFY_PW = "pay_action_000023"; //验证支付密码
    public static final String FG_PW = "pay_action_000024"; //忘记密码
    public static final String CHECK_USER_INFO = "pay_action_000001";//校验用户信息
    public static final String REGISTE = "pay_action_000002";//注册
    public static final String LOGIN = "pay_action_000003";//登陆
    public static final String LOGOUT = "pay_action_000004";//退出登陆
    public static final String GET_ACCOUNT_LIST = "pay_action_000005";//获取开户列表
    public static final String OPEN_ACCOUNT = "pay_action_000006";//开户
    public static final String ACCOUNT_VOUCHER = "pay_action_000008";//卡片充值
    public static final String ACCOUNT_QUERY = "pay_action_000013";//卡号余额查询
    public static final String DELETE_CARD = "pay_action_000025";//删户
    public static final String SEDN_VERIFY_CODE = "pay_action_000015";//发送验证码
    public static final String VERIFY_CODE = "pay_action_000016";//验证码校验
    public static final String USER_MODIFY = "pay_action_000011";//修改信息
    public static final String CERT_QUERY = "pay_action_000020";//查询用户实名认证信息
    public static final String CERT_MODIFY = "pay_action_000021";//用户实名认证
    public static final String GET_BANK_LIST = "pay_action_000018";//查询银行列表
}
