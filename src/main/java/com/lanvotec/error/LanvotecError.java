/*
 * Plain error record with a numeric code, description, failure reason, recovery suggestion and an
 * arbitrary context object, all public and mutable; toString prints only the description, reason
 * and suggestion, one per line, with any null shown as "null".
 */
package com.lanvotec.error;

public class LanvotecError {

    public int code;

    public String description;

    public String failureReason;

    public String recoverySuggestion;

    public Object context;

    public LanvotecError() {

    }

    public LanvotecError(String des, String reason, String suggestion) {
        this.description = des;
        this.failureReason = reason;
        this.recoverySuggestion = suggestion;
    }

    public LanvotecError(int code, String des) {
        this.code = code;
        this.description = des;
    }

    @Override
    public String toString() {
        StringBuffer buffer=new StringBuffer();
        buffer.append("[Description]:"+description+"\n");
        buffer.append("[Reason]:"+failureReason+"\n");
        buffer.append("[Recovery Suggestion]:"+recoverySuggestion+"\n");
        return buffer.toString();
    }

}
