/*
 * Formats an amount as display text.
 */
package com.garlerel.zjjk.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Money for display: thousands separated, two decimals (199000 gives "199,000.00"). */
public class PriceUtils {

	public static String formatPrcie(double price) {
		DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
		format.setRoundingMode(RoundingMode.HALF_UP);
		// BigDecimal.valueOf uses the double's shortest decimal string, so 2.675 rounds half-up to
		// "2.68".
		return format.format(BigDecimal.valueOf(price));
	}
}
