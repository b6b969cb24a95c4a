/*
 * Wraps an Android Dialog around a caller-supplied layout. The layout's title, message and button
 * views are found by resource id and all hidden at construction, and the setters reveal only the
 * parts the caller fills in. show() sizes the window width from the display metrics and then shows
 * the dialog. A click on the positive or negative button goes first to the optional
 * ButtonInterceptor, then to that button's DialogInterface listener, and then to dismiss(), which
 * notifies the DialogListener. Callers set title, message and buttons before calling show().
 */
package com.elmetia.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvotec.foundation.resources.ResourceIds;

public class CustomDialog implements View.OnClickListener {
	/**
	 * onShow fires before the window is sized and shown; onDismiss fires only from dismiss() here,
	 * so a dialog closed through the system back key does not reach it.
	 */
	public interface DialogListener {
		void onShow(CustomDialog dialog);

		void onDismiss(CustomDialog dialog);
	}

	/**
	 * Returning false keeps the dialog open and skips that button's listener; which is 0 for
	 * positive and 1 for negative.
	 */
	public interface ButtonInterceptor {
		boolean onButtonClick(int which);
	}

	/**
	 * Left at the int default of 0, which selects the width-sizing branch in show().
	 */
	private int sizeMode;
	private int widthMode = 0;

	private Context context;
	private Dialog dialog;
	private View contentView;
	private View titleDivider;
	private TextView titleView;
	private TextView messageView;
	private ViewGroup buttonPanel;
	private View positiveButton;
	private DialogInterface.OnClickListener positiveListener;
	private View negativeButton;
	private DialogInterface.OnClickListener negativeListener;
	private ButtonInterceptor interceptor;
	private DialogListener listener;

	public CustomDialog(Context context, int dialogLayout) {
		initViews(context, dialogLayout);
		resetViews();
	}

	private void initViews(Context context, int dialogLayout) {
		this.context = context;
		dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		// A transparent window background lets the inflated layout draw the visible shape instead
		// of the default dialog frame.
		window.setBackgroundDrawable(new ColorDrawable(
		    Color.TRANSPARENT));
		LayoutInflater inflater = LayoutInflater.from(this.context);
		final View contentView = this.contentView = inflater.inflate(
		    dialogLayout, null);
		dialog.setContentView(contentView);
		// Any lookup returns null if the layout lacks that id; resetViews tolerates this, but the
		// setters below dereference without checks.
		titleDivider = contentView.findViewById(ResourceIds.ViewIds.dialogTitleContainer);
		titleView = (TextView)contentView.findViewById(ResourceIds.ViewIds.dialogTitle);
		messageView = (TextView)contentView.findViewById(ResourceIds.ViewIds.dialogMessage);
		buttonPanel = (ViewGroup)contentView.findViewById(ResourceIds.ViewIds.dialogContentView);
		positiveButton = contentView.findViewById(ResourceIds.ViewIds.dialogPositiveButton);
		if (null != positiveButton) {
			// This object handles clicks for both buttons and tells them apart by view identity in
			// onClick.
			positiveButton.setOnClickListener(this);
			positiveButton.setOnTouchListener(new ButtonTouchListener());
		}
		negativeButton = contentView.findViewById(ResourceIds.ViewIds.dialogNegativeButton);
		if (null != negativeButton) {
			negativeButton.setOnClickListener(this);
			negativeButton.setOnTouchListener(new ButtonTouchListener());
		}
	}

	/**
	 * Hides every optional part and clears both listeners, so a part shows only if its setter is
	 * called.
	 */
	private void resetViews() {
		if (null != titleDivider) {
			titleDivider.setVisibility(View.GONE);			
		}
		if (null != titleView) {
			titleView.setVisibility(View.GONE);
			titleView.setText(null);
		}
		if (null != messageView) {
			messageView.setVisibility(View.GONE);
			messageView.setText(null);
		}
		if (null != buttonPanel) {
			buttonPanel.setVisibility(View.GONE);
		}
		if (null != positiveButton) {
			positiveButton.setVisibility(View.GONE);
		}
		if (null != negativeButton) {
			negativeButton.setVisibility(View.GONE);
		}
		positiveListener = null;
		negativeListener = null;
	}

	public void setTitle(String title) {
		// A null title is ignored and leaves the title hidden; the title container view is not
		// made visible here.
		if (null != title) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
	}

	public void setMessage(String message) {
		if (null != message) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
	}

	public void setPositiveButton(String text,
	    DialogInterface.OnClickListener listener) {
		// Requires the layout to contain the positive button. The label is applied only if the
		// view is a TextView, and a null listener means a click simply dismisses.
		positiveButton.setVisibility(View.VISIBLE);
		if (positiveButton instanceof TextView) {
			((TextView)positiveButton).setText(text);			
		}
		this.positiveListener = listener;
	}
	
	/**
	 * Resolves the string resource through the stored context and delegates to the String
	 * overload.
	 */
	public void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
		setPositiveButton(context.getString(resId), listener);
	}

	public void setNegativeButton(String text,
	    DialogInterface.OnClickListener listener) {
		negativeButton.setVisibility(View.VISIBLE);
		if (negativeButton instanceof TextView) {
			((TextView)negativeButton).setText(text);	
		}
		this.negativeListener = listener;
	}

	public void show() {
		if (null != listener) {
			listener.onShow(this);
		}

		// Modes 0 and 1 both resize the width; any other value keeps the layout's own size.
		switch (sizeMode) {
			case 0:
			case 1:
				Window window = dialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				window.getWindowManager().getDefaultDisplay();
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				int w = dm.widthPixels;
				int h = dm.heightPixels;
				// Mode 0 uses the shorter screen side, so a 1080x1920 display gives 1080 - 28 =
				// 1052 px in either orientation; mode 1 uses the full width, giving 1060 px for
				// the same display.
				switch (widthMode) {
					case 0:
						int l = Math.min(w, h);
						lp.width = l - 28;
						break;
					case 1:
						lp.width = w - 20;
						break;
					default:
						break;
				}
				window.setAttributes(lp);
				break;
		}

		// Set on every show, so a touch outside never closes the dialog; the back key still
		// cancels it unless setCancelable(false) was called.
		this.dialog.setCanceledOnTouchOutside(false);
		this.dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
		if (null != listener) {
			listener.onDismiss(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The order is interceptor veto, then the listener with the wrapped Dialog and
		// BUTTON_POSITIVE, then dismiss.
		if (v == positiveButton) {
			// the interceptor gets 0 for the positive button
			if (null != interceptor && 
				!interceptor.onButtonClick(0)) {
				return;
			}
			if (null != positiveListener) {
				positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
			dismiss();
		} else if (v == negativeButton) {
			// the interceptor gets 1 for the negative button
			if (null != interceptor &&
				!interceptor.onButtonClick(1)) {
				return;
			}
			if (null != negativeListener) {
				negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			}
			dismiss();
		}
	}

	public void setCancelable(boolean cancelable) {
		if (null != dialog) {
			dialog.setCancelable(cancelable);
		}
	}
}
