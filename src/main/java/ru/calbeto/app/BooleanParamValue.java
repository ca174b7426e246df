/*
 * Boolean parameter with type code 4. It packs its value as a one-byte field with field code 5 (1
 * for true, 0 for false) and displays it as one of two resource strings.
 */
package ru.calbeto.app;

import ru.calbeto.taxi.driver.resource.ResourceStore;

public final class BooleanParamValue extends ParamValue {

	public BooleanParamValue(int pid, String header, boolean val) {
            super(pid, (byte)4, header, val);
	}

	@Override
	public final byte[] toBytes() {
                return BinaryUtils.packByteField(5, ((Boolean)this.value).booleanValue() ? (byte)1 : (byte)0);
        }

	@Override
	public final String toDisplayText() {
		return ((Boolean)this.value).booleanValue() ? ResourceStore.getString((short) 190) : ResourceStore.getString((short) 191);
	}
}
