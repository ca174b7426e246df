package ru.calbeto.taxi.driver.app;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
    CancelClickListener( ResetDialogTask task )
    {
        ;
    }

    @Override
    public final void onClick( DialogInterface dialog, int id )
    {
        // Cancelling leaves preferences untouched; the task argument is not kept.
        dialog.cancel();
    }
}
