/*
 * Tracks the validity of its conditions in one int bitmask, where a set bit means the condition at
 * that index fails. The group is valid when the mask is zero. Adding a condition registers the
 * group as that condition's handler, so the condition pushes changes through updateCondition,
 * while refresh re-reads every condition at once. Subclasses react in onStateChanged.
 */
package com.elmetia.validation;

import java.util.ArrayList;

/**
 * 数据验证器类(验证条件的组合抽象基类)，可以包含多个校验条件，条件之间是满足式关系
 */
public abstract class ConditionGroup {

	private ArrayList<ValidationCondition> conditions;
	
	
	/**
	 * Bit i mirrors conditions.get(i), and a 1 means invalid.
	 */
	private int bitmask;
	
	public ConditionGroup()
	{	
		conditions = new ArrayList<ValidationCondition>();
		
		bitmask = 0;
		
	}
	
	/**
	 * @brief 添加一个校验条件
	 * @param condition 添加的条件
	 */
	public void addCondition(ValidationCondition condition)
	{
		conditions.add(condition);
		
		condition.addHandler(this);
		
		// A new condition starts out failing until it is refreshed or notified; after two adds the
		// mask is 3.
		bitmask |= 1 << (conditions.size()-1);
	}
		
	public void refresh()
	{
		int index = 0;
		for (ValidationCondition condition : conditions) 
		{
			setBit(index, condition.isValid());
			index++;
		}
		// Example: two conditions, the first valid and the second not, clear bit 0 and set bit 1,
		// giving a mask of 2 and onStateChanged(false).
		onStateChanged(bitmask == 0);
	}
	/**
	 * @brief 设置是否满足标志
	 * @param index	标志位位置
	 * @param valid 是否满足条件
	 */
	private void setBit(int index,boolean valid)
	{
		// indexOf returns -1 for a condition not in the list; the mask then stays as it is, but
		// updateCondition still reports the state.
		if (index != -1) 
		{
			if (valid) 
			{
				// XOR with all ones keeps every bit except index, so index 1 clears only bit 1.
				bitmask &=	(0xFFFFFFFF ^ (1 << index));
			}
			else
			{
				bitmask |= (1<<index);
			}					
		}
	}
	
	protected void updateCondition(ValidationCondition condition,boolean valid)
	{
		int index = conditions.indexOf(condition);
		setBit(index, valid);
		onStateChanged(bitmask == 0);
	}
	
	/**
	 * @brief 提供接口给子类实现,比如说如果所有检查项检查通过,使能确定按钮
	 * @param valid Whether fulfill all conditions
	 */
	protected abstract void onStateChanged(boolean valid);
	
	protected void onDispose()
	{
		
	}
	/**
	 * @brief 释放,会递归释放所有内容
	 */
	public void dispose()
	{
		onDispose();
		if (conditions != null) 
		{
			for (ValidationCondition condition : conditions) 
			{
				condition.release();
			}
			// After dispose, conditions is null, so addCondition and refresh must not be called
			// again.
			conditions = null;
		}
	}
	

}
