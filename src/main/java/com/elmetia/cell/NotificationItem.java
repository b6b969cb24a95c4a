/*
 * Renders a Notification as a list row whose buttons depend on a type number derived from the
 * model's type string and download URL. bindData sets the icon, texts, colours and button
 * visibility. bindClickListeners sends taps to notifyAction with a per-button code and the model,
 * and after the first layout it decides whether a "more" control is needed to expand truncated
 * content. A static delete-mode flag, shared by all rows, is toggled by long presses and cleared
 * by taps and by every getView call. onEvent id 1 marks the row read.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.Notification;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.ColorIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ButtonTouchListener;

public class NotificationItem extends ListItem {

	/**
	 * Static, so one flag covers every NotificationItem: a long press that enters delete mode on
	 * one row decides what the next long press on any row does.
	 */
	private static boolean isDeleteMode = false;

	protected Notification model;

	public NotificationItem(ViewActionListener viewActionListener, Notification model) {
		this.setListener(viewActionListener);
		this.model = model;
		this.resource = new DefaultIconImage(this, ImageLoader.getIconCache());
		this.resource.setPlaceholderResId(DrawableIds.default_icon);
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView content;
		TextView actionButton;
		TextView replyButton;
		TextView deleteButton;
		TextView timeView;
		TextView acceptButton;
		TextView moreButton;
	}

	@Override
	public View getView(View convertView, boolean isScrolling) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			Context context = ElmeTiaCore.getContext();
			convertView = LayoutInflater.from(context).inflate(LayoutIds.notification_item, null);
            viewHolder = createViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		this.bindData(viewHolder, isScrolling);

		this.bindClickListeners(viewHolder);

		// long press toggles the delete mode
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Leaving delete mode refreshes the adapter. Entering it changes only this row,
				// through setDeleteMode on the pressed view, before the flag is set. Returning
				// true consumes the press, so no click follows.
				if (isDeleteMode) {
					isDeleteMode = false;
					refresh();
				} else {
					setDeleteMode(v, true);
					isDeleteMode = true;
				}
				return true;
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A plain tap on the row leaves delete mode and refreshes the adapter.
				isDeleteMode = false;
				refresh();
			}
		});

        // Every bind clears the shared flag, so once a row is rebound the next long press starts
        // by entering delete mode.
        isDeleteMode = false;
		return convertView;
	}

	private ViewHolder createViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        ElmeTiaCore.getContext();
            viewHolder.icon = (ImageView) convertView.findViewById(ViewIds.notification_icon);
            viewHolder.title = (TextView) convertView.findViewById(ViewIds.notification_title);
            viewHolder.content = (TextView) convertView.findViewById(ViewIds.notification_content);
            viewHolder.timeView = (TextView) convertView.findViewById(ViewIds.notification_time);
            viewHolder.actionButton = (TextView) convertView.findViewById(ViewIds.notification_action);
            viewHolder.replyButton = (TextView) convertView.findViewById(ViewIds.notification_reply);
            viewHolder.acceptButton = (TextView) convertView.findViewById(ViewIds.notification_accept);
            viewHolder.deleteButton = (TextView) convertView.findViewById(ViewIds.notification_delete);
            viewHolder.moreButton = (TextView) convertView.findViewById(ViewIds.notification_more);
        return viewHolder;
    }

	/**
	 * Maps the type string as follows: "reward" to 1, "invite" to 3, "deeplink" to 4, and
	 * "notification" to 2 with a non-empty downloadUrl or 0 without one. Anything else, null
	 * included, maps to 0. Example: type "notification" with downloadUrl "" gives 0. The value is
	 * recomputed on each call.
	 */
	private int getItemType() {
		if ("reward".equals(model.type)) {
			return 1;
		} else if ("notification".equals(model.type)) {
			if (TextUtils.isEmpty(model.downloadUrl)) {
				return 0;
			} else {
				return 2;
			}
		} else if ("invite".equals(model.type)) {
			return 3;
		} else if ("deeplink".equals(model.type)) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * Status "2" makes bindData disable the reward button and show the claimed text. Any status
	 * other than "0" greys both texts. The change is then pushed through an adapter refresh.
	 */
	private void markAsRead() {
		this.model.status = "2";
		this.getListAdapter().refresh();
	}


	/**
	 * Char 12288 becomes 32. Each char strictly between 65280 and 65375 moves down by 65248, so
	 * 65313 becomes 65. All other chars, the two bounds included, stay as they are. A null
	 * argument throws; bindData calls this only for non-null content.
	 */
	public String toHalfWidth(String QJstr) {
		char[] c = QJstr.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288)// 全角空格
			{
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	private void bindData(final ViewHolder viewHolder, boolean isScrolling) {
		if (this.model == null || viewHolder == null)
			return;

		Context context = ElmeTiaCore.getContext();
		// An empty icon URL hides the icon entirely instead of showing the placeholder. The other
		// branch makes it visible again, since a recycled view may arrive hidden.
		if (TextUtils.isEmpty(this.model.iconUrl)) {
			viewHolder.icon.setVisibility(View.GONE);
		} else {
			this.resource.loadImage(DefaultIconImage.buildSizedUrl(this.model.iconUrl,
					120, 120), viewHolder.icon, !isScrolling);
			viewHolder.icon.setVisibility(View.VISIBLE);
		}

		// Concatenating with "" shows a null title as the text "null".
		viewHolder.title.setText(model.title + "");
		viewHolder.content.setText(model.content == null ? "" : toHalfWidth(model.content) + "");
		int colorBlack = context.getResources().getColor(ColorIds.text_black);
		int colorGray = context.getResources().getColor(ColorIds.text_gray);

		// Status "0" is shown black and every other status grey. status must be non-null, because
		// equals is called on it.
		viewHolder.title.setTextColor(this.model.status.equals("0") ? colorBlack
				: colorGray);
		viewHolder.content.setTextColor(this.model.status.equals("0") ? colorBlack
				: colorGray);

		// createTime is treated as seconds; multiplying by 1000L gives milliseconds in long
		// arithmetic.
		viewHolder.timeView.setText(Tools.formatRelativeTime(context,
				this.model.createTime * 1000L) + "");
		// Delete and more are hidden on every bind; the layout listener in bindClickListeners
		// later shows more when the text is truncated.
		viewHolder.deleteButton.setVisibility(View.GONE);
		viewHolder.moreButton.setVisibility(View.GONE);
		if (!model.read) {

			viewHolder.content.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			viewHolder.moreButton.setVisibility(View.GONE);
		}
		switch (this.getItemType()) {
		case 1:
			viewHolder.actionButton.setEnabled(!this.model.status.equals("2"));
			if (this.model.status.equals("2")) {
				viewHolder.actionButton.setText(StringIds.reward_claimed);
			} else {
				viewHolder.actionButton.setText(StringIds.reward_claim);
			}

			viewHolder.actionButton.setVisibility(View.VISIBLE);
			viewHolder.replyButton.setVisibility(View.GONE);
			viewHolder.acceptButton.setVisibility(View.GONE);

			break;
		case 2:
		case 3:
			viewHolder.replyButton.setEnabled(true);
			viewHolder.replyButton.setVisibility(View.VISIBLE);
			viewHolder.actionButton.setVisibility(View.GONE);
			viewHolder.acceptButton.setVisibility(View.GONE);
			break;
		case 4:
			viewHolder.acceptButton.setEnabled(true);
			viewHolder.acceptButton.setVisibility(View.VISIBLE);
			viewHolder.replyButton.setVisibility(View.GONE);
			viewHolder.actionButton.setVisibility(View.GONE);
			break;
		default: // 0 and other unknown type
			viewHolder.replyButton.setVisibility(View.GONE);
			viewHolder.actionButton.setVisibility(View.GONE);
			viewHolder.acceptButton.setVisibility(View.GONE);
			break;
		}



	}

	private void bindClickListeners(final ViewHolder viewHolder) {
		if (viewHolder == null)
			return;

		// Action codes sent with the model are 4 for the reward button, 3 for reply on types 2 and
		// 3, and 5 for accept on type 4; below, the icon sends 0 and delete sends 2. Type 0
		// attaches no button listener here.
		switch (this.getItemType()) {
		case 1:
			viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NotificationItem.this.notifyAction(4,
							NotificationItem.this.model);
				}
			});

			viewHolder.actionButton.setOnTouchListener(new ButtonTouchListener());
			break;
		case 2:
		case 3:
			viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NotificationItem.this.notifyAction(3,
							NotificationItem.this.model);
				}
			});

			viewHolder.replyButton.setOnTouchListener(new ButtonTouchListener());
			break;
		case 4:
			viewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NotificationItem.this.notifyAction(5,
							NotificationItem.this.model);
				}
			});

			viewHolder.acceptButton.setOnTouchListener(new ButtonTouchListener());
			break;
		}
		viewHolder.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NotificationItem.this.notifyAction(0,
						NotificationItem.this.model);
			}
		});
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NotificationItem.this.notifyAction(2,
						NotificationItem.this.model);
			}
		});
		viewHolder.deleteButton.setOnTouchListener(new ButtonTouchListener());
		ViewTreeObserver vto = viewHolder.content.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so it runs once per bind, after
				// layout has given the content view a real width and line count.
				viewHolder.content.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);

				final int width = viewHolder.content.getWidth();
				String content = (String) viewHolder.content.getText();
				final int contentLines = viewHolder.content.getLineCount();
				// The line count is read before this cap is applied.
				viewHolder.content.setMaxLines(2);
				Paint paint = viewHolder.content.getPaint();
				final float textWidth = paint.measureText(viewHolder.content.getText()
						.toString());

				// More is offered when the measured text is wider than two view widths yet laid
				// out on exactly 2 lines, or fits in two widths but spans more than 2. Example:
				// width 300 with text 900 wide on 2 lines gives 900 > 600, so more shows; text 500
				// wide on 3 lines gives 500 <= 600 and 3 > 2, so it shows too.
				if ((textWidth > width * 2 && contentLines == 2)
						|| (textWidth <= width * 2 && contentLines > 2)) {
					viewHolder.moreButton.setVisibility(View.VISIBLE);
					viewHolder.moreButton
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if (viewHolder.moreButton.getVisibility() == View.VISIBLE) {
										viewHolder.content.setEllipsize(null);
										// Expansion allows text width divided by view width, plus
										// two lines: 900 / 300 = 3, so 5 lines.
										viewHolder.content
												.setMaxLines((int) (textWidth / width) + 2);
										viewHolder.moreButton
												.setVisibility(View.GONE);
										// 点击=已读
										NotificationItem.this.model.read = true;
									}
								}
							});
					// Tapping the content does the same as tapping more, but only while more is
					// still visible.
					viewHolder.content.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (viewHolder.moreButton.getVisibility() == View.VISIBLE) {
								viewHolder.content.setEllipsize(null);
								viewHolder.content.setMaxLines((int) (textWidth / width) + 2);
								viewHolder.moreButton.setVisibility(View.GONE);
								// 点击=已读
								NotificationItem.this.model.read = true;
							}
						}
					});

				} else {

					viewHolder.moreButton.setVisibility(View.GONE);
				}
				// Toggles the same shared flag as the row's long press. Leaving shows all three
				// buttons and then refreshes the adapter. Entering hides them and shows delete on
				// this row only, without a refresh.
				viewHolder.content.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (isDeleteMode) {
							isDeleteMode = false;
							viewHolder.deleteButton.setVisibility(View.GONE);
							viewHolder.actionButton.setVisibility(View.VISIBLE);
							viewHolder.replyButton.setVisibility(View.VISIBLE);
							viewHolder.acceptButton.setVisibility(View.VISIBLE);
							refresh();
						} else {
							isDeleteMode = true;
							viewHolder.deleteButton.setVisibility(View.VISIBLE);
							viewHolder.actionButton.setVisibility(View.GONE);
							viewHolder.replyButton.setVisibility(View.GONE);
							viewHolder.acceptButton.setVisibility(View.GONE);
						}
						return true;
					}
				});

			}
		});

	}

	public void refresh() {
		getListAdapter().refresh();
	}

	/**
	 * A null view gets a freshly inflated layout that is attached nowhere. For types 1 to 4, the
	 * action, reply and accept buttons are shown or hidden together, opposite to delete, so
	 * passing false shows all three whatever the type. For other types they stay hidden and only
	 * delete toggles.
	 */
	public void setDeleteMode(View view, boolean isShowDeleteButton) {
		ViewHolder viewHolder = null;
		if (view == null) {
			Context context = ElmeTiaCore.getContext();
			view = LayoutInflater.from(context).inflate(LayoutIds.notification_item, null);
            viewHolder = createViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		switch (this.getItemType()) {
		case 1:
		case 2:
		case 3:
		case 4:
			viewHolder.actionButton.setVisibility(isShowDeleteButton ? View.GONE : View.VISIBLE);
			viewHolder.replyButton.setVisibility(isShowDeleteButton ? View.GONE : View.VISIBLE);
			viewHolder.deleteButton.setVisibility(isShowDeleteButton ? View.VISIBLE : View.GONE);
			viewHolder.acceptButton.setVisibility(isShowDeleteButton ? View.GONE : View.VISIBLE);
			break;

		default:
			viewHolder.acceptButton.setVisibility(View.GONE);
			viewHolder.actionButton.setVisibility(View.GONE);
			viewHolder.replyButton.setVisibility(View.GONE);
			viewHolder.deleteButton.setVisibility(isShowDeleteButton ? View.VISIBLE : View.GONE);
			break;
		}
	}

	@Override
	public ItemModel getModel() {
		return this.model;
	}

	@Override
	public void onEvent(int id, int args, Object obj) {
		switch (id) {
		case 1:
			this.markAsRead();
			break;
		default:
			break;
		}
	}

	@Override
	public void release() {
		model = null;
		super.release();
	}

}
