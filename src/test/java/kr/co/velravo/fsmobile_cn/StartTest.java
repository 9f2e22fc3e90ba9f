/*
 * Starts IntroActivity against the stub server and follows where it goes: the version and push
 * values the server returns (OS_VERSION, PUSH_FLAG, PUSH_START_INFO, PUSH_REPEAT_INFO, MK_URL,
 * resultCode in data) decide whether it offers an update or opens MainActivity. nextStarted
 * advances the main looper until an activity starts and keeps it in next. The last test starts
 * MainActivity directly and checks the POST it sends to the start page.
 */
package kr.co.velravo.fsmobile_cn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import kr.co.velravo.fsmobile_cn.DbModule.cdiSqllite;
import kr.co.velravo.fsmobile_cn.define.publicDefine;

import org.apache.http.client.utils.URLEncodedUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

	private Intent next;

	private IntroActivity start(Intent intent) {
		return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
	}

	private Intent nextStarted(IntroActivity intro) throws Exception {
		// next is set inside the condition so callers can read the extras of the same intent.
		waitFor(() -> (next = shadowOf(intro).getNextStartedActivity()) != null);
		return next;
	}

	@Test
	public void startStoresDeviceInfoAndPushCycleThenOpensMainWithOpenUrl() throws Exception {
		data.setProperty("OS_VERSION", "1.0.0");
		data.setProperty("PUSH_FLAG", "TRUE");
		data.setProperty("PUSH_START_INFO", "1000");
		data.setProperty("PUSH_REPEAT_INFO", "2000");
		// The stored number is in local form, with the country code swapped for a leading 0:
		// "+821012345678" becomes "01012345678".
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821012345678");

		IntroActivity intro = start(new Intent().putExtra("OPENURL", "/event/1.do"));
		// The push service is started at once, by action name, before MainActivity.
		assertEquals("kr.co.velravo.fsmobile_cn.LocalPushService", shadowOf(app).getNextStartedService().getAction());

		assertEquals(MainActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
		assertEquals("/event/1.do", next.getStringExtra("OPENURL"));
		assertEquals("01012345678", prefs.getString(publicDefine.TEL_INFO, ""));
		assertEquals("35", prefs.getString(publicDefine.OS_VERSION, ""));
		assertTrue(prefs.contains(publicDefine.MAC_INFO));
		assertEquals("TRUE", prefs.getString(publicDefine.PUSH_FLAG, ""));
		// The push timings come from the server response into preferences.
		assertEquals(1000L, prefs.getLong(publicDefine.PUSH_START_INFO, 0));
		assertEquals(2000L, prefs.getLong(publicDefine.PUSH_REPEAT_INFO, 0));
	}

	@Test
	public void refusedOrFailedVersionCheckOrDatabaseErrorStillOpensMain() throws Exception {
		// A refused result code, a missing TB_USER table and a stopped server must each still lead
		// to MainActivity.
		data.setProperty("resultCode", "fail");
		assertEquals(MainActivity.class.getName(), nextStarted(start(new Intent())).getComponent().getClassName());
		new cdiSqllite(app).getWritableDatabase().execSQL("drop table TB_USER");
		assertEquals(MainActivity.class.getName(), nextStarted(start(new Intent())).getComponent().getClassName());
		server.stop();
		assertEquals(MainActivity.class.getName(), nextStarted(start(new Intent())).getComponent().getClassName());
	}

	@Test
	public void newerServerVersionPromptsUpdate() throws Exception {
		// The server version 1.0.1 is newer than the app's 1.0.0, so the start must ask to update.
		data.setProperty("OS_VERSION", "1.0.1");
		data.setProperty("MK_URL", "market://details?id=kr.co.velravo.fsmobile_cn");

		IntroActivity intro = start(new Intent());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用程序升级了.移到应用程序市场吗? ", shadowOf(dialog).getMessage().toString());
		// The positive button opens MK_URL and finishes the intro.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Intent.ACTION_VIEW, nextStarted(intro).getAction());
		assertEquals("market://details?id=kr.co.velravo.fsmobile_cn", next.getDataString());
		assertTrue(intro.isFinishing());

		IntroActivity second = start(new Intent());
		// The second start must show a new dialog; its negative button goes on to MainActivity.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(second).getComponent().getClassName());
	}

	@Test
	public void mainPostsStartPageAndHidesIntroOnceLoaded() throws Exception {
		prefs.edit().putString(publicDefine.USER_ID, "김철수").putString(publicDefine.TEL_INFO, "01012345678")
			.putString(publicDefine.MAC_INFO, "m1").putString(publicDefine.OS_VERSION, "35").commit();
		publicDefine.introcheck = true;

		MainActivity main = startMain(new Intent().putExtra("OPENURL", "/event/1.do?id=3&type=A"));
		PostShadowWebView webView = Shadow.extract(web(main));
		// The start page is posted to appInit.do with comp_cd in the query.
		assertEquals(server.url() + "/app/appInit.do?comp_cd=C000", webView.postedUrl);
		// Fields are sent in this order with device_token empty; open_url arrives whole, its & and
		// = kept intact by form encoding.
		assertEquals("[user_id=김철수, mobile=01012345678, os_div_cd=AND_CN, os_version=35, mac_address=m1, device_token=, api_key=YOUR_API_KEY,"
			+ " app_curr_version=1.0.0, open_url=/event/1.do?id=3&type=A]", URLEncodedUtils.parse(new String(webView.postedData, UTF_8), UTF_8).toString());

		View intro = main.findViewById(R.id.introView);
		assertEquals(View.VISIBLE, intro.getVisibility());
		// The intro view hides only once the posted page has finished loading.
		webView.getWebViewClient().onPageFinished(web(main), webView.postedUrl);
		assertEquals(View.INVISIBLE, intro.getVisibility());
	}
}
