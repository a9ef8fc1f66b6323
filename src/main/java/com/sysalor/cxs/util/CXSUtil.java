/*
 * Static helpers for byte-order conversion, IPv4 text/byte conversion, blocking stream reads,
 * conference-id formatting, user@domain parsing and property-escape decoding. The int and long
 * converters come in little-endian pairs, with separate big-endian variants. CXSRandom relies on
 * long2byte and byte2long to lay out and read back its 8-byte halves.
 */
package com.sysalor.cxs.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

public class CXSUtil {
	
	//*********************************************************************
	// integer converter.
	//*********************************************************************
	public static void int2byte(byte[] bb, int l) {
		// Writes l into bb least-significant byte first, one byte per element, e.g. 0x12345678
		// into a 4-byte array gives {0x78, 0x56, 0x34, 0x12}; a null array or one longer than 4 is
		// left untouched.
		int [] mask = {0xFF,0xFF00,0xFF0000,0xFF000000};
		if(bb != null && bb.length <= 4) {
			for(int i=0; i<bb.length; i++) {
				bb[i] = (byte) ((mask[i] & l) >> (i*8));
			}
		}
	}
		
	/**
	 * Same little-endian layout in a fresh array of dim bytes; returns null when dim is outside 1
	 * to 4.
	 */
	public static byte[] int2byte(int l, int dim) {
		int [] mask = {0xFF,0xFF00,0xFF0000,0xFF000000};
		byte[] bb = null;
		if(dim>0 && dim<=4) {
			bb = new byte[dim];
			for(int i=0; i<bb.length; i++) {
				bb[i] = (byte) ((mask[i] & l) >> (i*8));
			}		
		}
		return bb;	
	}


	/**
	 * Reads up to the first 4 bytes little-endian; masking after the shift removes the sign
	 * extension, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678 and an empty array gives 0.
	 */
	public static int byte2int(byte[] bb) {
		int[] mask = {0xFF, 0xFF00, 0xFF0000, 0xFF000000};
		int rl=0;
		int bsize=bb.length;
		int ii = ((bsize>4)?4:bsize);
		if(bb != null ) {
			for(int i=0; i<ii; i++) 
				rl += ((((int) bb[i])<<(i*8))&(mask[i]));
		}
		return rl;
	}

	/**
	 * Reads big-endian, filling from the top byte down, so a short array lands in the high bytes:
	 * {0x12, 0x34} gives 0x12340000, not 0x1234.
	 */
	public static int byte2rint(byte[] bb) {
		int[] mask = {0xFF000000, 0xFF0000, 0xFF00, 0xFF};
		int rl=0;
		int bsize=bb.length;
		int ii = ((bsize>4)?4:bsize);
		if(bb != null ) {
			for(int i=0; i<ii; i++) 
				rl += ((((int) bb[i])<<((3-i)*8))&(mask[i]));
		}
		return rl;
	}
	
	/**
	 * Big-endian counterpart of int2byte: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
	 */
	public static byte[] int2byte_big(int int4) {		/* int is 4 bytes */
		int mask[]={0xFF000000,0xFF0000,0xFF00,0xFF};
		byte[] bb = new byte[4];
		for(int i=0; i<4; i++)
			bb[i] = (byte) (((mask[i] & int4) >> ((4-i-1)*8)));
		return bb;
	}
		
	/**
	 * The short is widened to int with sign extension, but the masks keep only its two bytes, so
	 * (short) -2 gives {0xFF, 0xFE}.
	 */
	public static byte[] short2byte_big(short short2) {	/* short is 2 bytes */
		int mask[]={0xFF00,0xFF};
		byte[] bb = new byte[2];
		for(int i=0; i<2; i++)
			bb[i] = (byte) (((mask[i] & short2) >> ((2-i-1)*8)));
		return bb;
	}	
	
	//*********************************************************************
	// long converter
	//*********************************************************************
	public static void long2byte(byte[] bb, long l) {
		// Little-endian like int2byte, for up to 8 bytes; arrays longer than 8 or null are left
		// unchanged.
		long[] mask = {0xFFL,0xFF00L,
						0xFF0000L,0xFF000000L,
						0xFF00000000L,0xFF0000000000L,
						0xFF000000000000L,0xFF00000000000000L};
		if(bb != null && bb.length <= 8 ) {
			for(int i=0; i<bb.length; i++) 
				bb[i] = (byte) ((mask[i] & l) >> (i*8));
		}
	}
		
	/**
	 * Returns null when dim is outside 1 to 8; CXSRandom passes 8 to get the whole long.
	 */
	public static byte[] long2byte(long l, int dim) {
		long[] mask = {0xFFL,0xFF00L,
						0xFF0000L,0xFF000000L,
						0xFF00000000L,0xFF0000000000L,
						0xFF000000000000L,0xFF00000000000000L};
		byte[] bb=null;
		if(dim>0 && dim<=8) {
			bb = new byte[dim];
			for(int i=0; i<bb.length; i++) 
				bb[i] = (byte) ((mask[i] & l) >> (i*8));		
		}
		return bb;
	}

