/*
 * Shows the shared list of report reasons as single-choice rows and submits the chosen reason
 * against a topic or a reply. The constructor takes the target id and the request kind from the
 * extra data. onViewCreated builds a per-reason selection table and attaches the adapter. Each
 * row's click handler keeps that table, the checkboxes and selectedReason in step. The submit view
 * then sends the request picked by the request kind: on success it pushes the success page and
 * closes this one, and on failure it shows the error description as a toast.
 */
package com.elmetia.community.topic;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.BaseInfo.ReportType;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 *  选择举报控制器
 */
public class ReportReasonController extends BaseController{
		
	// 用户点击的选项
	private String selectedReason;
	private ListView listView;
	private ArrayList<ReportType> reasons;
	// 每个选项的选中状态
	private Hashtable<ReportType, Boolean> selectionStates;
	/**
	 * Holds the checkbox state read at the latest row click; the row click handler reads it right
	 * away to decide whether to return early.
	 */
	private boolean checked;
	/**
	 * Checkbox last marked by a row click, so the next click can uncheck it; null until the first
	 * row click.
	 */
	private CheckBox selectedBox;
    /**
     * Target id passed to the report API; read from the "reportId" extra.
     */
    private Long reportId;
    /**
     * Read from the "type" extra; it must be non-null when submit is pressed with a reason chosen,
     * since onClick calls equals on it.
     */
    private String requestType;
	private FrameLayout submitView;

