/*
 * Static helpers that format numeric strings. currency_format gives grouped two-decimal text, such
 * as "1234.5" to "1,234.50", and returns unparseable input unchanged. DecimalFomatting gives two
 * decimals without grouping, treats "" as zero and throws on other non-numeric text.
 */
package com.ralvatra.driver.conncetdb;

import com.ralvatra.driver.utilities.ConnectionDetector;

import java.text.DecimalFormat;

public class CommonFunc {
	
	private ConnectionDetector cd;

	public static String currency_format(String toformat){
		String formatted = toformat;
		try {
			DecimalFormat decimalFormat = new DecimalFormat("#,###,##0.00");
			formatted = decimalFormat.format(Double.parseDouble(toformat));

		} catch (Exception e) {
			// Unparseable input is returned unchanged
		}

		return formatted;
	}
	
	public static String DecimalFomatting(String str) {
		Double number = 0.00;
		if (!str.isEmpty()) {
			number = Double.valueOf(str);
		}
		DecimalFormat precision = new DecimalFormat("0.00");
		return precision.format(number);
	}

}
