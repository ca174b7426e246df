/*
 * Action that sets the connection icon on the view with the stored id: connectionFail for state 0,
 * connectionOk otherwise. AppViewController queues it through navigator.runOnScreen, and a missing
 * view is skipped.
 */
package ru.calbeto.app.controller;

import android.widget.ImageView;

import ru.calbeto.app.Action;
import ru.calbeto.app.StatusIcons;

final class IndicatorUpdateTask  extends Action {

    private AppViewController controller;
    private final int indicatorId;
    private final int indicatorState;

    IndicatorUpdateTask(AppViewController controller, int id, int state) {
         this.controller = controller;
         this.indicatorId = id;
         this.indicatorState = state;
    }

    @Override
    public final void perform() {
        ImageView view = (ImageView) controller.activity.findViewById(indicatorId);
        if (view != null){
            view.setImageDrawable(indicatorState == 0 ? StatusIcons.connectionFail : StatusIcons.connectionOk);
        }
    }

}
