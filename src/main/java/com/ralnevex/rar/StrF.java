/*
 * Small string helpers: human-readable sizes, resource lookup, space-grouped numbers, tail
 * truncation and lowercase hex encoding.
 */
package com.ralnevex.rar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class StrF {

	/**
	 * Divides by 1024 while the value is at least 1000, stopping at TB, and shows fewer decimals
	 * for larger values. Values at or above the first threshold give "?". Example: 1536 becomes
	 * 1.5 with mes 1, formatted as "1.5" plus the kb string; 1000 bytes already shows as 0.98 KB.
	 */
	public static String getShortSize(long size) {
		if (size >= 9223372034707292159L)
			return "?";

		final int arMes[] = { R.string.b, R.string.kb, R.string.mb, R.string.gb, R.string.tb};
		float shortSize = size;
		int mes = 0;
		while (shortSize >= 1000 && mes < arMes.length - 1) {
			shortSize = shortSize / 1024.0f;
			mes++;
		}
	
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		String f = shortSize >= 100 ? "#" : shortSize >= 10 ? "#.#" : "#.##";
		return new DecimalFormat(f, dfs).format(shortSize) + ' ' + st(arMes[mes]);
	}

	public static String st(int strResourceId) {
		return App.ctx().getResources().getString(strResourceId);
	}

	public static String spaceFormat(long a) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setGroupingSeparator(' ');
		// Groups digits in threes with spaces, so 1234567 gives "1 234 567".
		DecimalFormat df = new DecimalFormat("###,###.##", symbols);
		return df.format(a);
	}

	// Keep only the last maxlen characters, prefixed with an ellipsis
	public static String truncate(String s, int maxlen) {
		return (s.length() > maxlen ? "\u2026" + s.substring(s.length() - maxlen) : s);
	}

	public static String bytesToHex(byte[] bytes) {
		final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' }; 
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking maps a negative byte to 0..255; each byte yields two lowercase digits, high
	        // nibble first, so 0xAB gives "ab".
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

}
