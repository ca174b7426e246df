/*
 * Parameter with type code 5 and no label or value; both its byte form and its display text are
 * null.
 */
package ru.calbeto.app;

public final class EmptyParamValue  extends ParamValue {

	public EmptyParamValue(int pid) {
		super(pid, (byte)5, null, null);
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
