/*
 * The stand-in phone that hosts the app under Robolectric: SIM, clock, network, screen, packages
 * and cell, the tbase and netpolicy services, the AOM agent and the policy server. It routes what
 * the app starts as Android would (service intents to the service the manifest resolves or to the
 * AOM agent, activity starts to the activity, alarms when they fall due) and turns console
 * commands into device events. The console and the tests drive the app through run().
 */
package com.skt.device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.INetworkPolicyManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.apra.ApraApplication;
import com.skt.apra.ApraService;
import com.skt.apra.UidRule;
import com.skt.apra.iptables.NetworkPolicyHelper;
import com.skt.tbase.TbaseStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	public static final String PHONE_NUMBER = "01012345678";
	public static final String SIM_SERIAL = "8982050000000000001";
	public static final File DATA = new File(System.getProperty("device.data", "stubs/device/data"));

	public final Application app = RuntimeEnvironment.getApplication();
	public final PolicyServer server = new PolicyServer(DATA);
	public final TbaseStandIn tbase = new TbaseStandIn();
	public final AomAgent agent = new AomAgent(app);
	/** uid to policy, as set through the netpolicy service. */
	public final Map<Integer, Integer> uidPolicies = new LinkedHashMap<Integer, Integer>();

	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private Looper serviceLooper;
	private int startId = 0;
	private String network = "none";
	private boolean roaming = false;
	/** Alarms fired by passTime, by intent and trigger second. */
	private final Set<String> firedAlarms = new HashSet<String>();

	public Device() throws IOException {
		ShadowLog.stream = System.out;
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		ShadowBuild.setManufacturer("samsung");
		shadowOf(telephony).setSimOperator("45005");
		shadowOf(telephony).setSimOperatorName("SKTelecom");
		shadowOf(telephony).setLine1Number(PHONE_NUMBER);
		shadowOf(telephony).setSimSerialNumber(SIM_SERIAL);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		setCell(0x1234503);
		setNetwork("none");
		installPackage(AomAgent.PACKAGE, 10010, 1);
		installPackage("com.example.video", 10050, 1);
		installPackage("com.example.messenger", 10051, 1);

		TbaseStandIn.forgetCachedService();
		ShadowServiceManager.addBinderService("com.skt.tbase.INativeService", com.skt.tbase.INativeService.class, tbase);
		useOwnBinder("com.skt.tbase.INativeService", tbase);
		INetworkPolicyManager netpolicy = (INetworkPolicyManager) Proxy.newProxyInstance(
				INetworkPolicyManager.class.getClassLoader(), new Class<?>[] {INetworkPolicyManager.class},
				(proxy, method, args) -> {
					if (method.getName().equals("setUidPolicy")) {
						uidPolicies.put((Integer) args[0], (Integer) args[1]);
						System.out.println("[netpolicy] setUidPolicy uid=" + args[0] + " policy=" + args[1]);
					}
					return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
				});
		ShadowServiceManager.addBinderService("netpolicy", INetworkPolicyManager.class, netpolicy);
		setStatic(NetworkPolicyHelper.class, "instance", null);

		server.start();
		ApraApplication.setServerAddress(app, PolicyServer.ADDRESS);

		// Robolectric registers manifest receivers without their data schemes; UidRule's filter
		// gets the manifest's "package" scheme back so package broadcasts reach it.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof UidRule && w.intentFilter.countDataSchemes() == 0) {
				w.intentFilter.addDataScheme("package");
			}
		}
	}

	/** Stops the policy server. */
	public void close() {
		server.stop();
	}

	/**
	 * Hands out the stand-in binder itself, not a wrapper, so the app's NativeServiceStub.asInterface
	 * finds no local interface and talks through NativeServiceProxy, as it does on the device.
	 */
	private static void useOwnBinder(String name, android.os.Binder binder) {
		try {
			Field servicesField = ShadowServiceManager.class.getDeclaredField("binderServices");
			servicesField.setAccessible(true);
			Object service = ((Map<?, ?>) servicesField.get(null)).get(name);
			Field cached = service.getClass().getDeclaredField("cachedBinder");
			cached.setAccessible(true);
			cached.set(service, binder);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(Class<?> owner, String name, Object value) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs one console command with all that follows from it and returns what it printed. */
	public String run(String line) throws IOException {
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		StringBuilder out = new StringBuilder();
		switch (w[0]) {
		case "boot":
			broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			break;
		case "setup":
			if (arg.equals("off")) Settings.System.putInt(app.getContentResolver(), "bg_auto_optimization_setup", 0);
			broadcast(new Intent("com.skt.apra.action.SETUP_WIZARD_HAS_RUN"));
			break;
		case "net":
			setNetwork(arg);
			break;
		case "roaming":
			roaming = arg.equals("on");
			shadowOf(telephony).setIsNetworkRoaming(roaming);
			setNetwork(network);
			break;
		case "screen":
			shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(arg.equals("on"));
			broadcast(new Intent(arg.equals("on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
			break;
		case "push":
			agent.push('0', arg);
			break;
		case "aom":
			agent.event(arg);
			break;
		case "sms":
			Intent sms = new Intent("com.skt.push.SMS_PUSH");
			sms.putExtra("msg_body", "1\u000b2\u000b3\u000b4\u000b" + arg);
			broadcast(sms);
			break;
		case "package":
			packageChange(arg.split("\\s+"));
			break;
		case "cell":
			setCell(Integer.parseInt(arg));
			break;
		case "dial":
			dial(arg, out);
			break;
		case "time":
			passTime(Long.parseLong(arg));
			break;
		case "open":
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			break;
		case "notification":
			List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			if (notifications.isEmpty()) {
				out.append("no notification\n");
			} else {
				try {
					notifications.get(notifications.size() - 1).contentIntent.send();
				} catch (android.app.PendingIntent.CanceledException e) {
					out.append("notification intent cancelled\n");
				}
			}
			break;
		case "tap":
			if (!tap(arg)) out.append("nothing titled '" + arg + "' on the screen\n");
			break;
		case "type":
			EditText field = dialogField();
			if (field == null) out.append("no text field\n"); else field.setText(arg);
			break;
		case "back":
			back();
			break;
		case "shot":
			shot(new File(arg));
			out.append("saved " + arg + "\n");
			break;
		case "show":
			settle();
			return state();
		default:
			return "unknown command: " + line + "\n";
		}
		settle();
		if (w[0].matches("open|notification|tap|type|back|dial")) out.append(screen());
		return out.toString();
	}

	// ---- device events

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
	}

	public void setNetwork(String kind) {
		network = kind;
		boolean mobile = kind.equals("mobile");
		boolean wifi = kind.equals("wifi");
		NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, mobile);
		NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(mobile ? mobileInfo : wifi ? wifiInfo : null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		if (mobile || wifi) {
			intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, mobile ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI);
		} else {
			intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		}
		broadcast(intent);
	}

	private NetworkInfo info(int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		info.setRoaming(roaming && type == ConnectivityManager.TYPE_MOBILE);
		return info;
	}

	private void setCell(int cid) {
		GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(1, cid);
		shadowOf(telephony).setCellLocation(location);
	}

	public void installPackage(String name, int uid, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.uid = uid;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void packageChange(String[] a) {
		String change = a[0];
		String name = a[1];
		int uid = Integer.parseInt(a[2]);
		String action;
		if (change.equals("removed")) {
			shadowOf(app.getPackageManager()).removePackage(name);
			action = Intent.ACTION_PACKAGE_FULLY_REMOVED;
		} else {
			installPackage(name, uid, a.length > 3 ? Integer.parseInt(a[3]) : 1);
			action = change.equals("added") ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REPLACED;
		}
		Intent intent = new Intent(action, Uri.fromParts("package", name, null));
		intent.putExtra(Intent.EXTRA_UID, uid);
		broadcast(intent);
	}

	private void dial(String number, StringBuilder out) {
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		call.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		boolean[] placed = {false};
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				placed[0] = getResultData() != null;
			}
		}, null, Activity.RESULT_OK, number, null);
		settle();
		// Robolectric skips the final receiver of an aborted broadcast; Android runs it, and a
		// call whose number was cleared is not placed.
		out.append(placed[0] ? "calling " + number + "\n" : "call cancelled\n");
	}

	/** Moves the clock on by the given minutes and fires the alarms that fall due on the way. */
	private void passTime(long minutes) {
		long end = ShadowSystem.currentTimeMillis() + minutes * 60000L;
		for (ShadowAlarmManager.ScheduledAlarm next = nextDue(end); next != null; next = nextDue(end)) {
			advanceTo(next.getTriggerAtMs());
			fire(next);
		}
		advanceTo(end);
	}

	/**
	 * The earliest alarm due by end that has not fired yet, or null. An alarm fires once for its
	 * intent and trigger time, to the second (the month alarm carries the machine clock's stray
	 * milliseconds): one the app sets again for a time already fired is left pending.
	 */
	private ShadowAlarmManager.ScheduledAlarm nextDue(long end) {
		ShadowAlarmManager.ScheduledAlarm next = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			if (a.getTriggerAtMs() <= end && !firedAlarms.contains(alarmKey(a)) && (next == null || a.getTriggerAtMs() < next.getTriggerAtMs())) next = a;
		}
		if (next != null) firedAlarms.add(alarmKey(next));
		return next;
	}

	private static String alarmKey(ShadowAlarmManager.ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent().toUri(0) + "@" + alarm.getTriggerAtMs() / 1000;
	}

	private void advanceTo(long time) {
		long now = ShadowSystem.currentTimeMillis();
		if (time > now) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(time - now));
	}

	/** Fires one scheduled alarm as AlarmManager would, with all that follows from it. */
	public void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		System.out.println("[device] alarm " + shadowOf(alarm.operation).getSavedIntent().getAction());
		shadowOf(alarms).fireAlarm(alarm);
		settle();
	}

	/** The pending alarm whose intent has the given action, or null. */
	public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		}
		return null;
	}

	// ---- routing

	/** Runs everything the app has started until the device is quiet. */
	public void settle() {
		for (int round = 0; round < 10000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (serviceLooper != null) shadowOf(serviceLooper).idle();
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				startService(service);
				continue;
			}
			Intent activity = shadowOf(app).getNextStartedActivity();
			if (activity != null) {
				open(activity);
				continue;
			}
			if (activity() != null && activity().isFinishing()) {
				activities.remove(activities.size() - 1).pause().stop().destroy();
				continue;
			}
			if (shadowOf(Looper.getMainLooper()).isIdle() && (serviceLooper == null || shadowOf(serviceLooper).isIdle())) return;
		}
		throw new IllegalStateException("the device does not settle");
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		String pkg;
		String name;
		if (intent.getComponent() != null) {
			pkg = intent.getComponent().getPackageName();
			name = intent.getComponent().getClassName();
		} else {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				System.out.println("[device] no service for " + intent);
				return;
			}
			pkg = info.serviceInfo.packageName;
			name = info.serviceInfo.name;
		}
		if (pkg.equals(AomAgent.PACKAGE)) {
			agent.handle(intent);
			return;
		}
		ServiceController<? extends Service> controller = services.get(name);
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, controller);
				if (controller.get() instanceof ApraService) {
					Field looper = ApraService.class.getDeclaredField("mServiceLooper");
					looper.setAccessible(true);
					serviceLooper = (Looper) looper.get(controller.get());
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private void open(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			System.out.println("[device] no activity for " + intent);
			return;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			activities.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the screen

	/** The activity in front, or null. */
	public Activity activity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	private Fragment fragment() {
		Activity a = activity();
		return a == null ? null : a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The dialog open over the activity, or null. */
	public AlertDialog dialog() {
		Activity a = activity();
		if (a == null) return null;
		Fragment f = a.getFragmentManager().findFragmentByTag("dialog");
		if (f instanceof DialogFragment) {
			Dialog d = ((DialogFragment) f).getDialog();
			if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
		}
		return null;
	}

	private EditText dialogField() {
		AlertDialog d = dialog();
		List<View> fields = d == null ? new ArrayList<View>() : views(d.getWindow().getDecorView(), EditText.class);
		return fields.isEmpty() ? null : (EditText) fields.get(0);
	}

	private Menu menu() {
		Activity a = activity();
		if (a == null) return null;
		RoboMenu menu = new RoboMenu(a);
		return a.onCreateOptionsMenu(menu) ? menu : null;
	}

	/** The preferences shown, in list order. */
	public List<Preference> preferences() {
		List<Preference> list = new ArrayList<Preference>();
		Fragment f = fragment();
		if (f instanceof PreferenceFragment && dialog() == null) {
			ListView view = (ListView) f.getView().findViewById(android.R.id.list);
			for (int i = 0; i < view.getAdapter().getCount(); i++) list.add((Preference) view.getAdapter().getItem(i));
		}
		return list;
	}

	private boolean tap(String text) {
		AlertDialog d = dialog();
		if (d != null) return click(d.getWindow().getDecorView(), text);
		Menu menu = menu();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (String.valueOf(item.getTitle()).contains(text)) {
				activity().onOptionsItemSelected(item);
				return true;
			}
		}
		List<Preference> prefs = preferences();
		for (int i = 0; i < prefs.size(); i++) {
			if (String.valueOf(prefs.get(i).getTitle()).contains(text)) {
				ListView view = (ListView) fragment().getView().findViewById(android.R.id.list);
				return shadowOf(view).performItemClick(i);
			}
		}
		return activity() != null && click(activity().getWindow().getDecorView(), text);
	}

	private static boolean click(View root, String text) {
		for (View v : views(root, Button.class)) {
			if (v.isShown() && ((Button) v).getText().toString().contains(text)) return v.performClick();
		}
		return false;
	}

	private static List<View> views(View root, Class<?> type) {
		List<View> found = new ArrayList<View>();
		if (type.isInstance(root)) found.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	private void back() {
		AlertDialog d = dialog();
		if (d != null) {
			d.cancel();
			return;
		}
		Activity a = activity();
		if (a == null) return;
		KeyEvent up = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_TRACKING);
		a.onKeyUp(KeyEvent.KEYCODE_BACK, up);
	}

	/** The screen as text: the activity, its dialog, preferences, buttons and menu. */
	public String screen() {
		Activity a = activity();
		if (a == null) return "[screen] home\n";
		StringBuilder s = new StringBuilder("[screen] " + a.getClass().getSimpleName() + "\n");
		AlertDialog d = dialog();
		if (d != null) {
			ShadowAlertDialog sd = shadowOf(d);
			s.append("  dialog: ").append(sd.getTitle()).append("\n");
			if (sd.getMessage() != null) s.append("    ").append(sd.getMessage()).append("\n");
			EditText field = dialogField();
			if (field != null) s.append("    [").append(field.getText()).append("] hint: ").append(field.getHint()).append("\n");
			for (View b : views(d.getWindow().getDecorView(), Button.class)) {
				if (b.isShown()) s.append("    (").append(((Button) b).getText()).append(")\n");
			}
			return s.toString();
		}
		for (Preference p : preferences()) {
			s.append(p instanceof PreferenceGroup ? "  == " : "  - ").append(p.getTitle());
			if (p.getSummary() != null) s.append(" | ").append(p.getSummary());
			if (p instanceof TwoStatePreference) s.append(((TwoStatePreference) p).isChecked() ? " [x]" : " [ ]");
			if (!p.isEnabled()) s.append(" (disabled)");
			s.append("\n");
		}
		if (!(fragment() instanceof PreferenceFragment)) {
			for (View v : views(a.getWindow().getDecorView(), TextView.class)) {
				if (v.isShown()) s.append(v instanceof Button ? "  (" : "  ").append(((TextView) v).getText()).append(v instanceof Button ? ")\n" : "\n");
			}
		}
		Menu menu = menu();
		for (int i = 0; menu != null && i < menu.size(); i++) s.append("  menu: ").append(menu.getItem(i).getTitle()).append("\n");
		return s.toString();
	}

	private void shot(File file) throws IOException {
		AlertDialog d = dialog();
		View root = d != null ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// ---- state

	/** The app's own preferences. */
	public SharedPreferences prefs() {
		return app.getSharedPreferences("apra", Context.MODE_PRIVATE);
	}

	/** The app's state, the uid policies, the tbase rules, entries and firewall, and pending alarms. */
	public String state() {
		SharedPreferences p = prefs();
		StringBuilder s = new StringBuilder();
		s.append("registration state ").append(p.getInt("registration_state", -1))
				.append(", service state ").append(p.getInt("bg_traffic_service_state", -1))
				.append(", applied policy ").append(p.getInt("applied_policy", 0))
				.append(", session id '").append(p.getString("session_id", "")).append("'")
				.append(", data plan ").append(p.getInt("data_plan", 0))
				.append(", data usage ").append(p.getInt("data_usage_state", 0)).append("\n");
		s.append("uid policies ").append(uidPolicies).append("\n");
		s.append("tbase firewall ").append(tbase.firewallEnabled ? "enabled" : "disabled").append("\n");
		for (String r : tbase.rules) s.append("tbase rule ").append(r).append("\n");
		for (String e : tbase.entries) s.append("tbase entry ").append(e).append("\n");
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			s.append("alarm ").append(Instant.ofEpochMilli(a.getTriggerAtMs())).append(" ").append(i.getAction());
			if (i.getExtras() != null) {
				for (String key : i.getExtras().keySet()) s.append(" ").append(key).append("=").append(i.getExtras().get(key));
			}
			s.append("\n");
		}
		return s.toString();
	}
}
