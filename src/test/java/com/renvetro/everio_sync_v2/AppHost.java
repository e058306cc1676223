/*
 * Test driver that stands in for Android around the app. Each user action (click, back, rotate,
 * notification tap) ends in pump. pump alternates step, which carries out one pending request to
 * the system, with running the main looper. Screens live on a stack of Entry, top first, and their
 * results wait on the caller's entry until it is back on top. Services live in a map with one
 * controller per class, created on first use or on a start request. close must run after each
 * test.
 */
package com.renvetro.everio_sync_v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import media.MediaStandIn;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part for the app under Robolectric: an activity stack that starts, finishes and
 * hands back results as the activity manager does, and the app's services created, started, bound
 * and destroyed as the system does, with the media provider stand-in in place. Intents for other
 * apps are only recorded.
 */
public class AppHost {

	/**
	 * caller is the activity that was on top when this one started, or null. A requestCode of -1
	 * means no result is sent back.
	 */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		int requestCode;
		/** Results of screens it started that finished below the top, handed over on its return. */
		final List<Runnable> results = new ArrayList<Runnable>();
	}

	/**
	 * Cap on the total looper time that one pump advances by itself, summed over all its rounds.
	 */
	private static final long SHORT_WAIT_MS = 300;

	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents the app sent to other apps (Wi-Fi settings, viewers, the store). */
	public final List<Intent> outside = new ArrayList<Intent>();
	/** Every screen the app opened, in order. */
	public final List<Class<?>> opened = new ArrayList<Class<?>>();
	/**
	 * The head is the top screen: peek, push and pop all work at the head.
	 */
	private final ArrayDeque<Entry> stack = new ArrayDeque<Entry>();
	private final Map<Class<?>, ServiceController<? extends Service>> services =
			new HashMap<Class<?>, ServiceController<? extends Service>>();

	/** Taps the launcher icon: MainActivity's MAIN/LAUNCHER intent, resolved from the manifest. */
	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MediaStandIn.register();
		// External storage is there, as on a phone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Creating CameraService1 first registers its binder before MainActivity can bind to it.
		service(CameraService1.class);
		// requestCode -1 means the first screen returns no result.
		start(new IntentForResult(intent, -1));
		pump();
		return top();
	}

	/** Launches on a fresh install, accepts the licence and waits for the top screen. */
	public Activity toTopScreen() {
		launch();
		click(R.id.eula_btn_ok);
		// The wait is 5000 ms at most. The screen on top is returned even if the wait ran out.
		pumpUntil(() -> isOnTop(TopScreenActivity.class), 5000);
		return top();
	}

	/** Taps the view with this id on the top screen. */
	public void click(int id) {
		// An id that is not on the top screen makes findViewById return null, and the call then
		// throws NullPointerException.
		top().findViewById(id).performClick();
		pump();
	}

	/** Taps the visible view that shows this text on the top screen. */
	public void click(String text) {
		View v = find(top().getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no view shows " + text + " on " + top());
		}
		v.performClick();
		pump();
	}

	/**
	 * Searches depth first in child order and returns the first match. A view that is not VISIBLE
	 * is skipped together with all its children. Text must match as a whole, for example "OK" does
	 * not match "OK!".
	 */
	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public Activity top() {
		Entry e = stack.peek();
		// Null once the stack is empty, for example after the last screen has finished.
		return e == null ? null : e.controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T running(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		// The cast holds because each controller is stored under the class it was built from.
		return c == null ? null : (T) c.get();
	}

	public void back() {
		top().onBackPressed();
		pump();
	}

	/** Turns the device ("land" or "port"): the top screen is recreated with its saved state. */
	public void rotate(String orientation) {
		// The "+" prefix adds the qualifier to the current configuration instead of replacing it.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		// Robolectric's recreation leaves the new screen out of any window; Android shows it.
		stack.peek().controller.configurationChange().visible();
		pump();
	}

	/** A system window covers the top screen for a moment: it pauses, then resumes. */
	public void coverAndUncover() {
		stack.peek().controller.pause();
		pump();
		stack.peek().controller.resume();
		pump();
	}

	/**
	 * Ends the app as its process going would: the screen on top pauses and every service is
	 * destroyed, so that no connection of this test reaches the next one's main looper.
	 */
	public void close() {
		// Only the top screen can be resumed. Screens below it were already stopped when the next
		// screen started.
		if (stack.peek() != null) {
			stack.peek().controller.pause();
		}
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		// Clearing the map makes running return null for every service afterwards.
		services.clear();
	}

	/** Taps the foreground notification of this service: the system sends its content intent. */
	public void tapNotification(Class<? extends Service> cls) {
		try {
			// The activity start that the PendingIntent causes is carried out by the pump that
			// follows.
			shadowOf(running(cls)).getLastForegroundNotification().contentIntent.send();
		} catch (android.app.PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		pump();
	}

	/** Runs what is due on the main looper and carries out what the app asked of the system. */
	public void pump() {
		long waited = 0;
		// 200 rounds bound a pump even if the app keeps posting new work.
		for (int i = 0; i < 200; i++) {
			// What the system was asked for comes first, as a started service starts before a
			// bind connects.
			boolean did = step();
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			main.idle();
			// Short waits (retries, posted work) pass too, 300 ms in all; longer ones need pumpUntil.
			long wait = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			if (wait > 0 && waited + wait <= SHORT_WAIT_MS) {
				main.idleFor(Duration.ofMillis(wait));
				waited += wait;
				did = true;
			}
			// When nothing moved, one more step catches requests raised by the last idle. pump
			// returns only if that step also finds nothing.
			if (!did && !step()) {
				return;
			}
		}
	}

	/** Pumps while time goes on, in real time and on the main looper's clock, until cond holds. */
	public boolean pumpUntil(BooleanSupplier cond, long timeoutMs) {
		// The deadline is wall-clock time. Each round also sleeps 20 ms for real and moves the
		// looper clock 50 ms, so the app's background threads get real time while delayed
		// main-looper work comes due sooner.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			if (cond.getAsBoolean()) {
				return true;
			}
			// The condition is checked after the pump that follows the deadline, so a state
			// reached just in time still counts.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	public boolean isOnTop(Class<? extends Activity> cls) {
		return top() != null && top().getClass() == cls;
	}

	/**
	 * Does at most one thing per call, in this order: a self-stopped service, a service start, a
	 * service stop, an activity start, then a finished screen. It returns true if it did
	 * something.
	 */
	private boolean step() {
		// A service that stopped itself is gone before a later start reaches it: that start makes
		// a new one, as on the device.
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> s : services.entrySet()) {
			if (shadowOf(s.getValue().get()).isStoppedBySelf()) {
				destroy(s.getKey());
				return true;
			}
		}
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			ServiceController<? extends Service> c = service(classOf(started.getComponent()));
			// Every start uses flags 0 and startId 1.
			c.withIntent(started).startCommand(0, 1);
			return true;
		}
		Intent stopped = shadowOf(app).getNextStoppedService();
		if (stopped != null) {
			destroy(classOf(stopped.getComponent()));
			return true;
		}
		IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
		if (next != null) {
			start(next);
			return true;
		}
		// A screen that finished anywhere in the stack is removed, not only the top one.
		for (Iterator<Entry> it = stack.iterator(); it.hasNext();) {
			Entry e = it.next();
			if (e.controller.get().isFinishing()) {
				// This is computed before the removal, because stack.peek changes once e is gone.
				boolean wasTop = e == stack.peek();
				it.remove();
				// A screen below the top was already stopped, so only the top one can still be
				// resumed and needs pausing.
				if (wasTop && e.controller.get().isResumed()) {
					e.controller.pause();
				}
				e.controller.stop().destroy();
				for (Entry caller : stack) {
					// A result is queued only when the screen was started with a request code of 0
					// or more and its caller is still on the stack; otherwise it is dropped. The
					// Runnable reads the result code and intent when it runs.
					if (e.requestCode >= 0 && e.caller == caller.controller.get()) {
						caller.results.add(() -> shadowOf(e.caller).receiveResult(e.intent,
								shadowOf(e.controller.get()).getResultCode(),
								shadowOf(e.controller.get()).getResultIntent()));
					}
				}
				// Only removing the top screen brings another screen to the front. Removing one
				// below changes nothing that is shown.
				if (wasTop && stack.peek() != null) {
					ActivityController<? extends Activity> below = stack.peek().controller;
					below.restart();
					// Results are delivered after restart and before resume, the order in which
					// Android delivers onActivityResult.
					stack.peek().results.forEach(Runnable::run);
					stack.peek().results.clear();
					// As Android's performResumeActivity: one that finished on its result stays unresumed.
					if (!below.get().isFinishing()) {
						below.resume().postResume();
					}
				}
				return true;
			}
		}
		return false;
	}

	private void start(IntentForResult request) {
		ComponentName cn = request.intent.getComponent();
		// Implicit intents, which have no component, and intents for other packages are only
		// recorded, for example Settings.ACTION_WIFI_SETTINGS.
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			outside.add(request.intent);
			return;
		}
		Class<? extends Activity> cls = classOf(cn).asSubclass(Activity.class);
		// Finds the instance nearest the top and destroys it together with every screen above it.
		// A new instance is then created, as Android does for the standard launch mode.
		if ((request.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (Entry e : stack) {
				if (e.controller.get().getClass() == cls) {
					while (stack.peek() != e) {
						stack.pop().controller.pause().stop().destroy();
					}
					stack.pop().controller.pause().stop().destroy();
					break;
				}
			}
		}
		Entry top = stack.peek();
		if (top != null) {
			// The old top pauses before the new screen is set up and stops afterwards, matching
			// Android's order.
			top.controller.pause();
		}
		Entry e = new Entry();
		e.caller = top == null ? null : top.controller.get();
		e.intent = request.intent;
		e.requestCode = request.requestCode;
		opened.add(cls);
		// setup takes the new screen through create, start, postCreate and resume, and makes it
		// visible.
		e.controller = Robolectric.buildActivity(cls, request.intent).setup();
		if (top != null) {
			top.controller.stop();
		}
		stack.push(e);
	}

	private ServiceController<? extends Service> service(Class<?> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			// create runs the service's onCreate right away. A service is created only once per
			// class until destroy removes it.
			c = Robolectric.buildService(cls.asSubclass(Service.class)).create();
			services.put(cls, c);
			// Per service: the plain setter holds one binder for every bind, so a second service
			// (DownloadService, no binder) would hand null to the screens binding CameraService1.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
					new ComponentName(app, cls), c.get().onBind(new Intent(app, cls)));
		}
		return c;
	}

	private void destroy(Class<?> cls) {
		// The controller is removed before it is destroyed, so a later start request creates a
		// fresh instance.
		ServiceController<? extends Service> c = services.remove(cls);
		if (c != null) {
			c.destroy();
		}
	}

	private static Class<?> classOf(ComponentName cn) {
		try {
			// The class named by the component must be loadable on the test classpath.
			return Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
