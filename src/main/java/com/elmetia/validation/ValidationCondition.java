package com.elmetia.validation;

import java.util.ArrayList;

/**
 * 数据验证器类，条件的抽象基类，每个条件包含多个验证规则
 */
public abstract class ValidationCondition 
{	
	/**
	 * 条件成立的一些列验证规则，规则之间是满足式关系
	 */
	private ArrayList<ValidationRule> rules;
	/**
	 * 数据之前的处理器,可能包含多个
	 */
	private ArrayList<ConditionGroup> handlers;
	
	
	
	public ValidationCondition()
	{
		// Both lists exist from construction until release. After release they are null, so this
		// condition must not be used again.
		rules = new ArrayList<ValidationRule>();
		handlers = new ArrayList<ConditionGroup>();
		
	}
	/**
	 * @brief 条件是否满足，通过遍历规则来检查是否满足
	 */
	public abstract boolean isValid();
	/**
	 * @brief 通知处理器
	 */
	public void notifyHandlers()
	{
		// isValid is evaluated again for every handler, so each group gets the current result.
		for (ConditionGroup conditionGroup : handlers) 
		{
			conditionGroup.updateCondition(this, isValid());			
		}
	}
	/**
	 * @brief 添加处理器
	 * @param conditionGroup 处理器对象
	 */
	void addHandler(ConditionGroup conditionGroup)
	{
		// A group is registered only once, even if it adds this condition several times.
		if (!this.handlers.contains(conditionGroup)) 
		{
			handlers.add(conditionGroup);
		}
	}
	
	
	/**
	 * @brief 添加验证规则
	 * @param rule 规则
	 */
	public void addRule(ValidationRule rule)
	{
		// A rule equal to one already present is not added again.
		int ret = indexOfRule(rule);
		if (ret < 0) 
		{
			this.rules.add(rule);
		}
	}
	/**
	 * @brief 移除验证规则
	 * @param rule 规则
	 */
	public void removeRule(ValidationRule rule)
	{
		this.rules.remove(rule);		
	}
	
	
	/**
	 * @brief 所有规则
	 */
	protected ArrayList<ValidationRule> getRules()
	{
		return rules;
	}
	
	protected void release()
	{
		if (rules != null) 
		{
			rules.clear();
			rules = null;
		}
		if (handlers != null) 
		{
			handlers.clear();
			handlers = null;
		}
	}
	
	
	/**
	 * @brief 获取某个规则的索引
	 * @param rule 规则
	 * @return >=0 有效
	 */
	public int indexOfRule(ValidationRule rule)
	{
		// Returns -1 when the rule is absent.
		return this.rules.indexOf(rule);
	}
	
	
	//验证规则接口,简单的断言测试接口,可扩展
	public interface ValidationRule
	{
		/**
		 *  测试接口,测试ob1,ob2是否满足规则
		 * @param ob1
		 * @param ob2
		 * @return 是否满足
		 */
	    public boolean test(Object ob1,Object ob2);
	}
}
