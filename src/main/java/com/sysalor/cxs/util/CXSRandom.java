/*
 * Builds 16-byte identifiers from a pair of network endpoints and renders them as 32-character
 * lowercase hex strings; it also returns elapsed-millisecond strings counted from fixed calendar
 * instants. getbytes puts 8 bytes derived only from the remote address and port first, then 8
 * bytes seeded from the local endpoint, the clock and a shared call counter. bytes2String and
 * String2bytes convert between that array and its hex form, and getString chains getbytes into
 * bytes2String. Byte order comes from CXSUtil's little-endian long converters.
 */
package com.sysalor.cxs.util;

import com.renriza.mobilesdk.LogUtils;

import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class CXSRandom {

	/**
	 * Shared by all threads and incremented once per getbytes call, so two calls in the same
	 * millisecond from the same local endpoint still get different seeds.
	 */
	private static final AtomicLong SEQ = new AtomicLong();

	/**
	 * Prepends zeros up to len characters, e.g. "7" with len 3 gives "007"; a string already len
	 * or longer comes back unchanged.
	 */
	private static String leftPad(String str, int len) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len - str.length(); i++)
			sb.append("0");
		sb.append(str);
		return sb.toString();
	}
	
	/**
	 * Expects a dotted IPv4 string and concatenates each octet padded to 3 digits with the port
	 * padded to 7, e.g. octets 1, 22, 3, 4 and port 80 give "0010220030040000080", parsed as
	 * 10220030040000080.
	 */
	private static long seedFrom(String ip, int port) {
		String[] oct = new String[4];
		int i,j;
		oct[0]=ip;
		for(i=0; i<3; i++) {
			j=oct[i].indexOf(".");
			oct[i+1]=oct[i].substring(j+1);
			oct[i]=oct[i].substring(0,j);
		}
		StringBuffer sb = new StringBuffer();
		for(i=0; i<4; i++) 
			sb.append(leftPad(oct[i],3));
		sb.append(leftPad(String.valueOf(port),7));
		return Long.parseLong(sb.toString());
	}

	public static byte[] getbytes(String lip, int lport, String rip, int rport) {
		byte ld[],lb[],rb[];
		
		// local part: seeded from the local address, the current time and a call counter
		long cts = System.currentTimeMillis();
		// The seed depends only on the local endpoint, so lrandom is the same value on every call
		// for that endpoint; the clock and counter supply the variation.
		int lrandom = new Random(seedFrom(lip,lport)).nextInt(922326);
		// Appends the millisecond digits after lrandom's digits as text; the combined value is 0
		// to 922325 followed by the timestamp, not an arithmetic sum.
		long l1 = Long.parseLong(String.valueOf(lrandom)+String.valueOf(cts));
		lb = CXSUtil.long2byte((new Random(l1 + SEQ.incrementAndGet())).nextLong(),8);
		
		// remote part: seeded from the remote address only
		long l2 = new Random(seedFrom(rip,rport)).nextLong();   
		rb = CXSUtil.long2byte(l2,8);
		
		// remote bytes first, then local bytes
		ld = new byte[16];
		System.arraycopy(rb,0,ld,0,8);
		System.arraycopy(lb,0,ld,8,8);
		return ld;
	}

	/**
	 * Needs at least 16 bytes; prints bytes 8 to 15 (the local half) first and bytes 0 to 7
	 * second, each as a 16-digit zero-padded hex long, so negative longs appear in
	 * two's-complement form.
	 */
	public static String bytes2String(byte[] bb) {
		byte[] cb0 = new byte[8];
		byte[] cb1 = new byte[8];
		long l0, l1;
		System.arraycopy(bb,0,cb0,0,8);
		System.arraycopy(bb,8,cb1,0,8);
		l0=CXSUtil.byte2long(cb0);
		l1=CXSUtil.byte2long(cb1);
		String str = leftPad(Long.toHexString(l1),16) + leftPad(Long.toHexString(l0),16);
		return str;
	}

	public static String getString(String lip, int lport, String rip, int rport) {
		return bytes2String(getbytes(lip,lport,rip,rport));
	}

	/**
	 * Returns milliseconds elapsed since a fixed instant in the JVM's default time zone; the
	 * result becomes negative if the clock is earlier than that instant.
	 */
	public synchronized static String get12Meeting() {
		GregorianCalendar gc = new GregorianCalendar(1997,0,1,11,11,11);
		return Long.toString((System.currentTimeMillis() - gc.getTime().getTime()));
	}

	public synchronized static String get12Schedule() {
		GregorianCalendar gc = new GregorianCalendar(1987,0,1,11,11,11);
		return Long.toString((System.currentTimeMillis() - gc.getTime().getTime()));
	}

	

	/**
	 * Maps a lowercase hex digit to its value ('L') or its value shifted into the high nibble
	 * ('H'); uppercase digits or any other selector throw RandomFormatException.
	 */
	private static int nibbleValue(char n, char o) throws RandomFormatException{
		int rt=0;
		if(o == 'L') {
			switch(n) {
				case '0': rt=0;break;
				case '1': rt=1;break;
				case '2': rt=2;break;
				case '3': rt=3;break;
				case '4': rt=4;break;
				case '5': rt=5;break;
				case '6': rt=6;break;
				case '7': rt=7;break;
				case '8': rt=8;break;
				case '9': rt=9;break;
				case 'a': rt=10;break;
				case 'b': rt=11;break;
				case 'c': rt=12;break;
				case 'd': rt=13;break;
				case 'e': rt=14;break;
				case 'f': rt=15;break;
				default: throw new RandomFormatException();
			}
		}
		else if(o == 'H') {
			switch(n) {
				case '0': rt=0;break;
				case '1': rt=0x10;break;
				case '2': rt=0x20;break;
				case '3': rt=0x30;break;
				case '4': rt=0x40;break;
				case '5': rt=0x50;break;
				case '6': rt=0x60;break;
				case '7': rt=0x70;break;
				case '8': rt=0x80;break;
				case '9': rt=0x90;break;
				case 'a': rt=0xA0;break;
				case 'b': rt=0xB0;break;
				case 'c': rt=0xC0;break;
				case 'd': rt=0xD0;break;
				case 'e': rt=0xE0;break;
				case 'f': rt=0xF0;break;
				default: throw new RandomFormatException();
			}
		}
		else throw new RandomFormatException();
		return rt;
	}

	public static byte[] String2bytes(String str)  throws RandomFormatException{
		if(str.length() != 32) {
			throw new RandomFormatException();
		}
		char[] cc = str.toCharArray();
		byte[] bb = new byte[16];
		
		// Reverses bytes2String: byte i takes its low nibble from character 31-2i and its high
		// nibble from 30-2i, so a string ending in "a5" yields bb[0] = 0xA0 | 0x05.
		for(int i=0;i<16;i++)
			bb[i] = (byte) (nibbleValue(cc[31-i*2],'L')|nibbleValue(cc[30-i*2],'H'));
		
		return bb;
	}



	public static void main(String[] args) {
		Hashtable hash = new Hashtable();
		int flag1 = Integer.parseInt(args[0]);
		// Post-decrement: an argument of 3 runs three times and leaves flag1 at -1, while a break
		// on a repeated string leaves flag1 at zero or above.
		while(flag1-- != 0) {
			String randStr = CXSRandom.getString("203.0.113.40",7655,"203.0.113.56",4101);
			LogUtils.println("testString = "+randStr);
			try {
				LogUtils.println("S-B-S ="+CXSRandom.bytes2String(CXSRandom.String2bytes(randStr)));
			} catch(Exception e) {}
			if(hash.containsKey(randStr)) break;
			hash.put(randStr,"abcd");
		}
		LogUtils.println("flag1 = "+flag1);
		LogUtils.println("hash.size = "+hash.size());
	}
}
