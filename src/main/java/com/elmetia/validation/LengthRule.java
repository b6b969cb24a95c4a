/*
 * Passes when the string form of the first operand meets a length constraint; the second operand
 * is ignored, and a null first operand fails.
 */
package com.elmetia.validation;

/**
 * 验证规则 判断第一操作数的长度是否满足一定条件
 */
public class LengthRule implements ValidationCondition.ValidationRule
{
	/**
	 * min length
	 */
	private int minLength = 0;
	/**
	 * max length
	 */
	private int maxLength = 0;
	
	/**
	 * fixed length
	 */
	private int fixedLength = 0;
	
	public LengthRule(int fixedLength)
	{
		super();		
		this.fixedLength = fixedLength;	
	}
	/**
	 * @brief LengthRule的构造函数
	 * @param minLength 最小长度
	 * @param maxLength 最大长度
	 */
	public LengthRule(int minLength,int maxLength)
	{
		super();
		this.minLength = minLength;	
		this.maxLength = maxLength;
	}
	/**
	 * @brief 验证ob1是否满足一定条件
	 */
	@Override
    public boolean test(Object ob1, Object ob2) 
	{		
		if(ob1!=null)
		{
			String first = ob1.toString();			
			int length = first.length();
			boolean flag1 = true;
			boolean flag2 = true;
			// A nonzero fixed length overrides both bounds: with 6, "12345" fails and "123456"
			// passes.
			if (fixedLength != 0) 
			{
				return length == fixedLength;
			}
			 
			// Zero means no bound, so LengthRule(0,10) checks only the maximum.
			if(minLength != 0 )
				flag1 = length >= minLength;
			if(maxLength != 0)
				flag2 = length <= maxLength;

			return  flag1 && flag2;
		}
		else
		{
			return false;
		}
			
		
	}

}
