package ru.calbeto.app.controller;

import ru.calbeto.app.BuildFlags;
import ru.calbeto.app.Refreshable;
import ru.calbeto.app.data.Controller;

public abstract class ScreenState implements Refreshable {

    StateEventListener eventListener;
    StateEventListener dismissListener;
    AppViewController controller;
    ScreenStack parentStack;
    /**
     * Type code returned by getType; subclasses set it in their constructors.
     */
    protected int type = 0;
    /**
     * attached and released make onAttach and refresh run their bodies at most once each.
     */
    private boolean attached = false;
    private boolean released = false;
    private boolean selectable = false;
    protected String title;

    protected ScreenState(String title, int type) {
        this.title = title;
        this.type = type;
    }

    /**
     * Обрабатывает команду.
     * @param command код команды
     * @return <code>true</code>, если команда обработана
     */
    public boolean onAction(int command) {
        return false;
    }

    /**
     * Изменяет заголовок.
     * @param value новый заголовок
     */
    public final void setTitle(String value) {
        this.title = value;
    }

    /**
     * Однократно извещает слушателей о подключении к контроллеру.
     * @param navigator контроллер
     */
    public void onAttach(Controller navigator) {
        if (!attached) {
            try {
                BuildFlags.isEnabled();
                // eventListener is notified before dismissListener.
                if (eventListener != null) {
                    eventListener.onStateEvent(navigator, this);
                }
                if (dismissListener != null) {
                    dismissListener.onStateEvent(navigator, this);

                }
            } finally {
                // Set in finally, so a throwing listener still marks the state attached; the
                // exception propagates and no retry happens.
                attached = true;
            }
        }
    }

    /**
     * Задаёт слушатель событий состояния.
     * @param listener слушатель
     */
    public final void setEventListener(StateEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Задаёт контроллер представления; повторно заданный тот же контроллер освобождается.
     * @param controller контроллер
     */
    public final void setController(AppViewController controller) {
        // Setting the controller already held releases it through refresh, then keeps it; a
        // different controller replaces the old one without releasing it.
        if (this.controller != null && this.controller == controller) {
            if (this.controller instanceof Refreshable) {
                ((Refreshable) this.controller).refresh();
            }
        }
        this.controller = controller;
    }

    /**
     * Делает состояние выбираемым; значение параметра не используется.
     * @param selectable не используется
     */
    public final void setSelectable(boolean selectable) {
        this.selectable = true;
    }

    /**
     * Проверяет, обрабатывает ли состояние клавишу.
     *
     * @param key код клавиши
     */
    public boolean acceptsKey(int key) {
        return false;
    }

    /**
     * Проверяет, является ли состояние выбираемым.
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Однократно освобождает состояние и его контроллер.
     */
    @Override
    public void refresh() {
        if (!released) {
            released = true;
            // Only eventListener is cleared; dismissListener stays set.
            this.eventListener = null;

            // Releasing the state also releases its controller.
            if (this.controller != null && this.controller instanceof Refreshable) {
                ((Refreshable) this.controller).refresh();
            }

            BuildFlags.isEnabled();

        }
    }

    /**
     * Возвращает тип состояния.
     * @return тип
     */
    public final int getType() {
        return type;
    }

    /**
     * Возвращает заголовок.
     * @return заголовок
     */
    public String getTitle() {
        return title;
    }

    /**
     * Возвращает контроллер представления.
     *
     * @return контроллер
     */
    public final AppViewController getController() {
        return this.controller;
    }

    /**
     * Возвращает стек, в который помещено состояние.
     * @return стек состояний
     */
    public final ScreenStack getStack() {
        return parentStack;
    }

    /**
     * Проверяет корректность данных состояния.
     * @return <code>true</code>, если данные корректны
     */
    public boolean isValid() {
        // Subclasses override to block on invalid data; RequestFormScreen returns false for a
        // missing required field.
        return true;
    }
}