	public ReportReasonController(final Context context, Intent launchParams, HashMap<String, Object> extraData) {
		super(context,launchParams,extraData);
		this.reportId = (Long) extraData.get("reportId");
		this.requestType = (String) extraData.get("type");
		// Holds a reference to BaseInfo.reportTypes, so the adapter, the selection table and the
		// click handlers all index the same list.
		this.reasons = BaseInfo.reportTypes;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Submitting needs a reason set by a row click; the submit view alone being enabled is not
		// enough.
		if(id == ViewIds.btn_submit && selectedReason != null){
			// Only "reportTopicReply" and "reportTopic" start a request; any other type makes the
			// submit click do nothing.
			if(requestType.equals("reportTopicReply")){
				// submit to net
				this.showLoading();
                final KTNetRequestListener requestListener = new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean success, Object successObj, Object failureObj) {
                        // hideLoading runs first in the callback, so the indicator clears on both
                        // success and failure.
                        ReportReasonController.this.hideLoading();
                        if(success){
                            ReportSuccessController reportSuccessController = new ReportSuccessController(ElmeTiaCore.getContext(),new Intent());
                            // The success page is pushed before this controller closes itself.
                            ReportReasonController.this.pushControllerInHorizontal(ElmeTiaCore.getContext(), reportSuccessController);
                            ReportReasonController.this.close(ElmeTiaCore.getContext(),null, null);
                        }else{
                            // On failure, failureObj is cast to KTError for its description.
                            KTError errObj = (KTError) failureObj;
                            ToolUtils.showToast(errObj.description);
                        }
					}
				};
				int requestTag = TopicApi.reportReply(this.reportId, this.selectedReason, requestListener);
				this.addRequestTag(requestTag);
			}else if(requestType.equals("reportTopic")){
				this.showLoading();
				KTNetRequestListener requestListener = new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean success, Object successObj, Object failureObj) {
                        ReportReasonController.this.hideLoading();
                        if(success){
							ReportSuccessController reportSuccessController = new ReportSuccessController(ElmeTiaCore.getContext(),new Intent());
							ReportReasonController.this.pushControllerInHorizontal(ElmeTiaCore.getContext(), reportSuccessController);
							ReportReasonController.this.close(ElmeTiaCore.getContext(),null, null);
                        }else{
                            KTError errObj = (KTError) failureObj;
                            ToolUtils.showToast(errObj.description);
                        }
					}
				};
				
				// Same flow as the reply branch, but calls reportTopic with the same id and
				// reason.
				int requestTag =TopicApi.reportTopic(this.reportId, this.selectedReason, requestListener);
                this.addRequestTag(requestTag);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.REPORT_REASON_CONTROLER;
	}
	
	@Override
	protected void onViewCreated(Context context, View currentView) {
		super.onViewCreated(context, currentView);
		// initReasonList looks up views in the inflated layout, so it runs after
		// super.onViewCreated.
		this.initReasonList();
	}
	
	private void initReasonList() {
		// Every reason starts unselected; entries are keyed by the ReportType object itself.
		this.selectionStates = new Hashtable<BaseInfo.ReportType, Boolean>();
		for(int index = 0; index < reasons.size(); index++){
			selectionStates.put(reasons.get(index), Boolean.valueOf(false));
		}
		listView = (ListView) (this.getView().findViewById(ViewIds.lv_report_list));
		submitView = (FrameLayout ) this.getView().findViewById(ViewIds.btn_submit);
		// Starts disabled; the first row click enables it.
		submitView.setEnabled(false);
		ReasonAdapter adapter = new ReasonAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * One row per reason; rows are recycled through the ViewHolder kept in the view tag.
	 */
	class ReasonAdapter extends BaseAdapter {

		public int getCount() {
			return reasons.size();
		}

		public Object getItem(int position) {
			return reasons.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(LayoutIds.REPORT_REASON_CELL, null);
				holder = bindClickListeners(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Each call rebinds the title and checkbox from selectionStates and installs a new
			// click listener for this position, so a recycled row acts for its current position.
			bindItem(holder, position);
			bindSelection(holder, position);
			return convertView;
		}
	};
	
	private void bindSelection(final ViewHolder holder, final int position) {
		// The checkbox is not clickable, so taps reach the row listener, which owns the
		// single-choice logic.
		holder.checkBox.setClickable(false);
		holder.rowView.setOnTouchListener(new  ButtonTouchListener());
		holder.rowView.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v) {
				holder.checkBox.setEnabled(true);
				checked = holder.checkBox.isChecked();
				submitView.setEnabled(true);
				// Tapping a row that is already checked stops here after enabling submit, so a
				// choice cannot be cleared by tapping it again.
				if(checked){
					return ;
				}
				// On the first click this row's own box is used, and it is unchecked anyway; on
				// later clicks the previously marked box is unchecked.
				if(selectedBox == null){
					selectedBox = holder.checkBox;
				}
				selectedBox.setChecked(false);
				ReportType reportType = reasons.get(position);
				Boolean selected = selectionStates.get(reportType);
				// Example: with A selected, tapping B resets A's entry to false in the loop, sets
				// B to true, points selectedBox at B's box and takes B's rtype as the reason, so
				// at most one entry stays true.
				if(!selected){
					Iterator< Map.Entry < ReportType, Boolean>> iterator = selectionStates.entrySet().iterator();
					Map.Entry<ReportType,Boolean> itme = null;
					while(iterator.hasNext()){
						itme = iterator.next();
						if(itme.getValue()){
							selectionStates.put(itme.getKey(), false);
						}
					}
					holder.checkBox.setChecked(true);
					selectionStates.put(reportType,true);
					selectedBox = holder.checkBox;
					selectedReason = reportType.rtype;
				}
			}});
	}

	private void bindItem(final ViewHolder holder, final int position) {
		// Binds only when the list has entries.
		if(reasons.size()>0){
			holder.titleView.setText(reasons.get(position).name);
			Boolean isSelected = selectionStates.get(reasons.get(position));
			// Unboxes the stored flag, so a recycled row shows this position's state and not its
			// previous one.
			holder.checkBox.setChecked(isSelected);
		}
	}
	
	/**
	 * Looks up the checkbox and the title and packs them with the row into a holder; the listeners
	 * are attached in bindSelection.
	 */
	private ViewHolder bindClickListeners(View rowView) {
		ViewHolder holder = new ViewHolder();
		holder.checkBox = ((CheckBox) rowView.findViewById(ViewIds.cb_reason_checked));
		holder.titleView = (TextView) rowView.findViewById(ViewIds.tv_report_name);
		holder.rowView = rowView;
		return holder;
	}
	
	class ViewHolder{
		CheckBox checkBox;
		TextView titleView;
		View rowView;
	}
	
	@Override
	protected View createTitleBar(final Context context) {
		TitleBarFactory.LoaderOptions loaderOptions = new TitleBarFactory.LoaderOptions();
		loaderOptions.title = context.getString(StringIds.TOPIC_REPORT);
		// Both buttons are set hidden. The right button still gets a label and a listener that
		// goes back horizontally with the context passed in.
		loaderOptions.showBackButton = false;
		loaderOptions.showRightButton = false;
		loaderOptions.rightButtonText = getContext().getResources().getString(StringIds.BACK);
		loaderOptions.rightButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ReportReasonController.this.backInHorizontal(context);
			}
		};
		return TitleBarFactory.createNavBar(context, this, loaderOptions);
	}
	
	@Override
	protected int[] viewsHasClickEvent(){
		// Only the submit view's clicks are routed to onClick.
		return new int[]{ViewIds.btn_submit};
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}
}
