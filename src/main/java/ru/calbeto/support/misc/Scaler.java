/*
 * Holds a step and a digit count and rounds values by passing both to BinaryUtils.roundToStep.
 */
package ru.calbeto.support.misc;

import ru.calbeto.app.BinaryUtils;

public final class Scaler {
	private double scale;
	private int digits;
	
	public Scaler(double scale, int digits) {
		this.scale = scale;
		this.digits = digits;	
	}
	
	public final double round(double value) {
		return BinaryUtils.roundToStep(value, scale, digits);
	}
}
