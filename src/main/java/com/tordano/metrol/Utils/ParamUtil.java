/*
 * Static length and digit checks for input strings; a null argument throws NullPointerException.
 */
package com.tordano.metrol.Utils;

public class ParamUtil {
	public static boolean checkPhonenum(String phonenum){
		return phonenum.length() == 11;
	}
	public static boolean checkCertNo(String certNo){
		return (certNo.length() >= 18 && certNo.length() <= 20);
	}
	public static boolean isNumber(String number){
		return number.matches("[0-9]+");
	}
}
