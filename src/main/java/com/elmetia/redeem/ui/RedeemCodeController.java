/*
 * First page of the redeem dialog: it reads a code, checks it with the server, and on success
 * pushes RedeemResultController with the returned rewards. The submit view ViewIds.gM is tied to a
 * non-empty rule on the code field. A successful check is posted to the controller's handler.
 * handleMessage then adds the result to the shared parameter map under models before pushing the
 * result page.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.open.KTError;
import com.elmetia.paging.GameRewardsPagination;
import com.elmetia.redeem.RedeemApi;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.validation.FormValidator;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;

import java.util.HashMap;

public class RedeemCodeController extends BaseController {
	/**
	 * The map from the constructor; in the dialog it already holds closedialog. handleMessage adds
	 * models and passes the same map on, so the result page receives both.
	 */
	private HashMap<String, Object> params;
	private EditText codeInput;
	private FormValidator submitController;

    public RedeemCodeController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
        super(context);
        this.params = paramObjects;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.title = getContext().getResources().getString(StringIds.dQ);
        return TitleBarFactory.createNavBar(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        bindClickListeners(view);
    }

    private void bindClickListeners(View view) {
        // The input must be found first because setUpSubmit builds its condition on codeInput.
        initInput(view);
        setUpSubmit(view);
    }
    private void setUpSubmit(View view) {
    	this.submitController = new FormValidator(view.findViewById(ViewIds.gM));
		TextFieldCondition mVerifyCodeCondition = new TextFieldCondition(codeInput);
		mVerifyCodeCondition.addRule(NonEmptyRule.getInstance());
		submitController.addCondition(mVerifyCodeCondition);
		submitController.refresh();
	}
    
    private void initInput(View view) {
    	this.codeInput = (EditText) view.findViewById(ViewIds.gN);
	}

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.br;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[] {
        		ViewIds.gM
        };
    }

    @Override
    public void onClick(View v) {
        Context context = (Activity) getContext();
        int id = v.getId();
        if (id == ViewIds.gM) {
        	hideSoftInput();
        	showLoading();
        	String code = codeInput.getText().toString();
        	// The tag is registered with addRequestTag. On failure the error is cast to KTError
        	// and its description is shown as a toast.
        	int tag = RedeemApi.requestRedeemCheck(code,new KTNetRequestListener() {
				
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean OK,
						Object result, Object error) {
					hideLoading();
					if(OK){
						GameRewardsPagination pagination = (GameRewardsPagination)result;
						// The result goes through the handler as message 0 instead of being pushed
						// from inside the network callback.
						Message msg = new Message();
						msg.what = 0;
						msg.obj = pagination;
						
						getHandler().sendMessage(msg);
					}else {
						KTError ktError = (KTError) error;
						ToolUtils.showToast(ktError.description);
					}
					
				}
			});
        	addRequestTag(tag);
        }
    }
    
    @Override
	public boolean handleMessage(Message msg) {
    	// The message is not filtered by what; onClick posts message 0 carrying the check result.
    	params.put("models", msg.obj);
		RedeemResultController controller = new RedeemResultController(this.getContext(), null, params);
		pushController(controller);
		return super.handleMessage(msg);
	} 

    @Override
    public void onBackPressed(Context context) {
    	
    }

}
