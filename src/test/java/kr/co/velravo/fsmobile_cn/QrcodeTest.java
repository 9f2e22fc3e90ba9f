/*
 * Drives QR scanning end to end. The page's msg:OPENQR alert starts QrcodeActivity for a result,
 * frames built by frame are fed through the shadow camera's preview callback, and the scanner's
 * result is handed back to MainActivity, which passes it to the page.
 */
package kr.co.velravo.fsmobile_cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class QrcodeTest extends AppTestBase {

	/** An NV21 preview frame of the camera's 640x480 size: white, with the code drawn in the middle. */
	private static byte[] frame(String text) throws Exception {
		// NV21 at 640x480: a 307200-byte Y plane plus interleaved chroma at half that size, 460800
		// bytes in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// 128 is neutral chroma, so the frame has no colour; the Y plane is then set to white.
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		if (text != null) {
			// A 400x400 code offset by 120 and 40 sits centred: (640-400)/2 and (480-400)/2.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
			for (int y = 0; y < 400; y++)
				for (int x = 0; x < 400; x++)
					if (code.get(x, y))
						frame[(y + 40) * 640 + x + 120] = 0;
		}
		return frame;
	}

	@Test
	public void scannedCodeGoesToThePage() throws Exception {
		MainActivity main = startMain(new Intent());
		assertTrue(alert(main, "msg:OPENQR"));
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<QrcodeActivity> controller = Robolectric.buildActivity(QrcodeActivity.class, open).setup();
		QrcodeActivity scanner = controller.get();
		// The camera is read from the activity's private field, so the field name must match.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");

		// A frame with no code leaves the scanner open and the page unchanged.
		shadowOf(camera).invokePreviewCallback(frame(null));
		assertFalse(scanner.isFinishing());
		assertNull(lastUrl(main));

		shadowOf(camera).invokePreviewCallback(frame("123-45-67890"));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// The result is delivered to MainActivity by hand, with the same intent it started with.
		shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		assertEquals("javascript:fnSetCertBusiplcd('123-45-67890')", lastUrl(main));
		controller.pause().stop().destroy();
		// Pausing must release the camera.
		assertTrue(shadowOf(camera).isReleased());
	}
}
