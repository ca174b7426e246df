/*
 * Screen controller that lists one level of settings from its SubmenuOption state and reacts to
 * clicks on its rows. Group rows push a new SubmenuOption over their children, and text rows open
 * an input dialog. Choice rows push a CallbackState list whose result comes back through the
 * StateListener methods. Checkbox rows toggle, and button rows run their callback. After a value
 * changes, the list is refreshed so the adapter binds the rows again from preferences.
 */
package ru.calbeto.app.settings;

import android.app.AlertDialog;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.app.adapter.OptionAdapter;
import ru.calbeto.app.controller.AppViewController;
import ru.calbeto.app.controller.CallbackState;
import ru.calbeto.app.controller.ScreenStack;
import ru.calbeto.app.controller.StateListener;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.R;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Вывод списка настроек
 */
public final class SettingsPage 
	extends AppViewController 
	implements AdapterView.OnItemClickListener, StateListener
{
	private OptionAdapter listAdapter;
	/**
	 * Both defaults are replaced by the constructor's arguments, and an id of 0 skips the list or
	 * title setup in onShow.
	 */
	private int listId = R.id.id_ol_list;
	private int titleId = R.id.id_ol_i_text;

	public SettingsPage(
		AppActivity activity, Controller controller, 
		ScreenStack screenStack,
		AbsListView listView,
		SubmenuOption state,
		int listId,
		int titleId)
	{	
		super(activity, controller, screenStack, listView, state);
		this.listId = listId;
		this.titleId = titleId;
	}

	@Override
	public final void onStateChanged(CallbackState state)
	{
		// Only choice lists are tagged with their ChoiceOption. Events from those lists are passed
		// on to that option's own listener when one is set, and all other states are ignored.
		if (state.tag instanceof ChoiceOption)
		{
			ChoiceOption option = (ChoiceOption) state.tag;
			if (option.listener != null)
				option.listener.onStateChanged(state);
		}
	}
	
	@Override
	public final void onStateItems(CallbackState state, Vector selectedIndices)
	{
		if (selectedIndices.size() > 0)
		{
			if (state.tag instanceof ChoiceOption)
			{
				ChoiceOption option = (ChoiceOption) state.tag;
				// Only the first selected index is used. It indexes options, so the stored string
				// is saved rather than the shown label.
				int index = ((Integer) selectedIndices.get(0)).intValue();
				option.setValue((String) option.options.get(index));
			}
		}
		
		// The choice screen is removed even when nothing was selected.
		this.navigator.removeModel(state);
	}
	
	@Override
	public final boolean onStateChoice(CallbackState state, int index)
	{
		if (state.tag instanceof ChoiceOption)
		{
			ChoiceOption option = (ChoiceOption) state.tag;
			if (option.listener != null)
				return option.listener.onStateChoice(state, index);
		}

		return false;
	}

	/**
	 * Обновить список на экране.
	 * Благодаря OptionAdapter, достаточно просто 
	 * сказать адаптеру, что данные обновились.
	 */
	final void refreshList()
	{
		if (this.listAdapter != null)
			this.listAdapter.notifyDataSetChanged();
	}

	@Override
	public final void onShow()
	{
		super.onShow();
		
		// The state is a SubmenuOption, as passed to the constructor or pushed by a group click.
		SubmenuOption current = (SubmenuOption) this.getState();
		BaseApplication.releaseItem(current.parent);
		
		if (this.titleId != 0)
		{
			TextView title = (TextView) this.activity.findViewById(this.titleId);
			if (title != null)
			{
			    TextSizer.applyMainTextSize(title);
			    
				title.setText(this.getState().getTitle());
			}
		}
		
		if (this.listId != 0)
		{
			// A new adapter is made on each show over the same children vector, so rows keep the
			// views already stored on their options.
			this.listAdapter = new OptionAdapter(
				this.activity, 
				((SubmenuOption) this.getState()).children);

			View item = this.activity.findViewById(this.listId);
			if (item != null)
			{
				((ListView) item).setAdapter(this.listAdapter);
				((ListView) item).setOnItemClickListener(this);
			}
		}
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, 
		View view, int position, long id)
	{
		if (position >= 0)
		{
			SubmenuOption option = (SubmenuOption) this.getState();
			Option item = (Option) option.children.get(position);
			
			// Type 4, a label, has no case, so clicking a label does nothing.
			switch (item.getType())
			{
				case 0:
					// The group option becomes the submenu's parent, and the submenu shares the
					// group's children vector instead of copying it.
					SubmenuOption submenu = new SubmenuOption(item.getText(), item);
					this.navigator.pushModel(submenu, "Настройки (доп) приложения");
					break;
				case 1:
					TextOption textOption = (TextOption) item;
					AlertDialog.Builder inputBuilder = new AlertDialog.Builder(this.activity);
					inputBuilder.setTitle(item.getText());
					ViewGroup.LayoutParams inputParams = 
						new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 
							ViewGroup.LayoutParams.MATCH_PARENT);
	
					EditText input = new EditText(this.activity);
					input.setLayoutParams(inputParams);
					// The dialog starts from the stored value, or from the default - that
					// TextOption passes when the key has no value.
					input.setText(((TextOption) item).getValue());
					if (textOption.password)
					{
						input.setInputType(
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						input.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
					
					inputBuilder.setView(input);
					// The value is saved only on the positive button, through
					// TextInputClickListener, which also refreshes the list.
					inputBuilder.setPositiveButton(
						ResourceStore.getString((short) 193), 
						new TextInputClickListener(this, item, input));
					
					inputBuilder.setNegativeButton(
						ResourceStore.getString((short) 189), 
						new CancelClickListener(this));
					
					inputBuilder.show();					
					break;
					
				case 2:
					ChoiceOption choiceOption = (ChoiceOption) item;
					
					// The initial index is where the current label sits in values; it is -1 when
					// nothing is stored or the stored string matches no option.
					CallbackState callbackState = new CallbackState(
						choiceOption.getText(), 
						choiceOption.values, 
						this, 
						choiceOption, 
						choiceOption.values.indexOf(choiceOption.getSelectedValue()));
					
					//	пробрасываем обработчик
					callbackState.tag = choiceOption;
					//	показываем список для выбора
					this.navigator.pushModel(callbackState, "Настройки (список)");
					break;
					
				case 3:
					CheckBoxOption checkBoxOption = (CheckBoxOption) item;
					// The preference is written at once, and refreshList makes the checkbox redraw
					// from it.
					checkBoxOption.setChecked(!checkBoxOption.isChecked());
					//	обновление
					this.refreshList();
					break;
					
				case 5:
					ButtonOption buttonOption = (ButtonOption) item;
					if (buttonOption.callback != null)
						buttonOption.callback.onAction();
					
					break;
			}
		}
	}
}
