/*
 * Caps an EditText at a fixed length and keeps a TextView showing how many characters remain,
 * updated after each edit; a count above the limit is shown in red. Each edit also records a
 * user-action flag that depends on the owning publish page, then posts the
 * "com.elmetia.user.action" notification.
 */
package com.elmetia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.elmetia.community.topic.PublishReplyPage;
import com.elmetia.community.topic.PublishTopicPage;
import com.elmetia.core.CommunityController;
import com.elmetia.tools.ToolUtils;

public class LengthLimitWatcher {
	private String template;
	public LengthLimitWatcher(Context context) {
		this.template = "%1$s";
	}
	
	/**
	 * 绑定长度限制
	 */
	public void bindLimit(final Object object,final EditText editText,final TextView counterView,final int limit) {
		// The counter is drawn once from the current text, before the filter and watcher are
		// attached, so it is right before the first edit.
		updateCounter(counterView, editText.getText().toString(), limit);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// A topic page adds flag 2 and a reply page adds flag 4. Any other owner adds no
				// flag but still posts the notification.
				if(object instanceof PublishTopicPage){
					CommunityController.addUserActionFlag(2);
				}else if(object instanceof PublishReplyPage){
					CommunityController.addUserActionFlag(4);
				}
				NotificationCenter.postNotification("com.elmetia.user.action");
				updateCounter(counterView, editable.toString(), limit);
			}
		});
	}
	
	/**
	 * differ is limit minus the text length. With limit 140, 150 characters give differ -10, shown
	 * as "10" in red; 130 characters give 10, shown plainly. LengthFilter only limits new input,
	 * so text already in the field can exceed the limit.
	 */
	private void updateCounter(TextView counterView,String text,int limit){
		String html = null;
		int len = text.length();
		int differ = limit - len;
		if (differ < 0) {
			String diffhtml = "<font color=\"#ff0000\">"+ (-differ) +"</font>";
			html = String.format(ToolUtils.formatPlaceholders(template), diffhtml);
		} else {
			html = String.format(ToolUtils.formatPlaceholders(template), differ);
		}

		counterView.setText(Html.fromHtml(html));
	}
}
