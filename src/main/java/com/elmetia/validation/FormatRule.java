package com.elmetia.validation;

/**
 * 验证规则 判断第一操作数是否符合一种格式: 0 e-mail, 1 letters, digits and '_', 2 digits only.
 * The patterns are the ones ModifyAccountController and Tools.checkPassword check with.
 */
public class FormatRule implements ValidationCondition.ValidationRule
{
	private static final String[] PATTERNS = {
		"^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$",
		"^[a-zA-Z0-9_]+$",
		"^[0-9]+$",
	};

	private int format;

	public FormatRule(int format)
	{
		super();
		this.format = format;
	}

	/**
	 * null and an unknown format fail.
	 */
	@Override
	public boolean test(Object ob1, Object ob2)
	{
		if (ob1 == null || format < 0 || format >= PATTERNS.length)
		{
			return false;
		}
		return ob1.toString().matches(PATTERNS[format]);
	}
}
