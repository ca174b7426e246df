/*
 * Double-valued parameter that packs its value's IEEE bit pattern as a long field with field code
 * 3 and displays it with toString.
 */
package ru.calbeto.app;

import ru.calbeto.support.misc.TextFormat;

public final class DoubleParamValue  extends ParamValue {

	public DoubleParamValue(int pid, byte t, String txt, int p2, Double val) {
		super(pid, t, txt, val);
	}

	@Override
	public final byte[] toBytes() {
		Double number = (Double)this.value;
		byte[] arr;
		if ((this.value == null) || (((this.value instanceof String)) && (TextFormat.isNullOrEmpty((String)this.value))))
		{
			// A null value, or an empty String value, is packed as the bits of 0.0, so an unset
			// parameter still yields a field.
			arr = BinaryUtils.packLongField(3, Double.doubleToLongBits(0.0D));
		}
		else try {
			arr = BinaryUtils.packLongField(3, Double.doubleToLongBits(number.doubleValue()));
		} catch (NumberFormatException exc) {
			exc.printStackTrace();
			arr = BinaryUtils.packLongField(3, Double.doubleToLongBits(((Double)this.value).doubleValue()));
		}

		return arr;
	}

	@Override
	public final String toDisplayText() {
		// Null displays as an empty string rather than null.
		return this.value == null ? "" : this.value.toString();
	}
}
