/*
 * Fills the bind-card form and submits it with one certificate number and phone at a time,
 * comparing what it does. The result is either the simple name of the screen it starts or the
 * toast it shows when a rule fails. The started field keeps the last submit's intent, from which
 * the parameters handed to the code screen are read.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.BindCardComfirmActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules BindCardComfirmActivity applies before it asks for the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class BindCardRulesTest {
	private BindCardComfirmActivity form;

	@Test
	public void agreementCertificateAndPhoneRules() throws Exception {
		AndroidHost.phone();
		form = Robolectric.buildActivity(BindCardComfirmActivity.class).setup().get();
		((EditText) form.findViewById(R.id.et_name)).setText("李四");
		((EditText) form.findViewById(R.id.et_bankno)).setText("6222020200009999");

		// With the agreement unticked, otherwise valid fields are refused on that alone.
		assertEquals("请先阅读并勾选协议", submit("44010619900101123x", "13700137000"));
		((CheckBox) form.findViewById(R.id.cb_xieyi)).setChecked(true);
		// A 17- and a 21-character certificate number are refused; 20 and 18 characters pass
		// below.
		assertEquals("证件号码格式错误", submit("44010619900101123", "13700137000"));
		assertEquals("证件号码格式错误", submit("440106199001011234567", "13700137000"));
		// A 10- and a 12-digit phone are refused; 11 digits pass.
		assertEquals("手机号码格式错误", submit("44010619900101123x", "1370013700"));
		assertEquals("手机号码格式错误", submit("44010619900101123x", "137001370001"));
		assertEquals("CheckCodeActivity", submit("44010619900101123456", "13700137000"));
		assertEquals("CheckCodeActivity", submit("44010619900101123x", "13700137000"));

		JSONObject params = new JSONObject(started.getStringExtra("params"));
		// The last submit's lower-case x arrives in upper case.
		assertEquals("44010619900101123X", params.getString("certNo"));
		assertEquals("6222020200009999", params.getString("accountNo"));
		assertEquals("07", started.getStringExtra("actionFlag"));
	}

	private Intent started;

	/** Submits the form: the name of the screen it opens, or else the toast it shows. */
	private String submit(String certNo, String phone) {
		((EditText) form.findViewById(R.id.et_certNum)).setText(certNo);
		((EditText) form.findViewById(R.id.et_phonenum)).setText(phone);
		// Clears older toasts so that a submit showing none returns null rather than a stale text.
		ShadowToast.reset();
		View next = CardFlows.withText(form.getWindow().getDecorView(), "下一步");
		next.performClick();
		// Taking the intent also removes it, so each submit sees only the screen it started
		// itself.
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return started != null ? started.getComponent().getClassName().replaceAll(".*\\.", "") : ShadowToast.getTextOfLatestToast();
	}
}
