package com.garlerel.zjjk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting for amounts and terms, rounded half up with BigDecimal so that binary
 * fractions do not show.
 */
public class ArithUtil {

	/** At most two decimals, trailing zeros dropped: 730.0 gives "730", 4.5 gives "4.5". */
	public static String formatPrice(double value) {
		BigDecimal rounded = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
		return rounded.scale() < 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
	}

	/** Always two decimals: 2000 gives "2000.00". */
	public static String formatPrice2(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
