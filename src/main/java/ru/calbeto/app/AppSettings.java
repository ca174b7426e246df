/*
 * Stores app settings in SharedPreferences under integer keys, which become names made of "KEY_"
 * and the number, so key 7 is stored as "KEY_7". The *ByKey methods use the given name as it is.
 * The constructor writes defaults only for names that are missing. resetToDefaults overwrites the
 * same names, mostly through one editor that it commits at the end. Each public setter commits at
 * once, while the private write* helpers only stage a value on an editor that the caller commits.
 * Double values are kept as their raw long bits.
 */
package ru.calbeto.app;

import android.content.SharedPreferences;

import ru.calbeto.support.misc.TextFormat;

public final class AppSettings
{
	/**
	 * Backing store given to the constructor; every read and write in this class goes through it.
	 */
	private SharedPreferences prefs;
	
    public AppSettings(SharedPreferences prefs)
    {
    	// The field must be set before the setDefault* calls below, since each of them reads and
    	// writes prefs.
    	this.prefs = prefs;
    	
    	// Значения по умолчанию записываются только для отсутствующих ключей
    	setDefaultBoolean(137, false);
    	// Each setDefault* call opens and commits its own editor, so the defaults are saved one by
    	// one and not as one batch.
    	setDefaultString(1, "");
    	setDefaultString(2, "");
    	setDefaultString(3, "");
    	setDefaultString(5, "");
    	setDefaultString(6, "");
    	setDefaultString(7, "comm:com7;baudrate=9600");
    	setDefaultString(8, "");
    	setDefaultString(9, "");
    	setDefaultBoolean(134, true);
    	setDefaultInt(69, 50);
    	setDefaultBoolean(135, true);
    	setDefaultInt(83, 3);
    	setDefaultBoolean(136, true);
    	setDefaultInt(84, 3);
    	setDefaultBoolean(128, true);
    	// Keys 85 and 86 hold numbers as strings; getIntFromString turns "-2" back into -2.
    	setDefaultString(85, "-2");
    	setDefaultString(86, "-2");
    	setDefaultBoolean(129, false);
    	setDefaultInt(71, 15);
    	setDefaultBoolean(132, true);
    	setDefaultInt(81, 7);
    	setDefaultInt(82, 5);
    	// Doubles are stored as raw bits: read them with getLong and Double.longBitsToDouble, not
    	// with getInt or getString.
    	setDefaultLong(192, Double.doubleToLongBits(6371.01));
    	setDefaultLong(194, Double.doubleToLongBits(0.01));
    	// Key 195 is stored as the plain long 2, not as the bits of a double like keys 192 and
    	// 194.
    	setDefaultLong(195, 2L);
    	setDefaultInt(77, 3);
    	setDefaultBoolean(131, false);
    	setDefaultInt(78, 50);
    	setDefaultInt(79, 50);
    	setDefaultInt(80, 50);
    	setDefaultInt(76, 30);
    	setDefaultInt(65, 1);
    	setDefaultInt(66, 1);
    	setDefaultInt(67, 0);
    	// Key 128 was already given true above. setDefaultBoolean skips names that exist, so a
    	// fresh install keeps true here, while resetToDefaults ends with false for the same key.
    	setDefaultBoolean(128, false);
    	// Key 5 also repeats an earlier call and has no effect, because the name already exists by
    	// now.
    	setDefaultString(5, "");
    	setDefaultBoolean(142, true);
    	setDefaultBoolean(143, true);
    	setDefaultBoolean(144, true);
    	setDefaultBoolean(145, true);
    	setDefaultBoolean(146, true);
    	setDefaultBoolean(147, false);
    	setDefaultBoolean(148, false);
    	setDefaultBoolean(149, false);
    	setDefaultBoolean(150, true);
    	setDefaultBoolean(151, true);
    	setDefaultBoolean(152, true);
    	setDefaultBoolean(153, true);
    	setDefaultBoolean(154, true);
    	setDefaultBoolean(155, true);
    	// Each string key from 100142 to 100155 is 100000 plus one of the boolean keys 142 to 155
    	// set just above.
    	setDefaultString(100142, "17");
    	setDefaultString(100143, "19");
    	setDefaultString(100144, "17");
    	setDefaultString(100145, "15");
    	setDefaultString(100146, "16");
    	setDefaultString(100147, "18");
    	setDefaultString(100148, "16");
    	setDefaultString(100149, "18");
    	setDefaultString(100150, "18");
    	setDefaultString(100151, "8");
    	setDefaultString(100152, "15");
    	setDefaultString(100153, "20");
    	setDefaultString(100154, "15");
    	setDefaultString(100155, "20");
    	setDefaultBoolean(160, false);
    	setDefaultInt(87, 10);
    	setDefaultInt(88, 2);
    	setDefaultInt(89, 300);
    	setDefaultString(90, "15");
    	setDefaultString(91, "3");
    	setDefaultString(92, "2");
    	setDefaultString(93, "3");
    	setDefaultString(94, "3");
    	// Key 98 is the only one in this group with a non-numeric default.
    	setDefaultString(98, "default");
    	setDefaultString(95, "3");
    	setDefaultString(96, "3");
    	setDefaultString(97, "2");
    }

