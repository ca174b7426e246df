/*
 * Integer parameter with type code 7 that clamps its value into minimum..maximum before packing it
 * as int field 0.
 */
package ru.calbeto.app;

public final class RangedParamValue   extends NumericParamValue {
	public int minimum, maximum;

	public RangedParamValue(int id, String label, Object def, int min, int max) {
		super(id, (byte)7, label, def);
		this.minimum = min;
		this.maximum = max;
	}

	@Override
	public final byte[] toBytes() {
		int iv;
		iv = ((Integer)this.value).intValue();
		// With minimum 1 and maximum 10, a value of 15 packs as 10 and -3 packs as 1.
		if (iv < this.minimum) {
			iv = this.minimum;
		} else if (iv > this.maximum) {
 			iv = this.maximum;
        	}
		return BinaryUtils.packIntField(0, iv);
	}
}
