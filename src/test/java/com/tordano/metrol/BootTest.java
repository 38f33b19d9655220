/*
 * Sends the boot broadcast to the app and checks exactly which services it starts. The names are
 * compared as sorted sets, so order and repeats do not matter.
 */
package com.tordano.metrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tordano.metrol.service.JDService;
import com.tordano.metrol.service.ProcessService;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BootBroadcastReceiver, registered in the manifest, starts the background services. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

	@Test
	public void bootStartsServices() {
		Application app = AndroidHost.phone();
		shadowOf(app).clearStartedServices(); // the app's own start of JDService
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the main looper so the receiver handles the broadcast before the started services
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> started = new TreeSet<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			started.add(i.getComponent().getClassName());
		assertEquals(new TreeSet<>(Set.of(JDService.class.getName(), ProcessService.class.getName())), started);
	}
}
