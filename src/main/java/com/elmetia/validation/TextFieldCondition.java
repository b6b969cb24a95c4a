/*
 * Binds a condition to a text view. isValid runs each rule on the current text and stops at the
 * first failure. With an EditText, every edit calls notifyHandlers, so groups update at once.
 * release detaches the watcher and drops the view before clearing the base state.
 */
package com.elmetia.validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * TextField(TextView或EditText)条件特化类，继承自ValidationCondition
 *  
 */
public class TextFieldCondition extends ValidationCondition  implements TextWatcher
{	
	
	private TextView textView;
	
	
	/**
	 * @brief 构造函数,与TextView绑定
	 * @param textFieldView 条件所约束的对象
	 */
	public TextFieldCondition(TextView textFieldView)
	{		
		this.textView = textFieldView;		
		// A plain TextView gets no watcher, so its groups see changes only through refresh.
		if (textView instanceof EditText) 
		{
			EditText e = (EditText)this.textView;
			e.addTextChangedListener(this);
		}
	}


	@Override
	public  boolean isValid() 
	{		
		Object arg = this.textView.getText();		
		ArrayList<ValidationRule> rules = getRules();
		// With no rules, ret stays true, so a condition without rules is valid.
		boolean ret = true;
		for (ValidationRule rule : rules) 
		{
			// Rules receive the view's CharSequence and not a String; the shown rules convert it
			// with toString.
			if ( (ret = rule.test(arg, null)) == false) 
			{
				return ret;
			}
		}
		return ret;
	}
	
	@Override
	public void release()
	{
		if (textView instanceof EditText) 
		{
			EditText e = (EditText)this.textView;
			e.removeTextChangedListener(this);
		}
		// isValid dereferences textView, so the condition must not be tested after release.
		textView=null;		
		super.release();
	}
	@Override
    public void afterTextChanged(Editable arg0) {
	    
	    // Notifies once per edit, after the text holds its new value.
	    notifyHandlers();
    }


	@Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	    
	    
    }


	@Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	    
	    
    }
}
