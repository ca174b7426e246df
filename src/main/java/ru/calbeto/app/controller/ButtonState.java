package ru.calbeto.app.controller;

import android.view.View;

/**
 * Экран с текстом и двумя обработчиками нажатий.
 */
public final class ButtonState extends ScreenState {

    String title3;

    String subtitle;

	
    View.OnClickListener onPrimaryClick;

    String actionText;

    View.OnClickListener onSecondaryClick;

     /**
     * Конструктор устанавливает параметры.
     */
    public ButtonState(String title,
                       String caption,
                       String body,
                       View.OnClickListener primaryClick,
                       String primaryCaption,
                       View.OnClickListener secondaryClick)
    {
        // title becomes the state title returned by getTitle; caption is kept separately
        // in title3. Type code is 6.
        super(title, 6);
        this.title3 = caption;
        this.subtitle = body;
        this.onPrimaryClick = primaryClick;
        this.actionText = primaryCaption;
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
