/*
 * Base class for every settings row. It holds the row's type code, layout and view ids, title,
 * preference key and child options, plus the views OptionAdapter creates for it. The subclasses
 * use the type codes 0 group, 1 text, 2 choice, 3 checkbox, 4 label and 5 button, and SettingsPage
 * and OptionAdapter switch on these codes. Each option reads and writes its value through the
 * application's preferences object, taken at construction.
 */
package ru.calbeto.app.settings;

import android.view.View;

import java.util.Vector;

import ru.calbeto.app.AppSettings;
import ru.calbeto.app.BaseApplication;

/**
 * Абстрактный класс для объектов отображения 
 * параметра в виде строки списка.
 */
public abstract class Option
{
	//	тип опции (выпадающий список, надпись и т.д.)
	private int type;
	private int layoutRes;
	private int primaryTextId;
	private int secondaryTextId;
	private int imageViewId;
	private int imageResource;
	protected String text;
	protected String key;
	
	//	дочерние элементы
	Vector children = new Vector();
	
	public final void setImage(int imageViewId, int imageResource)
	{
		this.imageViewId = imageViewId;
		this.imageResource = imageResource;
	}
	
	public final int getImageResource()
	{
		return this.imageResource;
	}
	
	public final int getImageViewId()
	{
		return this.imageViewId;
	}
	
	//	текущий вид на экране
	public View view;
	public View labelView;
	public View valueView;
	public View imageView;
	
	public final int getType()
	{
		return this.type;
	}

	protected AppSettings settings;
	
	public Option(
		int type,
		String text, 
		String key,
		int layoutRes,
		int primaryTextId,
		int secondaryTextId,
		Option ... children)
	{
		this.type = type;
		this.key = key;
		this.text = text;
		this.layoutRes = layoutRes;
		this.primaryTextId = primaryTextId;
		this.secondaryTextId = secondaryTextId;
		
		//	добавляем дочерние элементы
		Option child;
		// Children keep the argument order, which becomes their row order in a submenu.
		for (int i = 0; i < children.length; i++)
		{
			child = children[i];
			this.children.add(child);
		}

		this.settings = BaseApplication.getInstance().getPreferences();
	}
	
	public final int getLayoutRes()
	{
		return this.layoutRes;
	}
	
	public final int getPrimaryTextId()
	{
		return this.primaryTextId;
	}
	
	public final int getSecondaryTextId()
	{
		return this.secondaryTextId;
	}
	
	public String getText()
	{
		return this.text;
	}
	
	public abstract String getSummary();
	
	public final Vector getChildren()
	{
		return this.children;
	}
}
