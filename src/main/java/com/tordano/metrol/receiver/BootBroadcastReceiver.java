/*
 * Starts the app's two background services when this receiver fires. JDService is started if it is
 * absent; if it is already running, it is nudged with a "com.synenor.service" broadcast instead.
 * ProcessService is started if it is absent. A second identical broadcast then goes out
 * unconditionally. JDService's receiver reads only the "actiontype" extra, so the "status" extra
 * carried here falls back to actiontype 1, a card refresh.
 */
package com.tordano.metrol.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;

import com.tordano.metrol.Utils.Utils;
import com.tordano.metrol.service.HceService;
import com.tordano.metrol.service.JDService;
import com.tordano.metrol.service.ProcessService;

public class BootBroadcastReceiver extends BroadcastReceiver {

	public static final int ALARM = 0;
	public static final int PROCESS = 0;

	private Context context;

	/**
	 * 重写 onReceive 方法
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Utils.print("receive--boot");
		if (!Utils.isServiceRunning(context, JDService.class.getName())) {
			Intent service = new Intent(context, JDService.class);
			context.startService(service);
		}else{
			Intent intent_card = new Intent("com.synenor.service");
			intent_card.putExtra("status",1);
			context.sendBroadcast(intent_card);
		}
		if (!Utils.isServiceRunning(context, ProcessService.class.getName())) {
			Intent service = new Intent(context, ProcessService.class);
			context.startService(service);
		}
		// This broadcast is sent even when JDService was started just above. startService is
		// asynchronous, so that new instance may not have registered its receiver yet.
		Intent intent_card = new Intent("com.synenor.service");
		intent_card.putExtra("status",1);
		context.sendBroadcast(intent_card);
	}

	private void startThread() {
		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Utils.print("开始上传");

				}
			});
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {

		}
	}

	/**
	 * Checks whether HceService is the default NFC payment service and opens the system screen to
	 * choose it if not. Any exception, for example on a device without NFC, is swallowed so the
	 * caller carries on.
	 */
	public void checkIsDefaultApp(Context context) {
		try {
			CardEmulation cardEmulationManager =
					CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(context));
			ComponentName paymentServiceComponent =
					new ComponentName(context, HceService.class.getCanonicalName());
			boolean isDefault =
					cardEmulationManager.isDefaultServiceForCategory(
							paymentServiceComponent, CardEmulation.CATEGORY_PAYMENT);
			if (!isDefault) {
				//应用不是默认的NFC付款应用
				//打开默认应用选择页面
				Intent intent = new Intent(CardEmulation.ACTION_CHANGE_DEFAULT);
				intent.putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT);
				intent.putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, paymentServiceComponent);
				context.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}
}
