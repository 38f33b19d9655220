/*
 * Shows one bundled HTML page from the app assets in a WebView, chosen by the "title" extra.
 * "metro", "bind_bank_card" and "bank_card" each set a matching heading and page, and any other
 * value leaves both empty.
 */
package com.tordano.metrol.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.synenor.metrolpay.R;

public class CreditLicenceActivity extends BaseActivity {
	private static final String url_bind_bank_card = "file:///android_asset/bind_bank_card.htm";
	private static final String url_metro = "file:///android_asset/metro_cloud_card.htm";
	private static final String url_bank_card = "file:///android_asset/bank_instruction.html";

	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static CreditLicenceActivity instance;
	private WebView wv_register;
	TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_licence);
		instance = this;
		initView();

	}

	private void initView() {
		wv_register = (WebView) findViewById(R.id.wv_lincence);
		tv_title = (TextView) findViewById(R.id.tv_title);
		WebSettings wv_setting = wv_register.getSettings();
		wv_setting.setJavaScriptEnabled(true);
		// Pages that do not declare their own charset are decoded as GBK.
		wv_setting.setDefaultTextEncodingName("gbk");
		Bundle bundle = getIntent().getExtras();

		// Without extras nothing is loaded; with extras, a "title" string must be present.
		if (bundle != null) {
			String title = bundle.getString("title");
			if (title.equals("metro")) {
				tv_title.setText("地铁云卡业务使用须知");
				wv_register.loadUrl(url_metro);
			} else if (title.equals("bind_bank_card")) {
				tv_title.setText("广州地铁云卡服务协议");
				wv_register.loadUrl(url_bind_bank_card);
			} else if (title.equals("bank_card")) {
				tv_title.setText("银行卡使用说明");
				wv_register.loadUrl(url_bank_card);
			}

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish is called after the default back handling.
		finish();
	}
}
