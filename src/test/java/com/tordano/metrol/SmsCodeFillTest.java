/*
 * Sends CheckCodeActivity two SMS broadcasts built as raw PDUs and checks that the code field
 * stays empty for a mobile sender and is filled for a 106 sender.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.CheckCodeActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CheckCodeActivity fills in the code from an SMS only when it comes from a 106 service number. */
@RunWith(RobolectricTestRunner.class)
public class SmsCodeFillTest {

	@Test
	public void codeTakenOnlyFromServiceNumbers() {
		AndroidHost.phone();
		Intent bind = new Intent().putExtra("actionFlag", "07").putExtra("phonenum", "13700137000")
				.putExtra("bankno", "6222020200009999").putExtra("bankname", "银联卡");
		CheckCodeActivity check = Robolectric.buildActivity(CheckCodeActivity.class, bind).setup().get();
		EditText code = check.findViewById(R.id.et_validateCode);

		sms("13800138000", "【地铁云卡】您的验证码：(111111)，请勿泄露");
		// Nothing is filled for an ordinary mobile number.
		assertEquals("", code.getText().toString());
		sms("10690123456", "【地铁云卡】您的验证码：(482913)，请勿泄露");
		assertEquals("482913", code.getText().toString());
	}

	/** An SMS-DELIVER PDU (3GPP, UCS-2 text) as the radio hands it to the system. */
	private static void sms(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		// The address length counts digits, not bytes: 11 for both senders here.
		pdu.write(from.length());
		pdu.write(0x81);
		// An odd digit count is padded with F to fill the last byte.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits go in swapped pairs: "10690123456F" gives 0x01, 0x96, 0x10 and so on.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x08);
		pdu.writeBytes(new byte[] {0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0x23});
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// One length byte holds the UTF-16 byte count, two per character, so a body must stay
		// within 127 characters.
		pdu.write(text.length);
		pdu.writeBytes(text);
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()});
		// the system hands SMS_RECEIVED only to apps that hold RECEIVE_SMS
		RuntimeEnvironment.getApplication().sendBroadcast(received, Manifest.permission.RECEIVE_SMS);
		AndroidHost.await(() -> true, 0);
	}
}