	/**
	 * Inverse of long2byte for the first min(length, 8) bytes.
	 */
	public static long byte2long(byte[] bb) {
		long[] mask = {0xFFL,0xFF00L,
						0xFF0000L,0xFF000000L,
						0xFF00000000L,0xFF0000000000L,
						0xFF000000000000L,0xFF00000000000000L};
		long rl=0;
		int bsize=bb.length;
		int ii = ((bsize>8)?8:bsize);
		if(bb != null) {
			for(int i=0; i<ii; i++) 
				rl += ((((long) bb[i])<<(i*8)) & (mask[i]));
	}
		return rl;
	}

	/**
	 * Reads min(bb.length, 8) bytes starting at offset, a count taken from the whole array rather
	 * than from what lies after offset, so bb must hold offset plus that many bytes.
	 */
	public static long byte2long(byte[] bb, int offset) {
		long[] mask = {0xFFL,0xFF00L,
						0xFF0000L,0xFF000000L,
						0xFF00000000L,0xFF0000000000L,
						0xFF000000000000L,0xFF00000000000000L};
		long rl=0;
		int bsize=bb.length;
		int ii = ((bsize>8)?8:bsize);
		if(bb != null) {
			for(int i=0; i<ii; i++) 
				rl += ((((long) bb[i+offset])<<(i*8)) & (mask[i]));
	}
		return rl;
	}

	//*********************************************************************
	// ipv4addr converter.
	//*********************************************************************
	public static void IPV4_string2byte(String instr, byte[] ipv4addr) {
		// Takes the text before each of the first three dots, then the rest as the fourth part;
		// values above 127 wrap when cast, e.g. 200 is stored as -56, and ipv4addr needs at least
		// 4 elements.
		int i,j;
		String newstr = instr;
		for(i=0;i<3;i++) {
			j=newstr.indexOf(".");
			ipv4addr[i]=(byte) Integer.parseInt(newstr.substring(0,j));
			newstr=newstr.substring(j+1,newstr.length());
		}
		ipv4addr[3]=(byte) Integer.parseInt(newstr);
	}

	public static String IPV4_byte2string(byte[] ipv4Addr) {
		StringBuffer sb = new StringBuffer();
			// Masking with 0xff undoes the signed wrap, so a stored -56 prints as 200.
			sb.append(ipv4Addr[0]&0xff).append('.');
			sb.append(ipv4Addr[1]&0xff).append('.');
			sb.append(ipv4Addr[2]&0xff).append('.');
			sb.append(ipv4Addr[3]&0xff);
			return sb.toString(); 
		}

	/**
	 * Parses "m/d/y" text; months are converted to Calendar's zero-based form.
	 */
	public static Date getTime4Lic(String sdate) {
		int m,d,y,i,j;
		i = sdate.indexOf("/");
		j = sdate.indexOf("/",i+1);
		m = Integer.parseInt(sdate.substring(0,i));
		d = Integer.parseInt(sdate.substring(i+1,j));
		y = Integer.parseInt(sdate.substring(j+1));
		Calendar cal = Calendar.getInstance();
		// Hour 24 is rolled by the default lenient Calendar to 00:00 of the following day, so the
		// result is the first instant after day d ends.
		cal.set(y,m-1,d,24,0,0);
		return cal.getTime();
	}

	/**
	 * Blocks until reqlen bytes are in buf starting at index 0, returning reqlen, or -1 as soon as
	 * the stream ends; reqlen of zero or less returns at once without reading.
	 */
	public static int readAll(DataInputStream br, byte[] buf, int reqlen, boolean check) throws InterruptedIOException, IOException {
		int no=0,pos=0,retlen = reqlen, len = reqlen;
		if(len > 0)
		while(len > 0) {
			try {
				no = br.read(buf,pos,len);
				if (no == -1) return -1;
				len -= no;
				pos += no;
			} catch(InterruptedIOException ioe) {
				if(false == check) {
					if(-1 == no) return -1;  //read() returns -1 if there is no more data because
										//the end of the stream has been reached.
					if(len == 0) break; // ok.
					continue;
				}
				// no still holds the count of the last completed read, so with check set a timeout
				// is rethrown only when nothing has arrived yet; after partial data the loop keeps
				// waiting, and with check clear it keeps waiting in every case.
				if(no ==0 && len == retlen){
						throw ioe;
				}
				else if(no == -1) return -1;  //read() returns -1 if there is no more data because
										//the end of the stream has been reached.	
				else if(len == 0) break; // ok.
			} catch (IOException ie) {
					throw ie;
		 	}
		}
		return retlen;
	}

