/*
 * Shows text in which every match of the registered regular expressions becomes a clickable span
 * that reports the matched text to one listener. Patterns must be added before setLinkableText is
 * called, because the text is scanned only inside that call. The listener is read when a link is
 * tapped, so it can be set before or after the text.
 */
package com.elmetia.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KTLinkableTextView extends TextView{

	SpannableString spannable;
	OnLinkClickListener listener;
	/**
	 * Stays null until the first non-null pattern is added, and setLinkableText then skips
	 * matching.
	 */
	private ArrayList<Pattern> patterns;
	private ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
	
	
	public KTLinkableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without LinkMovementMethod, taps on ClickableSpan ranges would not reach onClick.
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void addPattern(Pattern p){
		if(p != null){
			if(patterns == null){
				patterns = new ArrayList<Pattern>();
			}
			patterns.add(p);
		}
	}
	
	/**
	 * Compiles with default flags, so an invalid expression throws PatternSyntaxException here.
	 */
	public void addPattern(String s){
		if(s != null){
			addPattern(Pattern.compile(s));
		}
	}
		
	public void setLinkableText(String text){
		links.clear();
		spannable = new SpannableString(text);
		if(patterns != null){
			for(Pattern p : patterns){
				findLinks(links, spannable, p);
			}
		}

		for (int i = 0; i < links.size(); i++) {
			LinkSpec linkSpec = links.get(i);
		  // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either boundary out of the link.
		  spannable.setSpan(linkSpec.span, linkSpec.start, linkSpec.end, 
		                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		setText(spannable);
	}
	
	public void setOnLinkClickListener(OnLinkClickListener newListener){
		listener = newListener;
	}
	
	public static interface OnLinkClickListener{
		public void onLinkClick(View v, String text);
	}
	
	/**
	 * Walks every non-overlapping match of one pattern from the start of the text. Each match
	 * keeps its own copy of the matched characters for the click callback.
	 */
	private final void findLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern) {
    Matcher m = pattern.matcher(s);
    while (m.find()) {
        int start = m.start();
        int end = m.end();
        LinkSpec spec = new LinkSpec();
        spec.text = s.subSequence(start, end);
    		spec.span = new ClickableLinkSpan(spec.text.toString());
    		spec.start = start;
    		spec.end = end;
    		links.add(spec);
    }
}
	
	class LinkSpec {
		ClickableLinkSpan span;
		int start;
		int end;
		CharSequence text;
	}
	
	public class ClickableLinkSpan extends ClickableSpan {

	    private String text;

	    public ClickableLinkSpan(String clickedString) {
	        text = clickedString;
	    }

	    @Override
	    public void onClick(View textView) {
	    		if(listener != null){
	    			listener.onLinkClick(textView, text);
	    		}
	    	}

	}
}
