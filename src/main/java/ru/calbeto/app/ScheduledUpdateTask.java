package ru.calbeto.app;

import ru.calbeto.app.controller.ItemListScreen;

final class ScheduledUpdateTask extends BackgroundTask
{
   private ConnectionService owner;
   private final ItemListScreen task;

   ScheduledUpdateTask(ConnectionService manager, int value, ItemListScreen list)
   {
      super(value);
      this.owner = manager;
      this.task = list;
   }

   /**
    * When the task fires, it asks the owner to remove the screen given at construction.
    */
   @Override
   protected final void doWork()
   {
      owner.removeModel(task);
   }
}
