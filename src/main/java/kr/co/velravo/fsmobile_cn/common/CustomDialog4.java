/*
 * Shows a plain one-button notice in the custom_dialog2 layout; the button only dismisses, so
 * nothing is reported back to a caller.
 */
package kr.co.velravo.fsmobile_cn.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.velravo.fsmobile_cn.R;

public class CustomDialog4 extends Dialog {
	public Button btn_close;
	TextView mainTitle;
	public CustomDialog4(Context context, String title, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shares custom_dialog2 with CustomDialog2, so both expect textView27 and Button26 in that
		// layout.
		setContentView(R.layout.custom_dialog2);
		
		mainTitle = (TextView) findViewById(R.id.textView27);
		mainTitle.setText(message);
		
		btn_close = (Button) findViewById(R.id.Button26);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}
}
