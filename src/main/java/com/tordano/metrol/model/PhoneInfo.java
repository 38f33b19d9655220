package com.tordano.metrol.model;

/**
 * Plain holder with public String fields and no accessors; every field stays null until assigned.
 */
public class PhoneInfo {
	public String PHONE_TYPE;// 手机类型
	public String VERSION_RELEASE;// 内部版本

	public String MANUFACTURER;// 制造商名
	public String DEVICEID;// 设备唯一码
	public String SIM_SERIAL_NUMBER;// SIM序列号
	public String SIM_COUNTRY_ISO;// sim卡iso国家代码
	public String SIM_STATE;// sim卡状态
	public String NETWORK_TYPE;// 网络类型
	public String NETWORK_OPERATOR_NAME;// 运营商
	public String DEVICE_SOFTWARE_VERSION;// 设备软件版本
	public String VERSION_SDK;// sdk版本
	public String VERSION_APP;// 应用版本号
	public String CC_MODEL;// 手机型号

}
