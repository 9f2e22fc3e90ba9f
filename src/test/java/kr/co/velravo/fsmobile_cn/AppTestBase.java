package kr.co.velravo.fsmobile_cn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

import kr.co.velravo.fsmobile_cn.define.publicDefine;
import kr.co.velravo.fsmobile_cn.stubs.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts the server in stubs/ for each test and points publicDefine.RootUrl at it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PostShadowWebView.class)
public abstract class AppTestBase {
	protected final Properties data = new Properties();
	protected AppServer server;
	protected Application app;
	protected SharedPreferences prefs;
	/** The last JsResult handed to the page bridge, and whether it was confirmed. */
	protected JsResult result;
	protected boolean confirmed;

	@Before
	public void startServer() throws Exception {
		server = new AppServer(data, 0);
		publicDefine.RootUrl = server.url();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(publicDefine.SYSTEMINFO, 0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, its clock moving on, until the condition holds while work goes on in the background. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		boolean held = done.call();
		for (long end = System.currentTimeMillis() + 20000; !held && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
			held = done.call();
		}
		assertTrue(held);
	}

	protected MainActivity startMain(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	protected static WebView web(MainActivity main) {
		return main.findViewById(R.id.mainWebView);
	}

	protected static String lastUrl(MainActivity main) {
		return shadowOf(web(main)).getLastLoadedUrl();
	}

	/** Hands the alert(message) of a page from the server to MainActivity's WebChromeClient. */
	protected boolean alert(MainActivity main, String message) {
		return alert(main, server.url() + "/app/main.do", message);
	}

	protected boolean alert(MainActivity main, String url, String message) {
		return shadowOf(web(main)).getWebChromeClient().onJsAlert(web(main), url, message, jsResult());
	}

	protected JsResult jsResult() {
		confirmed = false;
		return result = new JsResult(r -> confirmed = true);
	}

	/** Records what WebView.postUrl was given. */
	@Implements(WebView.class)
	public static class PostShadowWebView extends ShadowWebView {
		public String postedUrl;
		public byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}
	}
}
