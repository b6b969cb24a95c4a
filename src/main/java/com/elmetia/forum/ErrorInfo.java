/*
 * Plain holder for an error's code, action, title, description and hint.
 */
package com.elmetia.forum;

public class ErrorInfo {
	
	public int code;
	public String action;
	public String title;
	public String description;
	public String hint;

	public ErrorInfo() {
	}
	
}
