package app.util;

import java.util.Comparator;

/**
 * Orders strings so digit runs compare by numeric value, e.g. "a2" before "a10"; compares
 * toString() of both objects.
 */
public class NaturalOrderComparator implements Comparator<Object> {

	@Override
	public int compare(Object obj1, Object obj2) {
		String a = obj1.toString();
		String b = obj2.toString();

		int ia = 0, ib = 0;
		int nza = 0, nzb = 0;
		char ca, cb;
		int result;

		while (true) {
			// Only count the number of zeroes leading the last number compared
			nza = nzb = 0;

			ca = charAtOrNul(a, ia);
			cb = charAtOrNul(b, ib);

			// skip over leading spaces or zeros
			while (Character.isSpaceChar(ca) || '0' == ca) {
				if ('0' == ca) {
					nza++;
				} else {
					// Only count consecutive zeroes
					nza = 0;
				}

				ca = charAtOrNul(a, ++ia);
			}

			while (Character.isSpaceChar(cb) || '0' == cb) {
				if ('0' == cb) {
					nzb++;
				} else {
					// Only count consecutive zeroes
					nzb = 0;
				}

				cb = charAtOrNul(b, ++ib);
			}

			// Process run of digits
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				// The longer digit run wins; only equal-length runs fall back to the first
				// differing digit.
				if ((result = compareRight(a.substring(ia), b.substring(ib))) != 0) {
					return result;
				}
			}

			// Both ends reached with no difference, so the string with more leading zeros in its
			// last number sorts later.
			if (ca == 0 && cb == 0) {
				// The strings compare the same apart from leading zeroes.
				return nza - nzb;
			}

			if (ca < cb) {
				return -1;
			} else if (ca > cb) {
				return +1;
			}

			// Non-digit characters that match advance both strings by one.
			++ia;
			++ib;
		}
	}

	/*
	 * Compares the runs of digits at the start of both strings.
	 * The longer run is the greater one; for runs of equal length
	 * the first differing digit decides.
	 * @param left A right-hand field of a left-hand string
	 * @param right A right-hand field of a right-hand string
	 * @return An int < 0 if left < right, an int > 0 if left > right
	 */
	private int compareRight(String left, String right) {
		int bias = 0;
		int ia = 0; // Index into left
		int ja = 0; // Index into right

		char ca;
		char cb;

		while (true) {
			ca = charAtOrNul(left, ia);
			cb = charAtOrNul(right, ja);

			if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
				return bias;
			} else if (!Character.isDigit(ca)) {
				return -1;
			} else if (!Character.isDigit(cb)) {
				return +1;
			}

			if (ca < cb) {
				if (bias == 0) {
					bias = -1;
				}
			} else if (ca > cb) {
				if (bias == 0) {
					bias = +1;
				}
			} else if (ca == 0 && cb == 0) {
				return bias;
			}

			++ia;
			++ja;
		}
	}

	/**
	 * Returns 0 past the end so callers can treat the end of a string as a non-digit terminator.
	 */
	public static char charAtOrNul(String s, int i) {
		if (i >= s.length()) {
			return 0;
		} else {
			return s.charAt(i);
		}
	}
}
