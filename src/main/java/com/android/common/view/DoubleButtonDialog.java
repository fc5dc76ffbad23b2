/*
 * A dialog without a title, showing one line of text and two tappable text views. It can only be
 * created through showDoubleTextDialog, which sets the text and listeners and then shows it. Its
 * window size is taken from the screen: half the width and 200/640 of the height. Tapping outside
 * does not close it, so closing is left to the listeners.
 */
package com.android.common.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alranix.cars.iveco_cam.R;

public class DoubleButtonDialog extends Dialog {

	private TextView mBtnLeft;
	private TextView mBtnRight;
	private TextView mTvContent;
	
	private DoubleButtonDialog(Context ctx) {
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conndlg);
		setCanceledOnTouchOutside(false);
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		WindowManager.LayoutParams layoutpara = getWindow().getAttributes();
		// Integer math multiplies before it divides. Example: on a 1920 x 1080 screen the window
		// is 960 wide and 337 high, since 1080 * 200 / 640 = 337.5 is truncated.
		layoutpara.width = dm.widthPixels * 480 / 960;
		layoutpara.height = dm.heightPixels * 200 / 640;
		getWindow().setAttributes(layoutpara);
		
		mTvContent = (TextView) findViewById(R.id.tv_title_connect_dialog);
		mBtnLeft = (TextView) findViewById(R.id.tv_goto_wifi_dialog);
		mBtnRight = (TextView) findViewById(R.id.tv_goto_play_dialog);
	}
	
	/**
	 * show dialog
	 * @param ctx
	 * @param contentResId
	 * @param leftListener
	 * @param rightListener
	 * @return
	 */
	public static DoubleButtonDialog showDoubleTextDialog(Context ctx, int contentResId, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		// Resolves the string resource, then hands off to the String overload.
		return showDoubleTextDialog(ctx, ctx.getString(contentResId), leftListener, rightListener);
	}
	
	
	/**
	 * show dialog
	 * @param ctx
	 * @param content
	 * @param leftListener
	 * @param rightListener
	 * @return
	 */
	public static DoubleButtonDialog showDoubleTextDialog(Context ctx, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		// The views exist only after the constructor has inflated the layout, so the content and
		// listeners are set after construction and before show.
		DoubleButtonDialog dialog = new DoubleButtonDialog(ctx);
		dialog.setContent(content);
		dialog.setOnClickListener(leftListener, rightListener);
		dialog.show();
		return dialog;
	}
	
	public void setContent(String content) {
		mTvContent.setText(content);
	}
	
	public void setContent(int contentId) {
		mTvContent.setText(contentId);
	}
	
	
	public void setLeftButtonText(String content) {
		mBtnLeft.setText(content);
	}
	
	public void setLeftButtonText(int contentId) {
		mBtnLeft.setText(contentId);
	}
	
	public void setRightButtonText(String content) {
		mBtnRight.setText(content);
	}
	public void setRightButtonText(int contentId) {
		mBtnRight.setText(contentId);
	}
	
	/**
	 * Either listener may be null, which leaves that button doing nothing. Neither button
	 * dismisses the dialog unless its listener does.
	 */
	public void setOnClickListener(View.OnClickListener leftListner, View.OnClickListener rightListner) {
		mBtnLeft.setOnClickListener(leftListner);
		mBtnRight.setOnClickListener(rightListner);
	}
	
}
