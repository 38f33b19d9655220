/*
 * Walks the bind-card flow from the home screen's add button, through the form and the SMS code
 * screen, to the result screen, with follow building each screen from the intent the one before
 * started. A wrong code is tried first on the same code screen. The test checks that it starts no
 * screen and leaves no bound card in the app's user info before the right code is entered. The
 * bound card is then checked in three places: the user info, the home screen's pay way, and the
 * backend as another client queries it.
 */
package com.tordano.metrol;

import static com.tordano.metrol.CardFlows.follow;
import static com.tordano.metrol.CardFlows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.BindCardComfirmActivity;
import com.tordano.metrol.activity.BindCardResultActivity;
import com.tordano.metrol.activity.CheckCodeActivity;
import com.tordano.metrol.activity.SplashActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** A bank card bound from the home screen with the SMS code; a wrong code binds nothing. */
@RunWith(RobolectricTestRunner.class)
public class BindBankCardTest {

	@Test
	public void bindBankCardWithSmsCode() throws Exception {
		AndroidHost.phone();
		SplashActivity home = CardOwner.home("gz40001", "13900139002");
		// Drops the screens started while logging in, so follow sees only the form.
		CardFlows.lastStarted();
		home.findViewById(R.id.iv_add).performClick();

		BindCardComfirmActivity form = follow(BindCardComfirmActivity.class);
		// the bank types come from the backend: the first is preset, 选择银行卡类型 lists them all
		assertTrue(AndroidHost.await(() -> "银联卡  信用卡".equals(text(form, R.id.tv_cardType)), 10000));
		form.findViewById(R.id.tv_cardType).performClick();
		assertEquals("[银联卡  信用卡, 银联储蓄卡  储蓄卡]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		((EditText) form.findViewById(R.id.et_name)).setText("张三");
		((EditText) form.findViewById(R.id.et_certNum)).setText("44010619900101123x");
		EditText cardNo = form.findViewById(R.id.et_bankno);
		cardNo.setText("6222020200005678");
		// The field regroups the digits in fours as they are typed.
		assertEquals("6222 0202 0000 5678", cardNo.getText().toString());
		((EditText) form.findViewById(R.id.et_phonenum)).setText("13700137000");
		((CheckBox) form.findViewById(R.id.cb_xieyi)).setChecked(true);
		CardFlows.withText(form.getWindow().getDecorView(), "下一步").performClick();

		CheckCodeActivity check = follow(CheckCodeActivity.class);
		assertEquals("(+86) 13700137000", text(check, R.id.tv_phonenum));
		// The code goes to the phone typed on the form, not to the login mobile.
		assertTrue(AndroidHost.await(() -> StubServer.lastSmsCode("13700137000") != null, 20000));
		String code = StubServer.lastSmsCode("13700137000");
		EditText codeField = check.findViewById(R.id.et_validateCode);
		// Flips only the first digit, 0 to 1 and anything else to 0, so the code keeps its length
		// but never matches: 4821 becomes 0821, and 0821 becomes 1821.
		codeField.setText(code.startsWith("0") ? "1" + code.substring(1) : "0" + code.substring(1));
		check.findViewById(R.id.btn_confirm).performClick();
		assertTrue(AndroidHost.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// Nothing was started, so the wrong code keeps the user on this screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(GlobalAppliction.instance.userInfo.getBindcards().isEmpty());

		codeField.setText(code);
		check.findViewById(R.id.btn_confirm).performClick();
		assertTrue(AndroidHost.await(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()), 20000));
		BindCardResultActivity result = follow(BindCardResultActivity.class);
		assertEquals("绑卡成功", text(result, R.id.tv_result));
		assertEquals("6222020200005678", GlobalAppliction.instance.userInfo.getBindcards().get(0).getBankNo());
		assertEquals("银联卡 (**** 5678)", home.getPayWay());
		String customerId = GlobalAppliction.instance.userInfo.getCustomerId();
		assertEquals("6222020200005678", CardFlows.backend("tranCode", "pay_action_000013", "customerId", customerId)
				.getString("tranAccount"));
	}
}
