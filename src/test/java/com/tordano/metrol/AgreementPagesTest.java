/*
 * Starts CreditLicenceActivity once per title extra and checks the heading text, the asset URL its
 * WebView last loaded, and that the asset file exists.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.CreditLicenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CreditLicenceActivity shows the page of each title the app passes. */
@RunWith(RobolectricTestRunner.class)
public class AgreementPagesTest {

	@Test
	public void eachTitleLoadsItsPage() throws Exception {
		AndroidHost.phone();
		String[][] pages = {{"metro", "地铁云卡业务使用须知", "metro_cloud_card.htm"},
				{"bind_bank_card", "广州地铁云卡服务协议", "bind_bank_card.htm"},
				{"bank_card", "银行卡使用说明", "bank_instruction.html"}};
		for (String[] page : pages) {
			// setup() takes the activity through create, start and resume, so the page load has
			// already been requested.
			Activity a = Robolectric.buildActivity(CreditLicenceActivity.class, new Intent().putExtra("title", page[0])).setup().get();
			assertEquals(page[1], ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
			WebView web = a.findViewById(R.id.wv_lincence);
			assertEquals("file:///android_asset/" + page[2], shadowOf(web).getLastLoadedUrl());
			// Opening the asset throws if the file is absent, so a missing page fails here even
			// when the URL assertion passed.
			a.getAssets().open(page[2]).close();
		}
	}
}
