/*
 * Drives LoginActivity through the SMS code flow against StubServer: a start without network, a
 * wrong code, then the right code and the home screen it opens. Other tests check the number's
 * validation toasts before any code is sent, HTTP errors from both configured servers, and a metro
 * user id that needs JSON escaping. Helpers build a fresh activity per entered number and find the
 * login button by its position.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.LoginActivity;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.config.Config;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Phone number and SMS code login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	static final String MOBILE = "13900139002";

	/** Types the number as the user does, then taps "获取验证码" (the focus moves to the code). */
	static LoginActivity enterNumber(String number) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText account = (EditText) login.findViewById(R.id.et_account);
		account.requestFocus();
		account.setText(number);
		login.findViewById(R.id.send_get_code).performClick();
		return login;
	}

	/**
	 * True once the latest toast equals the text, waiting up to 20000.
	 */
	static boolean toast(String text) {
		return AndroidHost.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	static void submit(LoginActivity login, String code) {
		((EditText) login.findViewById(R.id.et_validateCode)).setText(code);
		// The login button is the fourth child of the account field's parent; the label check
		// catches a layout where that index holds another view.
		Button button = (Button) ((ViewGroup) login.findViewById(R.id.account_content).getParent()).getChildAt(3);
		assertEquals("登录", button.getText().toString());
		button.performClick();
	}

	@Test
	public void smsLogin() {
		Application app = AndroidHost.phone();
		StubServer.reset();
		StubServer.registerMetroUser("gz20002", "t2", MOBILE);
		String customer = AndroidHost.home("gz20002", "t2").getCustomerId();
		// the next start finds no network: the home is left logged out
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the active network so it can be restored after the offline start; the SMS login
		// needs it back.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity offline = AndroidHost.launch("gz20002", "t2");
		assertEquals("网络异常，请保持网络畅通并重试", HomeScreenTest.text(offline, R.id.tv_error));
		shadowOf(cm).setActiveNetworkInfo(network);

		LoginActivity login = enterNumber(MOBILE);
		assertTrue(toast("成功获取验证码"));
		String code = StubServer.lastSmsCode(MOBILE);
		// Picks a code that surely differs from the sent one: 111111 when the real code is 000000,
		// otherwise 000000.
		submit(login, code.equals("000000") ? "111111" : "000000");
		assertTrue(toast("验证码错误"));
		// A wrong code opens no screen.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		submit(login, code);
		assertTrue(AndroidHost.await(login::isFinishing, 20000));
		assertEquals(customer, login.getCustomerId());

		// The home is built from the very intent that login started.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		SplashActivity home = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
		View progress = home.findViewById(R.id.my_progress2);
		// Login is over once the home's progress view is no longer visible.
		assertTrue(AndroidHost.await(() -> progress.getVisibility() != View.VISIBLE, 30000));
		assertTrue(home.isLogined());
		assertEquals(View.GONE, home.findViewById(R.id.tv_error).getVisibility());
	}

	@Test
	public void numberIsCheckedBeforeACodeIsSent() {
		AndroidHost.phone();
		StubServer.reset();
		LoginActivity login = enterNumber("");
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		submit(login, "123456");
		assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
		// Ten digits fail the format check before any request.
		enterNumber("1390013900");
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		LoginActivity shortNumber = enterNumber("1390");
		// Clears the toast from the send tap so the assertion sees only the submit's.
		ShadowToast.reset();
		submit(shortNumber, "123456");
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		// After the reset no user has this number, so the server refuses and no success toast
		// appears.
		enterNumber("13700137000");
		assertTrue(toast("该号码未注册"));
		assertFalse(ShadowToast.showedToast("成功获取验证码"));
	}

	@Test
	public void serverErrorsReachTheScreen() {
		AndroidHost.phone();
		StubServer.reset();
		// the servers answer an HTTP error (404: nothing is served at this path)
		Config.requestUrl = URI.create(Config.requestUrl).resolve("/none").toString();
		// Both servers now answer the error, so the SMS request and the metro login each fail.
		Config.metroUrl = Config.requestUrl;
		enterNumber(MOBILE);
		assertTrue(toast("连接服务器异常"));
		AndroidHost.launch("gz20004", "t4");
		assertEquals("登录信息失效，请返回地铁app重新登录", HomeScreenTest.text(HomeScreenTest.awaitDialog(R.id.btn_confirm), R.id.tv_error));
	}

	@Test
	public void metroUserIdIsSentAsItIs() {
		AndroidHost.phone();
		StubServer.reset();
		// a user id with a character that JSON escapes
		StubServer.registerMetroUser("gz\"20003", "t3", "13900139003");
		SplashActivity home = AndroidHost.launch("gz\"20003", "t3");
		assertTrue(AndroidHost.await(home::isLogined, 30000));
	}
}
