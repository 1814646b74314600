/*
 * Numeric helpers over BigDecimal values, Chinese numerals and numeric strings. They extract the
 * fraction, round HALF_UP to a scale, parse written Chinese numbers into an int and test text with
 * a regex. The later methods only forward to these, or to StringUtils and ConvertUtils, under
 * other names.
 */
package app.util2;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtils {

	static {
		new BigDecimal(0);
	}

	public static double toDouble(BigDecimal bigDecimal) {

		// Works on the decimal text: no point gives 0, otherwise the integer digits and point are
		// replaced by "0." and parsed. So 12.345 gives 0.345 and -3.25 gives -0.25, and null
		// prints as "null" and also gives 0.
		String wei = String.valueOf(bigDecimal);
		if (wei.indexOf('.') == -1) {
			return 0;
		} else {
			Pattern pattern = Pattern.compile("\\d+\\.");
			wei = pattern.matcher(wei).replaceAll("0.");
			return Double.valueOf(wei);
		}

	}

	public static int chineseToInt(String c) {
		Map<String, Integer> numMap = new HashMap<>();
		numMap.put("零", 0);
		numMap.put("一", 1);
		numMap.put("二", 2);
		numMap.put("两", 2);
		numMap.put("三", 3);
		numMap.put("四", 4);
		numMap.put("五", 5);
		numMap.put("六", 6);
		numMap.put("七", 7);
		numMap.put("八", 8);
		numMap.put("九", 9);
		numMap.put("十", 10);
		numMap.put("百", 100);
		numMap.put("千", 1000);
		numMap.put("万", 10000);
		numMap.put("亿", 100000000);
		char[] all = c.toCharArray();
		StringBuilder numTmp = new StringBuilder();
		int fun = 1;
		ArrayList<Integer> holds = new ArrayList<>();
		int holdsIndex = -1;
		for (char a : all) {
			// Each character is looked up in the table; a character outside it unboxes null and
			// throws NullPointerException.
			int num1 = numMap.get(String.valueOf(a));
			if (num1 < 10 && num1 > 0) {
				// this is number
				numTmp.append(num1);
			} else if (num1 == 0) {
				// 零 resets fun so that trailing digits count as ones: 一百零五 gives 100 + 5 = 105.
				fun = 1;
				continue;
			} else {
				// Digits collect in numTmp, and the first unit pushes the pending digits (or 1)
				// times the unit. A later unit pushes the pending digits, then multiplies the
				// newest entry and every entry smaller than the unit, so 一万二千 becomes [10000, 2],
				// then [10000, 2000] = 12000.
				if (holdsIndex == -1) {
					// 之前从未有过计量单位，所以入栈
					int tmpNum = numTmp.length() == 0 ? 1 : Integer
							.parseInt(new StringBuilder("0").append(numTmp.toString()).toString());
					numTmp.replace(0, numTmp.length(), "");
					holds.add(tmpNum * num1);
					fun = num1;
					holdsIndex++;
					continue;
				}
				if (numTmp.length() > 0) {
					int tmpNum = Integer
							.parseInt(new StringBuilder("0").append(numTmp.toString()).toString());
					numTmp.replace(0, numTmp.length(), "");
					holdsIndex++;
					holds.add(tmpNum);
				}
				for (int i = 0; i <= holdsIndex; i++) {
					if (i == holdsIndex || holds.get(i) < num1) {
						holds.set(i, holds.get(i) * num1);
					}
				}
				fun = num1;
			}
		}
		if (numTmp.length() > 0) {
			int tmpNum = Integer
					.parseInt(new StringBuilder("0").append(numTmp.toString()).toString());
			numTmp.replace(0, numTmp.length(), "");
			// Trailing digits after a unit above ten take a tenth of that unit, so 三百五 gives 300 +
			// 5×100/10 = 350.
			holds.add(fun > 10 ? tmpNum * fun / 10 : tmpNum);
		}
		int result = 0;
		for (Integer h : holds) {
			result += h;
		}
		return result;
	}

	public static BigDecimal scaleDouble(double a, int len) {
		if (len < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		// Going through Double.toString keeps the shortest decimal text, so 2.675 at len 2 rounds
		// to 2.68 instead of rounding its binary expansion; dividing by 1 at scale len applies
		// HALF_UP.
		BigDecimal b1 = new BigDecimal(Double.toString(a));
		BigDecimal b2 = new BigDecimal("1");
		return b1.divide(b2, len, BigDecimal.ROUND_HALF_UP);
	}

	public static BigDecimal scaleDecimal(BigDecimal a, int len) {
		return a.setScale(len, BigDecimal.ROUND_HALF_UP);
	}

	public static BigDecimal round2(BigDecimal bigDecimal) {
		return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * 判断是不是数字
	 */
	public static boolean isNumeric(String str) {
		if (TextUtils.isEmpty(str))
			return false;
		else {
			// Accepts an optional minus, digits, an optional point, more digits and an optional E
			// with digits: "12.5", "-3", "1." and "1E5" pass, while ".5", "+1" and "1e-3" fail.
			Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*[Ee]?[0-9]*");
			Matcher isNum = pattern.matcher(str);
			return isNum.matches();
		}
	}

	/** The part after the decimal point, e.g. 0.25 for 3.25. */
	public static double fractionalPart(BigDecimal value) {
		return value.subtract(new BigDecimal(value.toBigInteger())).abs().doubleValue();
	}

    // ---- the same functions under the names other callers use ----

    /** Same as {@link StringUtils#isEmpty}. */
    public static boolean isBlank(CharSequence cs) {
        return StringUtils.isEmpty(cs);
    }

    /** Same as {@link NumberUtils#scaleDouble}. */
    public static BigDecimal round(double a, int len) {
        return scaleDouble(a, len);
    }

    /** Same as {@link NumberUtils#scaleDecimal}. */
    public static BigDecimal round(BigDecimal a, int len) {
        return scaleDecimal(a, len);
    }

    /** Same as {@link ConvertUtils#toInt}. */
    public static int toInt(Object o) {
        return ConvertUtils.toInt(o);
    }

	/** Same as {@link NumberUtils#round2}. */
	public static BigDecimal round(BigDecimal bigDecimal) {
		return round2(bigDecimal);
	}

	/** Same as {@link NumberUtils#round2}. */
	public static BigDecimal roundValue(BigDecimal bigDecimal) {
		return round2(bigDecimal);
	}

	/** Same as {@link ConvertUtils#toInteger}. */
	public static Integer toInteger(String value) {
		return ConvertUtils.toInteger(value);
	}

	/** Same as {@link NumberUtils#scaleDouble}. */
	public static BigDecimal scaleDecimal(double a, int len) {
		return scaleDouble(a, len);
	}
}
