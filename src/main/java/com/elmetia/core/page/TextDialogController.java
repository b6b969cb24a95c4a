/*
 * Shows a block of text under a title bar with a back button; the text is set into the layout once
 * its view is created.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elmetia.controller.BaseController;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;

public class TextDialogController extends BaseController {

	private String content;
	private String title;

	public TextDialogController(Context context, String content, String title) {
		// The base class gets a null intent; content and title come only from the arguments.
		super(context, null);
		this.content = content;
		this.title = title;
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.textDialogLayout;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = this.title;
		options.showBackButton = true;

		return TitleBarFactory.createNavBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		TextView tv = (TextView) view.findViewById(ViewIds.contentText);
		tv.setText(this.content);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onDestroy(Context context) {
		// Only the content reference is dropped on destroy; the title stays set.
		this.content = null;
		super.onDestroy(context);
	}

}
