/*
 * Stands in for Android around Audio540269 in Robolectric tests. launch() patches Robolectric so
 * that each bind returns the binder of a single service instance, drops the bogus start records
 * that binds create, builds the activity from the launcher intent and settles. The services map
 * holds one instance per service class, shared by started intents in deliver() and by binds in
 * answerBind(), so tests reach the same object the screen talks to. settle(), called after every
 * test action, repeats a fixed cycle until nothing changes or 10 s pass. Each pass feeds queued
 * start intents to their services, idles the main looper and waits for the AsyncTask work counted
 * in PENDING.
 */
package com.cydalio.songs.pilal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Runs Audio540269 as Android would: launcher intent, started services, bound services, background work. */
public class Host {
	public Audio540269 activity;
	public ActivityController<Audio540269> controller;
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Raised before each delivery, so the first onStartCommand gets start id 1 and every later one
	 * a new id.
	 */
	private int startId;

	public static Host launch() {
		return launch(null);
	}

	/** AsyncTasks handed to the pool and not yet done (a task being handed to a worker is not yet "active") */
	private static final AtomicInteger PENDING = new AtomicInteger();

	public static Host launch(Bundle saved) {
		// The count rises before the task reaches the pool and falls in finally, so a task that
		// throws still leaves PENDING balanced.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			PENDING.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					r.run();
				} finally {
					PENDING.decrementAndGet();
				}
			});
		});
		// every data source plays, 2 s long
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Host h = new Host();
		ShadowApplication sa = shadowOf(app);
		// Unbinding then does not call onServiceDisconnected, which Android only calls when a
		// bound service's process dies.
		sa.setUnbindServiceCallsOnServiceDisconnected(false);
		// Robolectric lists bound intents among the started ones; Android starts nothing for a bind
		ShadowInstrumentation si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		ReflectionHelpers.setField(si, "startedServices", Collections.synchronizedList(new ArrayList<Intent.FilterComparison>() {
			@Override
			public boolean add(Intent.FilterComparison intent) {
				// Looks at the six innermost frames of the adding call. copyOf pads a shorter
				// stack with nulls, hence the null check. An add made from bindService is refused,
				// so settle() never delivers a bind as a start.
				for (StackTraceElement e : Arrays.copyOf(new Throwable().getStackTrace(), 6)) {
					if (e != null && e.getMethodName().equals("bindService")) {
						return false;
					}
				}
				return super.add(intent);
			}
		}));
		// bindService is answered with the service's own binder (any of its actions)
		String a = "com.cydalio.songs.pilal.audio.action.";
		// Each action is registered as its own intent because binds are matched by intent. The
		// leading null becomes an action-less intent, which covers binds that carry no action.
		h.answerBind(AudioService.class, null, a + "START", a + "PLAY", a + "PAUSE", a + "STOP", a + "PREV", a + "NEXT");
		h.answerBind(AudioCacheService.class, (String) null, "com.cydalio.songs.pilal.AudioCache.action.START");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		h.controller = Robolectric.buildActivity(Audio540269.class, launcher);
		// setup() runs create, start, postCreate, resume and makes the window visible; the saved
		// bundle variant also restores state.
		h.controller = saved == null ? h.controller.setup() : h.controller.setup(saved);
		h.activity = h.controller.get();
		h.settle();
		return h;
	}

	/**
	 * recreate() destroys the instance and builds a new one, so activity must be refreshed before
	 * tests touch views again.
	 */
	public Host recreate() {
		controller.recreate();
		activity = controller.get();
		settle();
		return this;
	}

	private void answerBind(Class<? extends Service> cls, String... actions) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, cls);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, cls);
			// service() creates the instance on first use, so binds and started intents end up at
			// the same object.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(cls).onBind(intent));
		}
	}

	/** The running instance of a project service, created on first use. */
	public <T extends Service> T service(Class<T> cls) {
		Service s = services.get(cls);
		if (s == null) {
			// Only onCreate runs here; the service is started later by deliver() or bound by the
			// screen.
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
		}
		return cls.cast(s);
	}

	/** Hands started-service intents to their services and runs main-looper and background work until all is quiet. */
	public void settle() {
		ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
		// One deadline for the whole call, shared by the outer passes and the inner wait for
		// background work.
		long deadline = System.currentTimeMillis() + 10000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < deadline) {
			busy = false;
			Intent intent;
			while ((intent = sa.getNextStartedService()) != null) {
				busy = true;
				deliver(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			// PENDING covers tasks still being handed over, while the pool's active count and
			// queue cover tasks already inside it.
			while ((PENDING.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline) {
				busy = true;
				sleep();
			}
			// Another pass is needed when background work posted main-thread messages or started
			// services. The loop ends only after a pass that found nothing to do and nothing new.
			busy |= !shadowOf(Looper.getMainLooper()).isIdle() || sa.peekNextStartedService() != null;
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		// Implicit intents and unknown classes are skipped rather than failing the test.
		if (intent.getComponent() == null) {
			return;
		}
		Class<? extends Service> cls;
		try {
			cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return;
		}
		Service s = service(cls);
		s.onStartCommand(intent, 0, ++startId);
		if (s instanceof IntentService) {
			// onHandleIntent runs on the service's worker thread: wait until it is done
			shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the waiting loop still ends by the deadline.
			Thread.currentThread().interrupt();
		}
	}
}
