/*
 * Screen-side task that shows a cancelable confirmation dialog: the positive button resets
 * preferences via ResetConfirmListener, and the negative one cancels the dialog via
 * CancelClickListener.
 */
package ru.calbeto.taxi.driver.app;

import android.app.Activity;
import ru.calbeto.app.Action;
import ru.calbeto.app.BaseApplication;
import ru.calbeto.taxi.driver.resource.ResourceStore;

final class ResetDialogTask extends Action
{
    final ResetAction  action;

    ResetDialogTask( ResetAction action )
    {
        super();
        this.action = action;
    }
    
    @Override
    public final void perform()
    {
        // The service client must be an Activity, since the dialog builder needs one and the cast
        // fails otherwise.
        android.app.AlertDialog.Builder confirmDialog = new android.app.AlertDialog.Builder((Activity)BaseApplication.getInstance().getService().getServiceClient());
        confirmDialog.setMessage(ResourceStore.getString((short)135)).setCancelable(true).setPositiveButton(ResourceStore.getString((short)190), new ResetConfirmListener(this)).setNegativeButton(ResourceStore.getString((short)191), new CancelClickListener(this));
        confirmDialog.show();
    }
}
