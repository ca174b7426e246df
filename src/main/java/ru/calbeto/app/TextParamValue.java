/*
 * Text parameter with a caller-chosen type code and a stored length; it packs its String value as
 * string field 2 and displays it unchanged.
 */
package ru.calbeto.app;

public final class TextParamValue extends ParamValue {
	public int length;

	public TextParamValue(int id, byte dataType, String label, int maxLength, Object def) {
		super(id, dataType, label, def);
		this.length = maxLength;
	}

	@Override
	public final byte[] toBytes() {
		return BinaryUtils.packStringField(2, (String)this.value);
	}

	@Override
	public final String toDisplayText() {
		return (String)this.value;
	}
}
