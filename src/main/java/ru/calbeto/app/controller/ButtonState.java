package ru.calbeto.app.controller;

import android.view.View;

/**
 * Экран с текстом и двумя обработчиками нажатий.
 */
public final class ButtonState extends ScreenState {

    String message;

    String primaryText;

	
    View.OnClickListener onPrimaryClick;

    String secondaryText;

    View.OnClickListener onSecondaryClick;

     /**
     * Конструктор устанавливает параметры.
     */
    public ButtonState(String title,
                       String message,
                       String primaryText,
                       View.OnClickListener primaryClick,
                       String secondaryText,
                       View.OnClickListener secondaryClick)
    {
        // title becomes the state title returned by getTitle; message is kept separately.
        // Type code is 6.
        super(title, 6);
        this.message = message;
        this.primaryText = primaryText;
        this.onPrimaryClick = primaryClick;
        this.secondaryText = secondaryText;
        this.onSecondaryClick = secondaryClick;
    }

    /**
     * Replaces the listener passed to the constructor; null is stored as given.
     */
    public final void setOnPrimaryClickListener(View.OnClickListener listener) {
        this.onPrimaryClick = listener;
    }

     public final void setOnSecondaryClickListener(View.OnClickListener listener) {
        this.onSecondaryClick = listener;
    }

}
