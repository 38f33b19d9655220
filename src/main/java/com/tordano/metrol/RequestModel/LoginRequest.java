/*
 * Data-only request type holding two public Strings, userId and password, over BaseRequest.
 */
package com.tordano.metrol.RequestModel;

/**
 * 登录
 */
public class LoginRequest extends BaseRequest {
	public String userId;
	public String password;
}
