/*
 * Builds a lazily loaded, process-wide list of country entries from three parallel resource string
 * arrays, reusing ErrorInfo as a record. In each entry, code holds the original array index, title
 * the country_names entry, description the country_codes entry, hint the country_abbreviations
 * entry and action a display label. Entries are sorted by title with the default locale Collator.
 * findCountry and getCountries load the list on first use while holding the class lock, then
 * search or return the shared list.
 */
package com.elmetia.core;

import com.elmetia.res.ids.ArrayIds;
import android.content.Context;

import com.elmetia.forum.ErrorInfo;
import com.elmetia.res.KTResources;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountryList {
	
	/**
	 * getCountries returns this same instance, so any change a caller makes is seen by every later
	 * lookup.
	 */
	public static ArrayList<ErrorInfo>countries=new ArrayList<ErrorInfo>();
	
	/**
	 * Set only after the list is filled and sorted; loadCountries itself does not check it and
	 * appends to the list each time it runs.
	 */
	private static boolean countriesLoaded=false;
	
	public static void loadCountries(Context context)
	{
		// Reads through ElmeTiaCore's context, not the argument, so that context must already be
		// set. The arrays must be at least as long as country_codes.
		String[]cc=ElmeTiaCore.getContext().getResources().getStringArray(ArrayIds.country_codes);
		String[]cn=ElmeTiaCore.getContext().getResources().getStringArray(ArrayIds.country_names);
		String[]en=ElmeTiaCore.getContext().getResources().getStringArray(ArrayIds.country_abbreviations);
		
		int ccc = cc.length;
		for (int i=0;i<ccc;i++)
		{
			ErrorInfo e=new ErrorInfo();
			e.code=i;
			e.title=cn[i];
			e.description=cc[i];
			e.hint=en[i];
			// For a name "France" and code "33" this gives "France( +33 )".
			e.action=cn[i]+"( +"+cc[i]+" )";
			countries.add(e);
		}
		
		final Collator collator = Collator.getInstance();  
		
	    // Keys are rebuilt on every comparison, so the order follows the Collator's rules for the
	    // current default locale rather than plain string order.
	    Collections.sort(countries, new Comparator<ErrorInfo>() {   
	        @Override   
	        public int compare(ErrorInfo obj1, ErrorInfo obj2) {   
	             
	            CollationKey key1 = collator.getCollationKey(obj1.title);   
	            CollationKey key2 = collator.getCollationKey(obj2.title);   
	            return key1.compareTo(key2);   
	        }   
	    });   
		
		int countriesSize = countries.size();
		for (int i=0;i<countriesSize;i++)
		{
			ErrorInfo country=countries.get(i);
		}
		cc=null;
		cn=null;
		en=null;
		countriesLoaded=true;
	}
	
	public static synchronized ErrorInfo findCountry(Context context, String aHint)
	{
		if (!countriesLoaded)loadCountries(context);
		int size = countries.size();
		for (int i=0;i<size;i++)
		{
			ErrorInfo country=countries.get(i);
			// aHint is the receiver, so it must be non-null; the first match in sorted order is
			// returned, and null when none matches.
			if (aHint.equalsIgnoreCase(country.hint))
			{
				return country;
			}
		}
		return null;
	}
	
	public static synchronized ArrayList<ErrorInfo> getCountries(Context context)
	{
		if (!countriesLoaded)loadCountries(context);
		return countries;
	}
}
