/*
 * Asks for a Wi-Fi name and password with a two-step confirmation. The first tap on sure validates
 * the input and shows a confirmation tip; the second tap dismisses the dialog and passes the
 * values to the callback. Cancel dismisses without calling back. isDoubleSure carries the state
 * between the two taps, and show resets it and clears the tip, so reopening starts again at the
 * first step.
 */
package com.android.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alranix.cam.ivdriver.App;
import com.alranix.cars.iveco_cam.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSIDPWDSettingDialog extends Dialog implements View.OnClickListener {

	EditText mEtSSID;
	EditText mEtPWD;
	TextView mTvTip;
	
	SSIDPWDSettingCallback mCallback;
	
	/**
	 * Captured during validation. The second tap delivers these values, not the fields' current
	 * text, so edits made between the two taps are ignored.
	 */
	String mSSID;
	String mPWD;
	
	boolean isDoubleSure;
	
	private SSIDPWDSettingDialog(Context ctx) {
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_ssidpwd);
		setCanceledOnTouchOutside(false);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mEtSSID = (EditText) findViewById(R.id.et_ssid);
		mEtPWD = (EditText) findViewById(R.id.et_password);
		mTvTip = (TextView) findViewById(R.id.tv_tip);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}
	
	@Override
	public void show() {
		super.show();
		if (isDoubleSure) {
			isDoubleSure = false;
		}
		mTvTip.setText("");
	}

	/**
	 * show dialog
	 * @param ctx
	 * @param callback
	 * @return
	 */
	public static SSIDPWDSettingDialog showDoubleTextDialog(Context ctx, SSIDPWDSettingCallback callback) {
		SSIDPWDSettingDialog dialog = new SSIDPWDSettingDialog(ctx);
		dialog.mCallback = callback;
		dialog.show();
		return dialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			dismiss();
		} else {
			// Second tap: dismisses and passes on the values checked on the first tap.
			if (isDoubleSure) {
				isDoubleSure = false;
				dismiss();
				// mCallback must be non-null here, so the dialog should be created through
				// showDoubleTextDialog with a real callback.
				mCallback.onSetting(mSSID, mPWD);
				return;
			}
			if (isValid()) { // 如果有效的话，界面变化，等待第二次确认
				isDoubleSure = true;
				mTvTip.setText(String.format("请再次确认您输入的SSID：%s, 密码：%s", mSSID, mPWD));
			}
		}
		
		
	}
	
	/**
	 * The SSID is checked first, and the password is only read once the SSID passes, so at most
	 * one toast appears per tap.
	 */
	private boolean isValid() {
		boolean res = false;
		mSSID = mEtSSID.getText().toString();
		if (!isValid(mSSID, 1)) {
			App.showToast(getContext(), "请输入有效的SSID");
		} else {
			mPWD = mEtPWD.getText().toString();
			if (!isValid(mPWD, 8)) {
				App.showToast(getContext(), "请输入有效的密码");
			} else {
				res = true;
			}
		}
		
		return res;
	}
	
	/**
	 * Accepts a length from minLen to 32 with every character in printable ASCII, 0x20 to 0x7e,
	 * space included. Example: "abc" with minLen 8 fails the length check, and a 10-character
	 * string containing any non-ASCII character fails the pattern.
	 */
	private boolean isValid(String text, int minLen) {
		boolean res = false;
		if (text.length() < minLen || text.length() > 32) {
			return res;
		}
		
		Pattern p = Pattern.compile("^[\\x20-\\x7e]*$"); // 字母数字特殊符
        Matcher m = p.matcher(text);
        res = m.find();
		return res;
	}
	
	public interface SSIDPWDSettingCallback {
		public void onSetting(String ssid, String pwd);
	}
}
