package ro.tormerel.android.library.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class Util {

	/** Handler messages codes */
	public static final int MSG_SHOW_MESSAGE = 1;
	public static final int MSG_SHOW_PROGRESS = 2;

	/**
	 * Utility function that converts string months (jan..dec) to a more
	 * manageable number Ro and US locales support
	 * 
	 * @param month
	 *            - a string, jan..dec or ian...dec, case insensitive
	 * @return - integer number for the month
	 */
	public static int monthToNr(String month) {

		// Uppercasing with Locale.US keeps the matches independent of the device locale; under a
		// Turkish locale "ian" would not become "IAN".
		if (month.toUpperCase(Locale.US).equals("IAN")
				|| month.toUpperCase(Locale.US).equals("JAN")) {
			return 1;
		} else if (month.toUpperCase(Locale.US).equals("FEB")) {
			return 2;
		} else if (month.toUpperCase(Locale.US).equals("MAR")) {
			return 3;
		} else if (month.toUpperCase(Locale.US).equals("APR")) {
			return 4;
		} else if (month.toUpperCase(Locale.US).equals("MAI")
				|| month.toUpperCase(Locale.US).equals("MAY")) {
			return 5;
		} else if (month.toUpperCase(Locale.US).equals("IUN")
				|| month.toUpperCase(Locale.US).equals("JUN")) {
			return 6;
		} else if (month.toUpperCase(Locale.US).equals("IUL")
				|| month.toUpperCase(Locale.US).equals("JUL")) {
			return 7;
		} else if (month.toUpperCase(Locale.US).equals("AUG")) {
			return 8;
		} else if (month.toUpperCase(Locale.US).equals("SEP")) {
			return 9;
		} else if (month.toUpperCase(Locale.US).equals("OCT")) {
			return 10;
		} else if (month.toUpperCase(Locale.US).equals("NOV")) {
			return 11;
		} else if (month.toUpperCase(Locale.US).equals("DEC")) {
			return 12;
		}
		// Unrecognised names, including full month names, yield 0, so callers must check for it.
		// Null input throws.
		return 0;
	}

	/**
	 * converts an inputStream to a String
	 * 
	 * @param inputStream
	 * @return - String
	 */
	public static String convertStreamToString(InputStream inputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Line breaks are normalised to "\n", and the result always ends with one unless
				// it is empty.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// On a read error, the text gathered so far is still returned.
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
