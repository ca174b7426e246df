/*
 * Fills an alert screen from its ButtonState model each time it is shown. The title goes into an
 * info text view, the primary and secondary labels go onto two buttons, and the message goes into
 * a message view. Button clicks go through PositiveListener and NegativeListener, which look up
 * the model's click handlers only when a button is pressed. A view id of zero, or an id with no
 * matching view of the right type, leaves that part of the screen untouched.
 */
package ru.calbeto.app.controller;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.calbeto.app.AppActivity;
import ru.calbeto.app.data.Controller;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.support.misc.TextSizer;
import ru.calbeto.taxi.driver.R;

public final class AlertViewController extends AppViewController {
    private int infoTextId;
    private int messageId = R.id.id_av_message;

    private View.OnClickListener negativeListener;

    private int negativeButtonId = R.id.id_av_negative_button;

    private View.OnClickListener positiveListener;

    private int positiveButtonId = R.id.id_av_positive_button;

    public AlertViewController(AppActivity activity, Controller controller,
            ScreenStack navigator, View rootView, ButtonState model,
            int infoTextResourceId, int secondButtonResourceId,
            int thirdButtonResourceId, int messageTextResourceId) {
        super(activity, controller, navigator, rootView, model);

        this.positiveListener = new PositiveListener(this);
        this.negativeListener = new NegativeListener(this);
        // The constructor arguments replace the field defaults, so passing 0 for an id turns that
        // view off in onShow.
        this.infoTextId = infoTextResourceId;
        this.positiveButtonId = secondButtonResourceId;
        this.negativeButtonId = thirdButtonResourceId;
        this.messageId = messageTextResourceId;
    }

    @Override
    public final void onShow() {
        super.onShow();

        ButtonState model = (ButtonState) getState();

        if (this.infoTextId != 0) {
            View v = this.activity.findViewById(this.infoTextId);

            // An empty title leaves whatever text the view already had.
            if (v != null && v instanceof TextView
                    && !TextFormat.isNullOrEmpty(model.getTitle())) {
                TextSizer.applyMainTextSize((TextView) v);
                ((TextView) v).setText(model.getTitle());
            }
        }

        if (this.positiveButtonId != 0) {
            View v = this.activity.findViewById(this.positiveButtonId);
            if (v != null && v instanceof Button) {
                TextSizer.applyButtonTextSize((Button) v);

                // An empty label sets the button to GONE instead of showing it blank.
                if (TextFormat.isNullOrEmpty(model.primaryText)) {
                    v.setVisibility(View.GONE);
                } else {
                    ((Button) v).setText(model.primaryText);
                    // The listener is created once in the constructor and reads the model's
                    // handler at click time, so a new handler on the same model takes effect
                    // without rewiring.
                    v.setOnClickListener(this.positiveListener);
                }
            }
        }

        if (this.negativeButtonId != 0) {
            View v = this.activity.findViewById(this.negativeButtonId);
            if (v != null && v instanceof Button) {
                TextSizer.applyButtonTextSize((Button) v);

                // Same rule as the positive button, using the secondary label and handler.
                if (TextFormat.isNullOrEmpty(model.secondaryText)) {
                    v.setVisibility(View.GONE);
                } else {
                    ((Button) v).setText(model.secondaryText);
                    v.setOnClickListener(this.negativeListener);
                }
            }
        }

        // Unlike the title, the message is set whether or not it is empty.
        if (this.messageId != 0) {
            View v = this.activity.findViewById(this.messageId);
            if (v != null && v instanceof TextView) {
                TextSizer.applyTitleTextSize((TextView) v);
                ((TextView) v).setText(model.message);
            }
        }
    }

}
