/*
 * Multiplies doubles through their decimal strings, so 0.1 times 3 gives 0.3, not
 * 0.30000000000000004.
 */
package com.tordano.metrol.Utils;

import java.math.BigDecimal;

public class Arithmetic {
	/**
	 * 精确乘法，避免double直接相乘的误差
	 */
	public static double mul(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.multiply(b2).doubleValue();
	}
}
