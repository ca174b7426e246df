package ru.calbeto.app;

/**
 * Contract for a displayed screen. Implementations decide how the int codes and indices are
 * interpreted.
 */
public interface ScreenView {
	public void showMessage(int textTag);

	public void showDialog(int arg1, String arg2, String arg3);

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
