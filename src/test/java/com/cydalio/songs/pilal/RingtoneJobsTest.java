/*
 * Drives the activity's context menu and the ringtone service through Robolectric, and checks what
 * each path leaves behind. A successful path leaves a file copied into the public ringtone,
 * notification or alarm folder, a row in the stub media provider, a RINGTONE_SET local broadcast
 * and a new system default for the type. setUp installs the provider, mounts storage, grants the
 * storage permission and collects every RINGTONE_SET or ERROR broadcast into results in arrival
 * order. A refused permission, write-settings grant, telephony or storage must leave results
 * empty, and assertSet or assertNothingSet is how each test reads the outcome.
 */
package com.cydalio.songs.pilal;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.*;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest {
	/**
	 * Spells out the service's full class name with a trailing dot; every action and extra key in
	 * these tests is this prefix plus a suffix.
	 */
	static final String SVC = "com.cydalio.songs.pilal.SetRingtoneService.";

	/** Robolectric has no media provider: this one keeps rows and tells their MIME type, as a device's does. */
	public static class MediaStub extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		/**
		 * Maps the URI's trailing id back to rows[id - 1], so only ids handed out by insert are
		 * valid; query always yields null, so nothing is read back through a cursor.
		 */
		public String getType(Uri u) { return rows.get((int) ContentUris.parseId(u) - 1).getAsString(AudioColumns.MIME_TYPE); }
		/**
		 * The id is the list size after the add, so the first insert gets id 1 and the second id
		 * 2, which is the n that assertSet expects.
		 */
		public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	Application app;
	MediaStub media;
	Host host;
	Audio540269 a;
	/**
	 * Filled by the receiver registered in setUp; assertSet removes from the front, so each check
	 * consumes exactly one broadcast.
	 */
	final List<Intent> results = new ArrayList<>();

	@Before
	public void setUp() {
		// Registered under the "media" authority, so inserts into Media.EXTERNAL_CONTENT_URI reach
		// this stub.
		media = Robolectric.setupContentProvider(MediaStub.class, "media");
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		host = Host.launch();
		a = host.activity;
		app = a.getApplication();
		// Granted by default so tests not about permissions skip the request;
		// storagePermissionIsAskedThenTheChoiceGoesOn revokes it first.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(SVC + "RINGTONE_SET");
		filter.addAction(SVC + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { results.add(i); }
		}, filter);
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarm() throws Exception {
		// The three arrays are parallel: index i pairs a RingtoneManager type, its public folder
		// and its MediaStore flag column, and row i is selected through menu group i + 1 (1
		// ringtone, 2 notification, 3 alarm).
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		String[] dirs = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
		String[] flags = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
		for (int i = 0; i < 3; i++) {
			assertTrue(a.onContextItemSelected(rowItem(i, i + 1))); // row i, group i + 1
			host.settle();
			String name = "track" + (i + 1) + ".wav";
			assertArrayEquals(a.getAssets().open("Audio540269/playlist_981979_833090_540269/" + name).readAllBytes(), read(dirs[i], name));
			// Each pass inserts one row, so pass i reads list index i, whose media id is i + 1,
			// the n passed to assertSet.
			ContentValues row = media.rows.get(i);
			assertEquals(new File(getExternalStoragePublicDirectory(dirs[i]), name).getPath(), row.getAsString(AudioColumns.DATA));
			assertEquals(a.getResources().getStringArray(R.array.Audio540269_track_titles)[i], row.getAsString(AudioColumns.TITLE));
			for (int k = 0; k < 3; k++) {
				// The other two flags must be stored as false: getAsBoolean returns null for a
				// missing key, which would not equal false.
				assertEquals(k == i, row.getAsBoolean(flags[k]));
			}
			assertSet(types[i], i + 1);
		}
	}

	@Test
	public void writeSettingsDialogOpensTheSettingsScreen() {
		// cancel drops the choice: a later grant sets nothing
		askWriteSettings(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		allowWriteSettings(true);
		a.onActivityResult(50, Activity.RESULT_OK, null);
		assertNothingSet();

		// OK opens the system screen (request 50); back still refused drops the choice
		ShadowActivity.IntentForResult screen = askWriteSettings(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals(50, screen.requestCode);
		// The result arrives while the app-op is still MODE_ERRORED, so the choice is dropped; the
		// later grant and a second OK result prove that nothing was kept.
		shadowOf(a).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		allowWriteSettings(true);
		a.onActivityResult(50, Activity.RESULT_OK, null);
		assertNothingSet();

		// granted there: on to the storage check, and set
		screen = askWriteSettings(DialogInterface.BUTTON_POSITIVE);
		// The grant comes before the result is delivered. Row 1's notification becomes media row 1
		// because the two earlier rounds inserted nothing.
		allowWriteSettings(true);
		shadowOf(a).receiveResult(screen.intent, Activity.RESULT_OK, null);
		host.settle();
		assertSet(TYPE_NOTIFICATION, 1);
	}

	@Test
	public void storagePermissionIsAskedThenTheChoiceGoesOn() {
		// With the permission denied, the choice has to go through a runtime request.
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		// no rationale: the request goes out at once; a refusal sets nothing
		a.onContextItemSelected(rowItem(0, 1));
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		answerPermission(false);
		assertNothingSet();

		// the rationale dialog's OK asks; alarm (group 3) goes on as TYPE_ALARM (4)
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		a.onContextItemSelected(rowItem(2, 3));
		click(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
		answerPermission(true);
		host.settle();
		// Media row 1, because the refused first attempt inserted no row.
		assertSet(TYPE_ALARM, 1);
	}

	@Test
	public void refusesWithoutTelephonyOrStorage() {
		// no telephony: no ringtone entry, and the path refuses
		MenuItem ringtone = rowItem(0, 1);
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(rowItem(0, 1));
		a.onContextItemSelected(ringtone);
		assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNothingSet();

		// The notification entry (group 2) is still offered without telephony; with storage
		// unmounted, the toast names the sound kind.
		ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
		a.onContextItemSelected(rowItem(0, 2));
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
			ShadowToast.getTextOfLatestToast());
		assertNothingSet();
	}

	@Test
	public void remoteTrackIsDownloadedAndAnUnreadableOneIsAnError() throws Exception {
		byte[] tone = {1, 2, 3};
		// Port 0 takes any free port. Every path but /tone.wav gets a 404, and -1 means no
		// response body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			boolean found = x.getRequestURI().getPath().equals("/tone.wav");
			x.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
			x.getResponseBody().write(found ? tone : new byte[0]);
			x.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			startService(base + "tone.wav?x=1", TYPE_NOTIFICATION);
			assertSet(TYPE_NOTIFICATION, 1);
			assertArrayEquals(tone, read(DIRECTORY_NOTIFICATIONS, "tone.wav"));
			startService(base + "gone.wav", TYPE_RINGTONE);
			// A 404 yields an ERROR broadcast and no second media row.
			assertEquals(SVC + "ERROR", results.remove(0).getAction());
			assertEquals(1, media.rows.size());
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}

	private static byte[] read(String dir, String name) throws Exception {
		return Files.readAllBytes(new File(getExternalStoragePublicDirectory(dir), name).toPath());
	}

	private void startService(String url, int type) {
		// Starts the service directly with a REMOTE_FILE item, without going through the menu.
		a.startService(new Intent(a, SetRingtoneService.class).putExtra(SVC + "RINGTONE_TYPE", type)
			.putExtra(SVC + "AUDIO_ITEM", new AudioItem(url, "", "", AudioItem.Source.REMOTE_FILE)));
		host.settle();
	}

	// the item of that group in the row's real context menu, or null
	private MenuItem rowItem(int position, int group) {
		// Uses the menu that the row's own view builds, so the test sees exactly the items the app
		// registers, including those left out without telephony.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so
		// position must be on screen.
		a.recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	// notification for row 1 without write-settings; answers the dialog
	private ShadowActivity.IntentForResult askWriteSettings(int button) {
		// Refused first so that choosing the notification brings up the write-settings dialog.
		allowWriteSettings(false);
		a.onContextItemSelected(rowItem(1, 2));
		click(R.string.write_settings_permission_request, button);
		// Null when the button started nothing, as after the negative button.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private void allowWriteSettings(boolean allowed) {
		// The write-settings grant is set as an app-op mode for this app's uid and package, and
		// MODE_ERRORED stands for refusal.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
			app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	// the system's permission screen answers
	private void answerPermission(boolean granted) {
		if (granted) {
			shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		}
		// Builds the result the platform's permission request returns: 0 is PERMISSION_GRANTED and
		// -1 is PERMISSION_DENIED.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1});
		// Delivered as the result of the activity that requestPermissions started.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
	}

	// the latest dialog shows that message; buttons answer through a posted message
	private void click(int message, int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is checked first, so a wrong dialog fails the test instead of being clicked.
		assertEquals(a.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(button).performClick();
		// The buttons' handlers are posted, so the main looper is idled to run them before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// next broadcast: RINGTONE_SET for type, its uri (MediaStore row n) the type's default
	private void assertSet(int type, int n) {
		Intent set = results.remove(0);
		assertEquals(SVC + "RINGTONE_SET", set.getAction());
		assertEquals(type, set.getIntExtra(SVC + "RINGTONE_TYPE", 0));
		Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, n);
		assertEquals(uri, set.getParcelableExtra(SVC + "RINGTONE_URI"));
		// Also checks, through RingtoneManager, that the system default for the type now points at
		// that row.
		assertEquals(uri, getActualDefaultRingtoneUri(a, type));
	}

	private void assertNothingSet() {
		// Settles first, so a broadcast still in flight is seen before results is checked for
		// emptiness.
		host.settle();
		assertTrue(results.isEmpty());
	}
}
