/*
 * Each test starts MainActivity against the stub server from AppTestBase and drives it through the
 * WebView shadow: alerts and confirms go to the WebChromeClient, URL loads to the WebViewClient,
 * downloads to the DownloadListener and back presses to onKeyDown. Results are read from shared
 * preferences, the SQLite tables, the latest dialog, started intents and the last loaded URL. In
 * the dialogs Button26 confirms, Button27 cancels, and textView27 holds the message.
 */
package kr.co.velravo.fsmobile_cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Calendar;

import kr.co.velravo.fsmobile_cn.DbModule.DatabaseField;
import kr.co.velravo.fsmobile_cn.DbModule.cdiSqllite;
import kr.co.velravo.fsmobile_cn.common.CustomDialog;
import kr.co.velravo.fsmobile_cn.common.CustomDialog2;
import kr.co.velravo.fsmobile_cn.define.publicDefine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;

/** The page bridge, navigation, downloads and the database, through MainActivity as the start opens it. */
public class PageTest extends AppTestBase {

	/**
	 * Joins the first column of every row in brackets: rows "a" and "b" give "[a][b]", and no rows
	 * give "".
	 */
	private static String column(SQLiteDatabase db, String sql) {
		StringBuilder rows = new StringBuilder();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext())
				rows.append('[').append(c.getString(0)).append(']');
		}
		return rows.toString();
	}

	/**
	 * Reads the message text shown by a CustomDialog-style dialog.
	 */
	private static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.textView27)).getText().toString();
	}

	@Test
	public void loginStoresTheUserForTheNextStart() {
		MainActivity main = startMain(new Intent());
		assertTrue(alert(main, "USER_ID"));
		// A bare USER_ID command stores an empty user id rather than leaving the key absent.
		assertEquals("", prefs.getString(publicDefine.USER_ID, null));
		assertTrue(alert(main, "USER_ID:u1"));
		assertTrue(confirmed);
		assertEquals("u1", prefs.getString(publicDefine.USER_ID, ""));
		// The login also adds a row to TB_USER.
		assertEquals("[u1]", column(new cdiSqllite(app).getReadableDatabase(), "select userid from TB_USER"));

		// With preferences cleared, IntroActivity must restore publicDefine.USERID from TB_USER,
		// so a login survives a loss of preferences.
		prefs.edit().clear().commit();
		Robolectric.buildActivity(IntroActivity.class).create();
		assertEquals("u1", publicDefine.USERID);
	}

	@Test
	public void alertAndConfirmAnswerThePage() {
		MainActivity main = startMain(new Intent());
		// A plain message is handled with a CustomDialog2 showing the text, and Button26 confirms
		// the page's JsResult.
		assertTrue(alert(main, "保存了。"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog2);
		assertEquals("保存了。", text(dialog));
		dialog.findViewById(R.id.Button26).performClick();
		assertTrue(confirmed);
		assertFalse(dialog.isShowing());

		// A confirm confirms on Button26 and cancels on Button27, never both.
		for (int button : new int[]{R.id.Button26, R.id.Button27}) {
			assertTrue(shadowOf(web(main)).getWebChromeClient().onJsConfirm(web(main), "", "删除吗？", jsResult()));
			assertEquals("删除吗？", text(ShadowDialog.getLatestDialog()));
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			assertEquals(button == R.id.Button26, confirmed);
			assertEquals(button == R.id.Button27, shadowOf(result).wasCancelled());
		}
	}

	@Test
	public void commandsConfirmBroadcastAndOpen() {
		MainActivity main = startMain(new Intent());
		// INIT answers the page at once, without a dialog.
		assertTrue(alert(main, "msg:INIT"));
		assertTrue(confirmed);

		// COUPON broadcasts a badge update with a count of 0.
		assertTrue(alert(main, "msg:COUPON"));
		Intent badge = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(0, badge.getIntExtra("badge_count", -1));

		// MK: opens the rest as an ACTION_VIEW intent, but only for a page from the server; the
		// alert from another origin below is shown as plain text and starts nothing.
		assertTrue(alert(main, "MK:http://market.example/app"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://market.example/app", view.getDataString());

		assertTrue(alert(main, "http://other.example/a.html", "MK:http://market.example/app"));
		assertEquals("MK:http://market.example/app", text(ShadowDialog.getLatestDialog()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void datePickerSetsTheChosenDateOnThePage() {
		MainActivity main = startMain(new Intent());
		Calendar today = Calendar.getInstance();
		// Each row is the command, the date the picker should show, and the URL loaded after OK.
		// An empty date means today with fnSetDate given only the date, and text after the comma
		// comes back as a second quoted argument.
		String[][] cases = {
			{"msg:OPENDATEPICKER", "", ""},
			{"msg:OPENDATEPICKER:2024.03.05", "2024.03.05", "javascript:fnSetDate('2024.03.05')"},
			{"msg:OPENDATEPICKER:2024.03.05,7", "2024.03.05", "javascript:fnSetDate('2024.03.05','7')"}};
		for (String[] c : cases) {
			assertTrue(alert(main, c[0]));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			ShadowDatePickerDialog picker = (ShadowDatePickerDialog) shadowOf(dialog);
			// The picker's month is zero-based, so month index 2 prints as 03.
			String shown = String.format("%d.%02d.%02d", picker.getYear(), picker.getMonthOfYear() + 1, picker.getDayOfMonth());
			if (c[1].isEmpty())
				assertEquals(String.format("%d.%02d.%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)), shown);
			else
				assertEquals(c[1], shown);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs main-thread work the date handler posted before the loaded URL is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[2].isEmpty() ? "javascript:fnSetDate('" + shown + "')" : c[2], lastUrl(main));
		}
	}

	@Test
	public void backKeyAsksToExitOnMainPageOrWithoutHistory() {
		MainActivity main = startMain(new Intent());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no history the back key asks to exit; Button27 closes the question and the activity
		// stays.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("终止吗？", text(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().findViewById(R.id.Button27).performClick();
		shadowOf(web(main)).pushEntryToHistory(server.url() + "/app/list.do");
		shadowOf(web(main)).pushEntryToHistory(server.url() + "/app/detail.do");
		// With two history entries, back goes one page back.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(server.url() + "/app/list.do", web(main).getUrl());
		// At the first history entry, back asks to exit again, and cancelling keeps the activity
		// running.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.Button27).performClick();
		assertFalse(main.isFinishing());

		// On main.do, back asks to exit even though history exists, and Button26 finishes the
		// activity.
		web(main).loadUrl(server.url() + "/app/main.do");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("终止吗？", text(exit));
		exit.findViewById(R.id.Button26).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void telLinksDialAndWebLinksLoadInTheView() {
		MainActivity main = startMain(new Intent());
		WebViewClient client = shadowOf(web(main)).getWebViewClient();
		// tel: links are handled by starting ACTION_DIAL, not by the WebView.
		assertTrue(client.shouldOverrideUrlLoading(web(main), "tel:0212345678"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());

		// Server links also return true, and the activity loads them into the view itself.
		assertTrue(client.shouldOverrideUrlLoading(web(main), server.url() + "/app/notice.do"));
		assertEquals(server.url() + "/app/notice.do", lastUrl(main));
	}

	@Test
	public void downloadsAreNamedFromContentDispositionOrTheUrl() {
		MainActivity main = startMain(new Intent());
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The name comes from Content-Disposition when one is given, otherwise from the last URL
		// path segment (guide.txt).
		shadowOf(web(main)).getDownloadListener().onDownloadStart(server.url() + "/file/down.do?id=1", "", "attachment; filename=report.pdf", "", 10);
		shadowOf(web(main)).getDownloadListener().onDownloadStart(server.url() + "/file/guide.txt", "", "", "", 10);
		assertEquals(2, shadowOf(manager).getRequestCount());
		assertEquals("report.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
		assertEquals("guide.txt", shadowOf(shadowOf(manager).getRequest(1)).getTitle().toString());
		// The destination file carries the same name.
		assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().toString().endsWith("/report.pdf"));
	}

	@Test
	public void upgradeDropsBothTablesAndRecreatesThem() {
		// Builds a version 1 database holding both tables and a row in each; opening it through
		// cdiSqllite upgrades it to 2, and both tables come back empty.
		SQLiteDatabase old = app.openOrCreateDatabase(cdiSqllite.DATABASE_NAME, 0, null);
		old.execSQL(DatabaseField.PushDB._Create);
		old.execSQL(DatabaseField.PushDB._UserCreate);
		old.execSQL("insert into TB_USER (userid) values ('u1')");
		old.execSQL("insert into PushDBTable (push_id) values ('1')");
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = new cdiSqllite(app).getReadableDatabase();
		assertEquals(2, db.getVersion());
		assertEquals("", column(db, "select userid from TB_USER"));
		assertEquals("", column(db, "select push_id from PushDBTable"));
	}
}
