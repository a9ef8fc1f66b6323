/*
 * Parses second-precision ISO 8601 timestamps with a numeric offset or a trailing Z into a Date,
 * returning null when parsing fails.
 */
package com.renriza.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISO8601DateParser {
	
	private ISO8601DateParser() {}

    public static Date parse(String input) {
        // Replace a trailing 'Z' with a numeric UTC offset before parsing
    	if( input.endsWith( "Z" ) ) input = input.substring( 0, input.length() - 1) + "+0000";

    	// Z in the pattern takes an RFC 822 offset such as +0100, so input with fractional seconds
    	// does not match and yields null.
    	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    	df.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
		try {
			date = df.parse( input );
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        return date;
    }

}
