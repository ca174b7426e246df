/*
 * Multi-choice parameter with type code 8, whose options are StringPairs with a key in first and a
 * label in second. Selected keys live in a Vector: the constructor seeds it from a
 * semicolon-separated default, select adds by option position, and toBytes joins the keys back
 * with semicolons. The display and flag methods walk the options in their own order to map keys to
 * labels.
 */
package ru.calbeto.app;

import java.util.Vector;

import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.model.StringPair;

public final class MultiSelectParamValue  extends ParamValue {
	private Vector options;
	public boolean multiple;
	public Vector selected;

	public MultiSelectParamValue(int id, String label, Object def, Vector options, boolean multiple) {
		super(id, (byte) 8, label, def);
		this.options = options;
		this.multiple = multiple;
		// The default must be a String or null because of this cast; "a;b" selects the keys a and
		// b.
		String text = (String)def;
		this.selected = new Vector();

		if (!TextFormat.isNullOrEmpty(text)) {
			String[] sArr = text.split(";");
			if (sArr != null) {
				for (int i = 0; i < sArr.length; ++i) {
					this.selected.addElement(sArr[i]);
				}
			}
		}
	}

	public final void select(int pos) {
		// Appends without a duplicate check, so selecting one position twice stores its key twice.
		this.selected.add(((StringPair)this.options.get(pos)).first);
	}

	@Override
	public final void setValue(Object v) {
		super.setValue(v);
	}

	@Override
	public final byte[] toBytes() {
		String value = "";
		for (int i = 0; i < this.selected.size(); ++i) {
			// An empty result means nothing has been joined yet: keys x and y pack as "x;y", and
			// no keys pack as an empty string.
			value = (TextFormat.isNullOrEmpty(value)) ? (String)this.selected.elementAt(i):  value + ";" +  (String)this.selected.elementAt(i);
		}
		return BinaryUtils.packStringField(2, value);
	}

	@Override
    	public final String toDisplayText() {
		String value = "";
		for (int i = 0; i < this.options.size(); ++i)  {
			if (this.selected.contains(((StringPair)this.options.elementAt(i)).first)) {
				// Labels are joined with "; " in option order, not selection order, and keys with
				// no matching option are left out.
				value = (TextFormat.isNullOrEmpty(value)) ?  ((StringPair)this.options.elementAt(i)).second : value + ("; " + ((StringPair)this.options.elementAt(i)).second);
			}
		}
		return value;
	}

	public final String[] getOptionTexts() {
		String[] sArr = new String[this.options.size()];
		for (int i = 0; i < this.options.size(); ++i) {
			sArr[i] = ((StringPair)this.options.elementAt(i)).second;
		}
		return sArr;
	}

	public final boolean[] getSelectedFlags() {
		boolean[] vArr = new boolean[this.options.size()];

		for (int i = 0; i < this.options.size(); ++i) {
			vArr[i] = this.selected.contains(((StringPair) this.options.elementAt(i)).first);
		}

		return vArr;
	}
}
