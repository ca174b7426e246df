/*
 * Numeric parameter whose byte form depends on the type code: code 0 packs an Integer as int field
 * 0, code 1 packs a Double's bits as long field 1, and any other code gives null.
 */
package ru.calbeto.app;

import ru.calbeto.support.misc.TextFormat;

public class NumericParamValue extends ParamValue {

	public NumericParamValue(int pid, byte t, String header, Object def) {
		super(pid, t, header, def);
	}

	@Override
	public byte[] toBytes() {
		// Пустое значение передаётся как ноль
		if ((this.value == null) || ((this.value instanceof String) && (TextFormat.isNullOrEmpty((String)this.value)))) {
			// Only codes 0 and 1 get this zero encoding; any other code falls through and returns
			// null below.
			if (this.type == (byte)0) {
				return BinaryUtils.packIntField(0, 0);
			} else if (this.type == (byte)1) {
				return BinaryUtils.packLongField(1, Double.doubleToLongBits(0.0D));
			}
		}

		if (this.type == (byte)0) {
			return BinaryUtils.packIntField(0, ((Integer)this.value).intValue());
		} else if (this.type == (byte)1) {
			return BinaryUtils.packLongField(1, Double.doubleToLongBits(((Double)this.value).doubleValue()));
		} else {
                   return null;
                }
	}

	@Override
	public final String toDisplayText() {
		return this.value == null ? "" : this.value.toString();
	}
}
