/*
 * Places a phone call when perform() runs, by handing the system CALL action for the stored number
 * to the ConnectionService it was built with.
 */
package ru.calbeto.app;

import android.content.Intent;
import android.net.Uri;

final class CallPhoneTask extends Action
{
   private ConnectionService owner;
   private final String phone;

   CallPhoneTask(ConnectionService manager, String phone)
   {
      this.owner = manager;
      this.phone = phone;
   }

   @Override
   public final void perform()
   {
      Intent callIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + this.phone));
      callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.owner.startActivity(callIntent);
   }
}
