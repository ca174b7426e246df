/*
 * Routes screen commands from a Controller to per-screen show methods for an AppActivity.
 * showCommand switches on the state's numeric type, checks that the object has the class that code
 * expects, and calls the matching protected method, which a subclass overrides. Code 777 calls
 * refresh instead. Every default show method throws, as do unknown codes and mismatched classes,
 * and Lombok's SneakyThrows lets the checked Exception escape without a throws clause.
 */
package ru.calbeto.app;

import lombok.SneakyThrows;

import ru.calbeto.app.settings.SubmenuOption;
import ru.calbeto.app.controller.ButtonState;
import ru.calbeto.app.controller.CallbackState;
import ru.calbeto.app.controller.ItemListScreen;
import ru.calbeto.app.controller.ListState;
import ru.calbeto.app.controller.RequestFormScreen;
import ru.calbeto.app.controller.ScreenState;
import ru.calbeto.app.controller.TimedRequestImpl;
import ru.calbeto.app.data.Controller;

/**
 * Dispatches a ScreenState to the show method matching its getType() code. Subclasses
 * override only the screens they support.
 */
public abstract class ScreenCommandHandler {
	/**
	 * owner is set once in the constructor; callback can be swapped later through setCallback.
	 */
	public Controller owner;
	protected AppActivity callback;

	public ScreenCommandHandler(Controller handler, AppActivity activity) {
		owner   = handler;
		callback = activity;
	}

	protected abstract void refresh();

	/**
	 * Each default show method throws at once, so a subclass that gets a command code it has not
	 * overridden fails at dispatch instead of doing nothing.
	 */
	@SneakyThrows
	protected void showOptionsList(SubmenuOption dat) {
		throw new Exception("Метод не реализован: ShowOptionsList");
	}

	@SneakyThrows
	protected void showCustomizingGrid(TimedRequestImpl tbl) {
		throw new Exception("Метод не реализован: ShowCustomizingGrid");
	}

	@SneakyThrows
	protected void showCustomizingList(ItemListScreen lst) {
		throw new Exception("Метод не реализован: ShowCustomizingList");
	}

	@SneakyThrows
	protected void showTerminalAlert(ButtonState alt) {
		throw new Exception("Метод не реализован: ShowTerminalAlert");
	}

	@SneakyThrows
	protected void showCommandsList(ListState lst) {
		throw new Exception("Метод не реализован: ShowTerminalAlert");
	}

	@SneakyThrows
	protected void showCustomizingInputQuery(RequestFormScreen iq) {
		throw new Exception("Метод не реализован: ShowCustomizingInputQuery");
	}

	@SneakyThrows
	protected void showSelectorList(CallbackState list) {
		throw new Exception("Метод не реализован: ShowSelectorList");
	}

	@SneakyThrows
	public void showCommand(final ScreenState obj) {
		switch(obj.getType()) {
		// 777 skips any class check and calls the abstract refresh, so a state object of any class
		// with this code works.
		case 777:
			this.refresh();
			return;

		// A code whose object has the wrong class throws with that class name; for example, code 1
		// carrying a ButtonState throws here.
		case 1:
			if (obj instanceof ItemListScreen) {
				this.showCustomizingList((ItemListScreen)obj);
			} else
				throw new Exception("Поступила команда показать список, но тип параметров неверный: " + obj.getClass().toString());
			return;
		case 2:
			if (obj instanceof TimedRequestImpl) {
				this.showCustomizingGrid((TimedRequestImpl)obj);
			} else
				throw new Exception("Поступила команда показать таблицу, но тип параметров неверный: " + obj.getClass().toString());
			return;
		case 3:
			// Code 3 has no show method and always throws.
			throw new Exception("Метод не реализован: ShowCustomizingIndicators");

		case 4:
			if (obj instanceof RequestFormScreen) {
				this.showCustomizingInputQuery((RequestFormScreen)obj);
			} else
				throw new Exception("Поступила команда показать окно с вводом данных для отправки на сервер, но тип параметров неверный: " + obj.getClass().toString());
			return;

		case 6:
			if (obj instanceof ButtonState) {
				this.showTerminalAlert((ButtonState)obj);
			} else
				throw new Exception("Поступила команда показать окно типа Alert, но тип параметров неверный: " + obj.getClass().toString());
			return;

		case 7:
			if (obj instanceof ListState) {
				this.showCommandsList((ListState)obj);
			} else
				throw new Exception("Поступила команда показать окно типа CommandsList, но тип параметров неверный: " + obj.getClass().toString());
			return;

		case 8:
			if (obj instanceof SubmenuOption) {
				this.showOptionsList((SubmenuOption)obj);
			} else
				throw new Exception("Поступила команда показать окно настроек, но тип параметров неверный: " + obj.getClass().toString());
			return;

		case 9:
			if (obj instanceof CallbackState) {
				this.showSelectorList((CallbackState)obj);
			} else
				throw new Exception("Поступила команда показать список выбора, но тип параметра неверный: " + obj.getClass().toString());
			return;
		}

		// Codes with no case, such as 0 or 5, reach this throw after the switch.
		throw new Exception("Данный тип представления не поддерживается: " + obj.getType());
	}

	/**
	 * Replacing the callback leaves owner untouched; subclasses see the new activity through the
	 * protected field.
	 */
	public final void setCallback(AppActivity callback) {
		this.callback = callback;
	}
}
