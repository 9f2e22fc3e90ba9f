/*
 * Tests MainActivity's photo upload flow. A page message asks for a file under doc id D7, the test
 * answers the gallery request with an image, and a second page message sends that image to the
 * test server. pick and pickPhoto run the shared first half; each test then checks the file
 * written to temp, what the server stored, and what the page and dialogs show on success, on
 * refusal or with the server stopped.
 */
package kr.co.velravo.fsmobile_cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import kr.co.velravo.fsmobile_cn.common.CustomDialog4;
import kr.co.velravo.fsmobile_cn.define.publicDefine;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class UploadTest extends AppTestBase {

	/**
	 * The app is expected to write the converted photo here; the first two tests check that it is
	 * gone once the upload ends.
	 */
	private final File temp = new File(Environment.getExternalStorageDirectory(), "tmp/photo.jpg");

	/** Picks a PNG that the test made from the gallery, as MainActivity asked on "msg:addFile,D7". */
	private MainActivity pickPhoto() throws Exception {
		File photo = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// The source image is a PNG, so the JPEG start bytes checked later show that the app
			// re-encoded it.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return pick(Uri.fromFile(photo), "photo.png");
	}

	/** Picks the image; the page is given the name shown and the progress dialog closes. */
	private MainActivity pick(Uri photo, String shown) throws Exception {
		// This user id and the D7 doc id from the page message together make the server's upload
		// key "u1/D7".
		prefs.edit().putString(publicDefine.USER_ID, "u1").commit();
		MainActivity main = startMain(new Intent());
		assertTrue(alert(main, "msg:addFile,D7"));
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(100, pick.requestCode);

		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		waitFor(() -> ("javascript:fnSetFile('" + shown + "')").equals(lastUrl(main)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return main;
	}

	@Test
	public void pickedPhotoIsUploadedAsJpeg() throws Exception {
		MainActivity main = pickPhoto();
		byte[] jpeg = Files.readAllBytes(temp.toPath());
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		assertTrue(alert(main, "msg:UPLOADFILE"));
		waitFor(() -> "javascript:fnAndroidSubmit('D7')".equals(lastUrl(main)));
		assertArrayEquals(jpeg, server.uploads.get("u1/D7"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(temp.exists());
	}

	@Test
	public void rejectedUploadClearsTheFileAndShowsTheServersMessage() throws Exception {
		MainActivity main = pickPhoto();
		// An empty file makes the server answer with an error result and a message, which the app
		// must show in a CustomDialog4.
		Files.write(temp.toPath(), new byte[0]);

		assertTrue(alert(main, "msg:UPLOADFILE"));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog4);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("没有上传的文件。", ((TextView) dialog.findViewById(R.id.textView27)).getText().toString());
		assertEquals("javascript:fnSetFile('')", lastUrl(main));
		assertFalse(temp.exists());

		MainActivity again = pickPhoto();
		// With the server down the upload cannot connect, and the page's file name must still be
		// cleared and the dialog closed.
		server.stop();
		assertTrue(alert(again, "msg:UPLOADFILE"));
		waitFor(() -> "javascript:fnSetFile('')".equals(lastUrl(again)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void photoWithoutPathOrUnwritableStillClosesTheDialog() throws Exception {
		// A content Uri with nothing after the scheme gives the page an empty file name.
		pick(Uri.parse("content:"), "");
		// Making temp a directory keeps the app from writing the JPEG there, yet picking must
		// still finish and close the dialog.
		temp.mkdirs();
		pickPhoto();
	}
}
