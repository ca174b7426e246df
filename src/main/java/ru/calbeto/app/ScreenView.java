/*
 * Contract for the visible screen layer. It covers messages and dialogs, a connecting indicator
 * that is shown with an address and hidden again, running actions, theme changes, and update,
 * reset and change notifications.
 */
package ru.calbeto.app;

public interface ScreenView {
	public void showMessage(int errorCode);

	public void showDialog(int id, String title, String message);

	public void showConnecting(String address);

	public void runAction(Action action);

        public void clear();

        public void showScreen();

	public void changeTheme(int theme);

	public void selectTheme(int themeCode);

	public void hideConnecting();

        public void applyTheme(int level);

        public void update();

        public void reset();

        public void notifyChanged();
}
