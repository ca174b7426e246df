/*
 * Positive-button handler of the reset dialog, restoring preferences to defaults through the task,
 * its action and the application.
 */
package ru.calbeto.taxi.driver.app;

import android.content.DialogInterface;
import ru.calbeto.support.CameraHelper;

final class ResetConfirmListener implements DialogInterface.OnClickListener
{
    private ResetDialogTask  task;

    ResetConfirmListener( ResetDialogTask task )
    {
        this.task = task;
    }

    @Override
    public final void onClick( DialogInterface dialog, int which )
    {
        // Failures are reported rather than thrown, so the dialog click does not end in an
        // exception.
        try
        {
            task.action.application.getPreferences().resetToDefaults();
        }
        catch(Exception e)
        {
            CameraHelper.reportError("Ошибка при сбросе настроек", e);
        }
    }
}
