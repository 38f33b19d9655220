/*
 * Application singleton that loads service settings from assets at startup, creates the cloud card
 * bound to the configured merchant and terminal, and starts the background service. Other code
 * reaches it through the static instance field set in onCreate, and through a lazily built shared
 * Volley queue. The card balance, card info and last transaction are cached in the "user_info"
 * preferences file. loadConfig runs before initCloud so that the Config values and CloudCard.URL
 * already come from the file when the cloud card is created.
 */
package com.tordano.metrol;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evmetix.library.CloudCard;
import com.evmetix.library.CloudError;
import com.evmetix.library.callback.ApplicationListener;
import com.evmetix.library.model.Card;
import com.evmetix.library.model.TransportationCard;
import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.config.Config;
import com.tordano.metrol.model.UserInfo;
import com.tordano.metrol.service.JDService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class GlobalAppliction extends Application {

	public static GlobalAppliction instance;
	private static RequestQueue requestQueue;

	public UserInfo userInfo = new UserInfo();
	public CloudCard cloud;
	// 云卡产品列表（JSON数组，card_code / card_type）
	public String cards;
	// 广州地铁版本：不保存卡类型1、2
	public boolean isGZMetrol = true;
	// 开通地铁云卡的金额（元）
	public String openAmt = "14";

	// 与BaseActivity共用的偏好文件
	private SharedPreferences sp;

	@Override
	public void onCreate() {
		super.onCreate();
		// getRequestQueue builds the queue from instance, so the queue can only be created after
		// onCreate has run.
		instance = this;
		sp = getSharedPreferences("user_info", Context.MODE_PRIVATE);
		loadConfig();
		// HceService在字段初始化时就要用到云卡，所以启动时立即创建
		initCloud();
		// 与开机广播一样启动后台服务
		startService(new Intent(this, JDService.class));
	}

	/**
	 * Synchronized so that concurrent first callers create only one queue, which then lives for
	 * the rest of the process.
	 */
	public static synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(instance);
		}
		return requestQueue;
	}

	/**
	 * 读取assets/config.properties中的服务地址、商户号、终端号和密钥
	 */
	private void loadConfig() {
		Properties p = new Properties();
		try {
			InputStream in = getAssets().open("config.properties");
			p.load(in);
			in.close();
		} catch (IOException e) {
			Utils.printException(e);
		}
		// If the file is missing or cannot be read, the exception is only logged and p stays
		// empty. Every getProperty below then returns its default, which is the current static
		// value, so each setting keeps its compiled value.
		Config.requestUrl = p.getProperty("requestUrl", Config.requestUrl);
		Config.wxreqUrl = p.getProperty("wxreqUrl", Config.wxreqUrl);
		Config.metroUrl = p.getProperty("metroUrl", Config.metroUrl);
		Config.merchantNum = p.getProperty("merchantNum", Config.merchantNum);
		Config.terminalNo = p.getProperty("terminalNo", Config.terminalNo);
		Config.appkey = p.getProperty("appkey", Config.appkey);
		Config.appsecret = p.getProperty("appsecret", Config.appsecret);
		Config.key = p.getProperty("key", Config.key);
		CloudCard.URL = p.getProperty("cloudUrl", CloudCard.URL);
	}

	/**
	 * 创建云卡，以商户号和终端号绑定
	 */
	public void initCloud() {
		// getClient reads Config.merchantNum and Config.terminalNo each time it is called rather
		// than once at creation, so later changes to Config are seen.
		cloud = CloudCard.getInstance(this, new ApplicationListener() {
			@Override
			public Client getClient() {
				return new Client() {
					@Override
					public String getAppid() {
						return Config.merchantNum;
					}

					@Override
					public String getTerminal() {
						return Config.terminalNo;
					}
				};
			}

			@Override
			public void onSuccess() {
				Utils.print("cloud bind success");
			}

			@Override
			public void onError(CloudError error) {
				Utils.print("cloud bind error--" + error.name());
			}
		});
	}

	public CloudCard getCloudCard() {
		return cloud;
	}

	public String getCards() {
		return cards;
	}

	/**
	 * 记录当前云卡的余额和卡信息；null表示换了用户，清除上一张卡的记录
	 */
	public void setCard(Card card) {
		// Both branches commit the same editor. null removes the three cached keys; a card without
		// transportation data changes nothing. For example, logic id 12345 with balance 10.00
		// stores cardinfo as "12345 ¥ 10.00".
		SharedPreferences.Editor editor = sp.edit();
		if (card == null) {
			editor.remove("cardbalance");
			editor.remove("cardinfo");
			editor.remove("lasttrans");
		} else {
			// Needs cloud, which onCreate creates before any caller can get here.
			TransportationCard tcard = cloud.getTransportationCard(card);
			if (tcard != null) {
				editor.putString("cardbalance", tcard.getBalance());
				editor.putString("cardinfo", String.format("%s ¥ %s", tcard.getLogicId(), tcard.getBalance()));
			}
		}
		editor.commit();
	}

	/**
	 * @return 云卡余额（元），没有时为""
	 */
	public String getCardBalance() {
		return sp.getString("cardbalance", "");
	}

	public void setCardBalance(String balance) {
		// Overwrites the same key that setCard fills but leaves cardinfo alone, so that text still
		// shows the balance from the last setCard.
		sp.edit().putString("cardbalance", balance).commit();
	}

	/**
	 * @return "卡号 ¥ 余额"，与BaseActivity.setCardInfo写入的相同
	 */
	public String getCardInfo() {
		return sp.getString("cardinfo", "");
	}

	public String getLastTrans() {
		return sp.getString("lasttrans", "");
	}

	public void setLastTrans(String lasttrans) {
		sp.edit().putString("lasttrans", lasttrans).commit();
	}

	public void setBalance(String amount) {
		// Writes the key "balance", which is separate from "cardbalance" and is not removed by
		// setCard(null).
		sp.edit().putString("balance", amount).commit();
	}
}
