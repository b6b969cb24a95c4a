/*
 * Confirmation page pushed after a report succeeds. Leaving it goes through the title bar's right
 * button, labelled with the cancel string, which goes back horizontally. onBackPressed is
 * overridden with an empty body, and no view ids are registered for click routing, so onClick does
 * nothing here.
 */
package com.elmetia.community.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.controller.BaseController;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;

/**
 *  举报成功控制器
 */
public class ReportSuccessController extends BaseController {

	public ReportSuccessController(final Context context, Intent launchParams){
		// Only the context and a true flag reach the base constructor.
		super(context, true);
	}
	@Override
	protected int getLayoutId() {
		return LayoutIds.REPORT_SUCCESS_CONTROLER;
	}

	@Override
	protected void onViewCreated(Context context, View currentView) {
		super.onViewCreated(context, currentView);
		bindClickListeners(currentView);
	}

	@Override
	protected void onCreate(Context context) {
		super.onCreate(context);
	}

	public void bindClickListeners(View rooView) {
	}

	@Override
	public int[] viewsHasClickEvent() {
		// With an empty array, no view click is routed to onClick.
		return new int[] {  };
	}

	public void onClick(View v){
		
	}
	
	@Override
	public void onBackPressed(Context context) {
	}

	@Override
	protected View createTitleBar(final Context context) {
		TitleBarFactory.LoaderOptions loaderOptions = new TitleBarFactory.LoaderOptions();
		loaderOptions.title = context.getString(StringIds.REPORT_TITLE);
		loaderOptions.rightButtonType = 2;
		loaderOptions.rightButtonText = getContext().getString(StringIds.CANCEL);
		loaderOptions.rightButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Goes back horizontally using getContext(), not the context passed to
				// createTitleBar.
				ReportSuccessController.this.backInHorizontal(getContext());
			}
		};
		return TitleBarFactory.createNavBar(context, this, loaderOptions);
	}
}
