package com.tordano.metrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Looper;
import android.view.View;

import com.synenor.metrolpay.R;
import com.tordano.metrol.activity.SplashActivity;
import com.tordano.metrol.service.HceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCardEmulation;

import stub.StubServer;

/**
 * The part of Android that Robolectric leaves to the caller: a phone with NFC on and host card
 * emulation, the services that the app asks to start, and time passing on the main thread while
 * the stand-in servers of stubs/ answer.
 */
public final class AndroidHost {
	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

	private AndroidHost() {
	}

	/** NFC on, host card emulation, HceService the default payment service; the servers up. */
	public static Application phone() {
		Application app = RuntimeEnvironment.getApplication();
		running.clear();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		ShadowCardEmulation.setDefaultServiceForCategory(new ComponentName(app, HceService.class),
				CardEmulation.CATEGORY_PAYMENT);
		StubServer.start();
		return app;
	}

	/** Starts each service that the app asked for, as Android would: create once, then onStartCommand. */
	@SuppressWarnings("unchecked")
	public static void startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				try {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				running.put(name, controller);
				List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
				for (String each : running.keySet()) {
					ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
					info.service = new ComponentName(app, each);
					infos.add(info);
				}
				shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(infos);
			}
			controller.withIntent(intent).startCommand(0, 1);
		}
	}

	/** SplashActivity as the metro app starts it, with its user's id and token. */
	public static SplashActivity launch(String userid, String token) {
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("userid", userid).putExtra("token", token);
		return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
	}

	/** The same, once the home screen has finished loading (its progress bar gone). */
	public static SplashActivity home(String userid, String token) {
		SplashActivity home = launch(userid, token);
		View progress = home.findViewById(R.id.my_progress2);
		assertTrue("the home screen did not finish loading",
				await(() -> progress.getVisibility() != View.VISIBLE, 60000));
		return home;
	}

	/** Lets the main thread run and the services start until the condition holds; false after ms. */
	public static boolean await(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			startRequestedServices();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
