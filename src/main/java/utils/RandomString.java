/*
 * Builds random strings of upper-case letters, lower-case letters and digits from one shared
 * Random, here used for unique file names.
 */
package utils;

import java.util.Locale;
import java.util.Random;

public class RandomString {
	
	private static String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	private static String lower = upper.toLowerCase(Locale.ROOT);
	private static String numbers = "1234567890";
	private static String all = upper + lower + numbers;
	
	private static Random rand = new Random();
	
	
	public static String nextString(int len) {
		char[] charString = new char[len];
		for (int i = 0; i < len; i++) {
			// Each character is picked uniformly from the 62 characters of all; a len of 0 gives
			// an empty string.
			charString[i] = all.charAt(rand.nextInt(all.length()));
		}
		return new String(charString);
	}
	
	public static String nextString() {
		return nextString(16);
	}
}
