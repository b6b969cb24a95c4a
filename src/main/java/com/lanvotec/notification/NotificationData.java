/*
 * Named notification carrying two int arguments and an optional payload object.
 */
package com.lanvotec.notification;

public class NotificationData {
	public String name;
	public int arg1;
	public int arg2;
	public Object payload;
	
	public NotificationData(String name){
		this.name=name;
	}	
	
	@Override
	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append("{name=");
		buf.append(name);
		buf.append(",arg1=");
		buf.append(arg1);
		buf.append(",arg2=");
		buf.append(arg2);
		// A null payload is left out of the text entirely; a non-null one appears under the key
		// "obj".
		if(payload!=null){
			buf.append(",obj=");
			buf.append(payload.toString());
		}
		buf.append("}");
		return buf.toString();
	}
	
	/**
	 * False whenever name is null, even if notificationName is null too.
	 */
	public boolean matchesName(String notificationName){
		return name!=null&&name.equals(notificationName);
	}	
}
