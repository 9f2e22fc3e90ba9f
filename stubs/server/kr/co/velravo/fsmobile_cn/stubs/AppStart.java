/*
 * The app's start on its host here, Robolectric: starts AppServer on 127.0.0.1 with
 * stubs/server/app.properties, points publicDefine.RootUrl at it, launches IntroActivity and
 * follows it through the version check to MainActivity, printing what each screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package kr.co.velravo.fsmobile_cn.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.FileReader;
import java.time.Duration;
import java.util.Properties;

import kr.co.velravo.fsmobile_cn.IntroActivity;
import kr.co.velravo.fsmobile_cn.MainActivity;
import kr.co.velravo.fsmobile_cn.R;
import kr.co.velravo.fsmobile_cn.define.publicDefine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Properties data = new Properties();
		try (FileReader reader = new FileReader("stubs/server/app.properties", UTF_8)) {
			data.load(reader);
		}
		AppServer server = new AppServer(data, 0);
		publicDefine.RootUrl = server.url();
		System.out.println("server: " + server.url());

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		System.out.println("IntroActivity: activity_intro, LocalPushService started by " + shadowOf(intro).getNextStartedService().getAction());
		Intent next = null;
		for (int i = 0; i < 200 && next == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
			next = shadowOf(intro).getNextStartedActivity();
		}
		if (next == null) {
			System.out.println("IntroActivity: " + (ShadowAlertDialog.getLatestAlertDialog() == null ? "still waiting" : "update prompt: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		} else {
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			System.out.println("MainActivity: posted " + publicDefine.RootUrl + publicDefine.StartPage + " in " + main.findViewById(R.id.mainWebView).getClass().getSimpleName()
				+ "; push cycle " + main.getPushFlagInfo() + " " + main.getPushStartInfo() + "/" + main.getPushRepeatInfo() + " ms");
		}
		server.stop();
	}
}
