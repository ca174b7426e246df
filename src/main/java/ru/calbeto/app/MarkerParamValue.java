/*
 * Parameter with type code 6 that carries only a label; both its byte form and its display text
 * are null.
 */
package ru.calbeto.app;

public final class MarkerParamValue  extends ParamValue {

	public MarkerParamValue(int pid, String header) {
		super(pid, (byte)6, header, null);
	}

	@Override
	public final byte[] toBytes() {
		return null;
	}

	@Override
	public final String toDisplayText() {
		return null;
	}
}
