/*
 * Shows a one-button alert in the custom_dialog2 layout for a WebView JavaScript alert; the button
 * confirms the JsResult so the page's script resumes, then dismisses the dialog.
 */
package kr.co.velravo.fsmobile_cn.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.TextView;

import kr.co.velravo.fsmobile_cn.R;

public class CustomDialog2 extends Dialog {
	public Button btn_close;
	TextView mainTitle;
	public CustomDialog2(Context context, String title, String message, final JsResult result) {
		super(context);
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog2);
		
		mainTitle = (TextView) findViewById(R.id.textView27);
		mainTitle.setText(message);
		
		btn_close = (Button) findViewById(R.id.Button26);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				result.confirm();
				dismiss();
			}
		});
	}
}
