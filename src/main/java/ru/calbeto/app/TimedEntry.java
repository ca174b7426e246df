package ru.calbeto.app;

final class TimedEntry
{
   public ScheduledTask item;
   public long timestamp;
   public int count;

   /**
    * count starts from the task's interval, and timestamp holds the creation time in milliseconds.
    */
   public TimedEntry(TaskScheduler manager, ScheduledTask task)
   {
      this.item = task;
      this.timestamp = System.currentTimeMillis();
      this.count = task.getInterval();
   }
}
