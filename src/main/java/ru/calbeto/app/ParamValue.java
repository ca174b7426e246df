/*
 * Base for typed parameters. Each holds an id, a type code, a label text and a value Object that
 * each subclass casts to its own class, and subclasses supply the byte encoding and the display
 * text.
 */
package ru.calbeto.app;

public abstract class ParamValue {
	private int id;
	byte type;
        private String text;
	public Object value;

        public ParamValue(int pid, byte t, String txt, Object val) {
                this.id = pid;
             this.type = t;
             this.text = txt;
        this.value = val;
	}

	public final int getId() {
            return this.id;
        }

	public void setValue(Object v) {
            this.value = v;
	}

	public abstract byte[] toBytes();

	public abstract String toDisplayText();

	public final byte getType() {
                return this.type;
        }

	public final String getText() {
                return this.text;
        }
}