    /**
     * Writes "KEY_" plus key as an int and commits at once on a new editor.
     */
    public final void setInt(int key, int value) {
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("KEY_" + key, value);
    	editor.commit();
    }

    /**
     * Returns 0 when the name is missing.
     */
    public final int getInt(int key) {
    	return getIntWithDefault(key, 0);
    }
    
    /**
     * Only stages the value; nothing is saved until the caller commits the editor, as
     * resetToDefaults does at its end.
     */
    private static void writeInt(final SharedPreferences.Editor editor, final int key, final int value) {
    	editor.putInt("KEY_" + key, value);
    }

    /**
     * Unlike the constructor, this overwrites existing values for every name that the constructor
     * seeds. Names not listed here keep their stored values.
     */
    public final void resetToDefaults() {
    	SharedPreferences.Editor editor = prefs.edit();
		
    	// Сброс всех настроек к значениям по умолчанию
    	writeBoolean(editor, 137, false);
		writeString(editor, 1, "");
		writeString(editor, 2, "");
		writeString(editor, 3, "");
		writeString(editor, 5, "");
		writeString(editor, 6, "");
		writeString(editor, 7, "comm:com7;baudrate=9600");
		writeString(editor, 8, "");
		writeString(editor, 9, "");
    	writeBoolean(editor, 134, true);
    	writeInt(editor, 69, 50);
    	writeBoolean(editor, 135, true);
    	writeInt(editor, 83, 3);
    	writeBoolean(editor, 136, true);
    	writeInt(editor, 84, 3);
    	writeBoolean(editor, 128, true);
		writeString(editor, 85, "-2");
		writeString(editor, 86, "-2");
    	writeBoolean(editor, 129, false); 
    	writeInt(editor, 71, 15);
    	writeBoolean(editor, 132, true);
    	writeInt(editor, 81, 7);
    	writeInt(editor, 82, 5);
    	writeLong(editor, 192, Double.doubleToLongBits(6371.01));
    	writeLong(editor, 194, Double.doubleToLongBits(0.01));
    	writeLong(editor, 195, 2L);
    	writeInt(editor, 77, 3);
		writeBoolean(editor, 131, false);
    	writeInt(editor, 78, 50);
    	writeInt(editor, 79, 50);
    	writeInt(editor, 80, 50);
    	writeInt(editor, 76, 30);
		writeInt(editor, 65, 1);
		writeInt(editor, 66, 1);
		writeInt(editor, 67, 0);
		// Key 128 is written twice on the same editor; the later false replaces the earlier true
		// before the commit.
		writeBoolean(editor, 128, false);
		writeString(editor, 5, "");
		writeBoolean(editor, 142, true);
    	writeBoolean(editor, 143, true);
    	writeBoolean(editor, 144, true);
    	writeBoolean(editor, 145, true);
    	writeBoolean(editor, 146, true);
    	writeBoolean(editor, 147, false);
    	writeBoolean(editor, 148, false);
    	writeBoolean(editor, 149, false);
    	writeBoolean(editor, 150, true);
    	writeBoolean(editor, 151, true);
    	writeBoolean(editor, 152, true);
    	writeBoolean(editor, 153, true);
    	writeBoolean(editor, 154, true);
    	writeBoolean(editor, 155, true);
    	// These calls go through setString, which commits on its own editor immediately. Keys
    	// 100142 to 100155 are therefore saved before the batch that is committed at the end.
    	setString(100142, "17");
    	setString(100143, "19");
    	setString(100144, "17");
    	setString(100145, "15");
    	setString(100146, "16");
    	setString(100147, "18");
    	setString(100148, "16");
    	setString(100149, "18");
    	setString(100150, "18");
    	setString(100151, "8");
    	setString(100152, "15");
    	setString(100153, "20");
    	setString(100154, "15");
    	setString(100155, "20");
    	writeBoolean(editor, 160, false);
    	writeInt(editor, 87, 10);
    	writeInt(editor, 88, 2);
    	writeInt(editor, 89, 300);
    	writeString(editor, 90, "15");
    	writeString(editor, 91, "3");
    	// Key 98 is also saved at once through setString, ahead of the staged values around it.
    	setString(98, "default");
    	writeString(editor, 92, "2");
    	writeString(editor, 93, "3");
    	writeString(editor, 94, "3");
    	writeString(editor, 95, "3");
    	writeString(editor, 96, "3");
    	writeString(editor, 97, "2");
    	
    	// Saves every value staged through the write* helpers in one synchronous commit.
    	editor.commit();
    }
    
