/*
 * Click handler for the reconnect footer that Options_NoResources adds to its list. When the
 * shared controller exists, the handler shows string 278 and then enables the controller with the
 * activity. A null controller makes the click do nothing, and any exception is reported, not
 * thrown.
 */
package ru.calbeto.taxi.driver.app.views;

import android.view.View;

import ru.calbeto.support.CameraHelper;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class ReconnectClickListener implements View.OnClickListener
{
    private Options_NoResources activity;

    ReconnectClickListener(Options_NoResources activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            if(Options_NoResources.application != null) {
                Options_NoResources.application.showError(ResourceStore.getString((short) 278));
                Options_NoResources.application.setEnabledWith(true, activity.self);
            }                           
        } catch (Exception error) {
            CameraHelper.reportError("Ошибка при подключении к серверу", error);
        }
    }
}
