/*
 * Cancel handler shared by dialogs and views: a dialog click cancels that dialog, while a view
 * click cancels the held message screen.
 */
package ru.calbeto.taxi.driver.app;

import android.content.DialogInterface;
import android.view.View;

import ru.calbeto.support.CameraHelper;

final class CancelClickListener implements DialogInterface.OnClickListener, View.OnClickListener
{
    private StandardMessagesScreen screen;

    CancelClickListener( ResetDialogTask task )
    {
        ;
    }

    CancelClickListener( StandardMessagesScreen screen )
    {
        this.screen = screen;
    }

    @Override
    public final void onClick( DialogInterface dialog, int id )
    {
        dialog.cancel();
    }

    @Override
    public final void onClick( View view )
    {
        // Failures from the screen are reported through CameraHelper instead of thrown, so the
        // click handler returns normally.
        try
        {
            this.screen.cancel();
        }
        catch (Exception exception)
        {
            CameraHelper.reportError("Ошибка при отмене отправки сообщения", exception);
        }
    }
}