    /**
     * Uses the name as given, without the "KEY_" prefix. If the stored value is not a boolean, it
     * is replaced with false, and false is returned even when defaultValue is true.
     */
    public final boolean getBooleanByKey(String key, boolean defaultValue) {
		boolean result = false;
    	try
    	{
    		result = prefs.getBoolean(key, defaultValue);
    	} 
    	catch (ClassCastException ce) {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.remove(key);
    		editor.putBoolean(key, false);
    		editor.commit();
    	} 		
		return result;
    }

    /**
     * Raw-name writes pair with getStringByKey and getBooleanByKey; they do not add the "KEY_"
     * prefix.
     */
    public final void setStringByKey(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
    }

    public final void setBooleanByKey(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
    }

    /**
     * If a value of another type is stored under the name, the name is rewritten with defaultValue
     * and defaultValue is returned.
     */
    public final String getStringByKey(String key, String defaultValue) {
		String result = defaultValue;
    	try
    	{
    		result = prefs.getString(key, defaultValue);
    	} catch (ClassCastException ce) {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.remove(key);
    		editor.putString(key, defaultValue);
    		editor.commit();
    	} 		
        return result;	
    }

    /**
     * There is no ClassCastException handling here: a non-int value under the name makes getInt
     * throw to the caller.
     */
    public final int getIntWithDefault(int key, int defaultValue) {
        return prefs.getInt("KEY_" + key, defaultValue);
    }

    /**
     * Missing names read as false.
     */
    public final boolean getBoolean(int key) {
    	return getBooleanWithDefault(key, false);
    }
    
    public final long getLong(int key, long defaultValue) {
        return prefs.getLong("KEY_" + key, defaultValue);
    }

    public final void setLong(int key, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("KEY_" + key, value);
		editor.commit();
    }
    
    private static void writeLong(final SharedPreferences.Editor editor, final int key, final long value) {
    	editor.putLong("KEY_" + key, value);
    }
    
    private static void writeString(final SharedPreferences.Editor editor, final int key, final String value) {
    	editor.putString("KEY_" + key, value);
    }
    
    /**
     * Applies the same type recovery as getStringByKey to the prefixed name: a non-string stored
     * value is replaced by defaultValue.
     */
    public final String getString(int key, String defaultValue) {
        String result = defaultValue;
    	try
    	{
    		result = prefs.getString("KEY_" + key, defaultValue);
    	} catch (ClassCastException ce) {
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.remove("KEY_" + key);
    		editor.putString("KEY_" + key, defaultValue);
    		editor.commit();    		
    	} 
    	
        return result;    	
    }

    public final void setString(int key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_" + key, value);
		editor.commit();
    }   
    
    /**
     * Unlike getString, a non-boolean stored value is not caught here.
     */
    public final boolean getBooleanWithDefault(int key, boolean defaultValue) {
		return prefs.getBoolean("KEY_" + key, defaultValue);
    }

    public final void setBoolean(int key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_" + key, value);
		editor.commit();
    }  
    
    private static void writeBoolean(final SharedPreferences.Editor editor, final int key, final boolean value) {
    	editor.putBoolean("KEY_" + key, value);
    }
    
    /**
     * Reads the value as a string with "" as the fallback, so a missing or empty value yields
     * defaultValue. "15", which is key 90's default, yields 15. A non-numeric string makes
     * Integer.valueOf throw NumberFormatException to the caller.
     */
    public final int getIntFromString(int key, int defaultValue) {
    	int result;
    	String strResult;
		strResult = getString(key, "");
		if (TextFormat.isNullOrEmpty(strResult))
			result = defaultValue;
		else
			result = Integer.valueOf(strResult);
		return result;    	
    } 
    
    /**
     * contains checks only the name, so a value of any type under it counts as present and is left
     * alone.
     */
    private void setDefaultBoolean(int key, boolean value) {
    	if (!prefs.contains("KEY_" + key))
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("KEY_" + key, value);
    		editor.commit();
    	}
    }
    
    private void setDefaultInt(int key, int value) {
    	if (!prefs.contains("KEY_" + key))
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("KEY_" + key, value);
    		editor.commit();
    	}
    }

    private void setDefaultString(int key, String value) {
    	if (!prefs.contains("KEY_" + key))
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("KEY_" + key, value);
    		editor.commit();
    	}
    }

    private void setDefaultLong(int key, long value) {
    	if (!prefs.contains("KEY_" + key))
    	{
    		final SharedPreferences.Editor editor = prefs.edit();
    		editor.putLong("KEY_" + key, value);
    		editor.commit();
    	}
    } 
}
