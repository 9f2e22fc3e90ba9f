/*
 * Covers three push paths against the stub server: MainActivity's polling, LocalPushService as
 * IntroActivity starts it, and GCMIntentService handling a GCM intent, followed by
 * GCMDailogActivity's buttons. The @Before gives a user with push turned on and seeds one push. As
 * the stored rows show, a server key PUSH.<user>.<id> holds "message|link", and
 * NEW_COUPON_CNT.<user> holds the badge count. Each test checks PushDBTable through stored and the
 * single notification through notified.
 */
package kr.co.velravo.fsmobile_cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import kr.co.velravo.fsmobile_cn.DbModule.cdiSqllite;
import kr.co.velravo.fsmobile_cn.common.CustomDialog3;
import kr.co.velravo.fsmobile_cn.define.publicDefine;
import kr.co.velravo.fsmobile_cn.push.GCMDailogActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AppTestBase {

	private NotificationManager notifications;

	@Before
	public void user() {
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// PUSH_REPEAT_INFO is one hour (3600000 ms), which the alarm test below measures.
		prefs.edit().putString(publicDefine.USER_ID, "u1").putString(publicDefine.PUSH_FLAG, "TRUE")
			.putLong(publicDefine.PUSH_START_INFO, 10).putLong(publicDefine.PUSH_REPEAT_INFO, 3600000).commit();
		data.setProperty("PUSH.u1.1", "新活动|/event/1.do");
	}

	private String stored(String pushId) {
		// Returns "push_msg|push_link" for the row, or null when the id is not stored; both the
		// cursor and the database are closed.
		try (SQLiteDatabase db = new cdiSqllite(app).getReadableDatabase(); Cursor c = db.rawQuery("select push_msg, push_link from PushDBTable where push_id = ?", new String[]{pushId})) {
			return c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
		}
	}

	/** The one notification posted: its text, and that it opens IntroActivity. */
	private String notified() {
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		// Exactly one notification must have been posted.
		assertEquals(1, posted.size());
		assertEquals(IntroActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		return shadowOf(posted.get(0)).getContentText().toString();
	}

	@Test
	public void mainPollsAndNotifiesEachNewPushUntilDestroyed() throws Exception {
		// Push 2 is already in the table, so only push 1 may produce a notification.
		data.setProperty("PUSH.u1.2", "旧消息|/event/2.do");
		new cdiSqllite(app).getWritableDatabase().execSQL("insert into PushDBTable (push_id) values ('2')");
		// A 100 ms repeat makes MainActivity poll quickly enough for the test.
		prefs.edit().putLong(publicDefine.PUSH_REPEAT_INFO, 100).commit();

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> stored("1") != null && !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("新活动", notified());
		assertEquals("新活动|/event/1.do", stored("1"));
		assertEquals("/event/1.do", prefs.getString(publicDefine.PUSH_LINK, ""));

		// After destroy, a push added to the server must stay unstored over about eight repeat
		// intervals, showing that polling stopped.
		main.destroy();
		Thread.sleep(300);
		data.setProperty("PUSH.u1.3", "新消息|/event/3.do");
		Thread.sleep(500);
		assertNull(stored("3"));
	}

	@Test
	public void localPushServiceHandsNewPushesToTheReceiverAndSetsItsAlarm() throws Exception {
		// IntroActivity starts the service; its intent is reused to build the service so the start
		// is the same.
		Robolectric.buildActivity(IntroActivity.class).create();
		Intent start = shadowOf(app).getNextStartedService();
		Robolectric.buildService(LocalPushService.class, start).create().startCommand(0, 1);

		waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("新活动", notified());
		assertEquals("新活动|/event/1.do", stored("1"));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The next run is about one hour ahead, with a 2000 ms tolerance for time taken during the
		// test.
		assertEquals(3600000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 2000);
		assertEquals(publicDefine.AlarmRequestCode, shadowOf(alarm.operation).getRequestCode());
		assertEquals(LocalPushService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Destroying MainActivity starts the service again with the same action.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertEquals(start.getAction(), shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void gcmMessageIsStoredShownAndUpdatesTheBadge() throws Exception {
		data.setProperty("NEW_COUPON_CNT.u1", "3");
		// "a%20b" is stored as sent but is shown decoded as "a b" in the notification and the
		// dialog.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "a%20b").putExtra("push_id", "9").putExtra("url", "/event/9.do");
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();

		assertEquals("a%20b|/event/9.do", stored("9"));
		assertEquals("/event/9.do", prefs.getString(publicDefine.PUSH_LINK, ""));
		assertEquals("a b", notified());
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(GCMDailogActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("a b", shown.getStringExtra("MESSAGE"));
		// The badge count (3 from the server) arrives asynchronously, so the test waits for it.
		waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals(3, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("badge_count", -1));

		GCMDailogActivity dialog = Robolectric.buildActivity(GCMDailogActivity.class, shown).setup().get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog3);
		// Button26 opens IntroActivity with the push link as OPENURL and finishes; Button27 only
		// finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button26).performClick();
		Intent open = shadowOf(dialog).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("/event/9.do", open.getStringExtra("OPENURL"));
		assertTrue(dialog.isFinishing());

		GCMDailogActivity closed = Robolectric.buildActivity(GCMDailogActivity.class, shown).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.Button27).performClick();
		assertTrue(closed.isFinishing());

		// The same intent keeps its earlier url extra, and "50%" is not valid escaping, so it is
		// stored and shown unchanged.
		Robolectric.buildIntentService(GCMIntentService.class, message.putExtra("msg", "50%").putExtra("push_id", "10")).create().handleIntent();
		assertEquals("50%|/event/9.do", stored("10"));
		assertEquals("50%", shadowOf(app).getNextStartedActivity().getStringExtra("MESSAGE"));
	}
}