	public static boolean isToAll(byte[] hh) {
		boolean rt = false;
		// True only when each of the first 14 bytes is 0x01, so hh must be at least 14 long.
		for(int i=0; i<14; i++) if(hh[i] != 0x01) return rt;
		rt = true;
		return rt;
	}
	
        public static String getDisplayFormatConfId(String confId)
        {
            String str = confId;
            if( str!=null && str.indexOf("-") == -1 )
            {
                try
                {
                    StringBuffer sb = new StringBuffer();
                    for(int i=0; i<str.length(); i++)
                    {
                        // Inserts a dash before every fourth character, e.g. "123456789" becomes
                        // "1234-5678-9"; null or already dashed ids come back as given.
                        if ( (i%4 == 0) && (i!=0) )
                            sb.append('-');

                        sb.append( str.charAt(i) );
                    }
                    str = sb.toString();
                }
                catch (Exception e)
                {
                    str=null;
                }
            }
            return str;
        }

        public static String removeDashFromConfId(String meetingId)
        {
            // Drops every dash, undoing getDisplayFormatConfId for ids that had none; meetingId
            // must be non-null.
            char[] buf = new char[meetingId.length()];
            StringBuffer sb = new StringBuffer();
            meetingId.getChars(0, meetingId.length(), buf, 0);
            for(int i=0; i<meetingId.length(); i++)
            {
                if( buf[i] != '-' )
                    sb.append(buf[i]);
            }

            return sb.toString();
        }

	public static String utfConvert(String s) throws Exception {
		// Wraps s as the value of a one-line properties entry so that Properties.load decodes its
		// escapes, e.g. backslash-u0041 becomes "A".
		String td = "kkk="+s;
		String out = "";
		byte[] bytes=null;
		
		try {
			bytes = td.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		int len = bytes.length;
		if(len >0) {
			try {
				ByteArrayInputStream inp = new ByteArrayInputStream(bytes,0,len);
				Properties prop = new Properties();
				// Properties.load reads bytes as ISO 8859-1, so each UTF-8 byte of a non-ASCII
				// character becomes its own char; leading whitespace in s is skipped and only the
				// first line becomes the value.
				prop.load(inp);
				out = (String) prop.get("kkk");
			} catch(Exception e) {
				throw e;
			}
		}
		return out;
	}

	public static String getHostByUserName(String userName, String floatDomain) {

		String rtstr = null;
		int c;
		if((c=userName.indexOf('@'))>0) {
			if(floatDomain==null)	// Default
				rtstr = "oridus."+userName.substring(c+1);
			else
				rtstr = floatDomain+"."+userName.substring(c+1);
		}
		return rtstr;
	}

	public static String getHostByUserName(String userName, String localDomain, String allow, String floatDomain) {

		String rtstr = null;
		if(localDomain == null || allow == null) return rtstr;
		int c=userName.indexOf('@');
		if(c>0) {
			String rs = userName.substring(c+1);
			// Surrounding the list and the domain with commas demands a whole entry match, so
			// "example.com" is not found inside "sub.example.com"; only the list's outer
			// whitespace is trimmed, and the user's own local domain never gets a host.
			if(!rs.equals(localDomain) && ("," + allow.trim() + ",").indexOf("," + rs + ",") >= 0) {
				if (floatDomain==null)
					rtstr="oridus."+rs;
				else
					rtstr=floatDomain+"."+rs;
			}
		}
		return rtstr;
	}

	public static boolean isLocalUser(String userName, String localDomain) {

		// Treated as local unless localDomain is set and the text after '@' differs from it,
		// compared case-sensitively; names with no '@' or a leading '@' count as local.
		boolean rtval=true;
		if(localDomain != null) {
			int c=userName.indexOf('@');
			if(c>0) {
				if(!userName.substring(c+1).equals(localDomain)) {
					rtval = false;
				}
			}
		}
		return rtval;
	}

	public static String getDomainByUserName(String userName) {

		// Null when '@' is missing, at index 0, or last.
		String s = null;
		int c=userName.indexOf('@');
		if(c>0) {
			s = userName.substring(c+1);
			if(s.length() == 0) {
				s = null;
			}
		}
		return s;
	}

	
	public static String[] getTokens(String s, String key) {
		// Each character of key is a separate delimiter and empty tokens are skipped, so "a,,b"
		// with "," gives {"a", "b"}.
		StringTokenizer st = new StringTokenizer(s,key);
		String[] sarr = new String[st.countTokens()];
		int i = 0; 
		while(st.hasMoreTokens()) {
			sarr[i] = st.nextToken();
			i++;
		}
		return sarr;
	}

}
