/*
 * Passes when the first operand is non-null and its trimmed string form is non-empty, so "  "
 * fails; getInstance lazily creates one shared instance.
 */
package com.elmetia.validation;

import android.text.TextUtils;

/**
 * @brief 验证规则，验证元素是否为空
 *
 */
public class NonEmptyRule implements ValidationCondition.ValidationRule
{
	@Override
	public boolean test(Object ob1, Object ob2) 
	{
		if (ob1 != null) 
		{
			return !TextUtils.isEmpty(ob1.toString().trim());
		}
		else
		{
			return false;
		}
	}
	
	
	private static NonEmptyRule instance;
	
	public static NonEmptyRule getInstance()
	{
		if (instance == null) 
		{
			instance = new NonEmptyRule();
		}
		return instance;
	}
}
