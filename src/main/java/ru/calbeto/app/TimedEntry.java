package ru.calbeto.app;

final class TimedEntry
{
   public ScheduledTask item;
   public long timestamp;
   public int interval;

   /**
    * interval is the task's interval, and timestamp holds the creation time in milliseconds.
    */
   public TimedEntry(TaskScheduler manager, ScheduledTask task)
   {
      this.item = task;
      this.timestamp = System.currentTimeMillis();
      this.interval = task.getInterval();
   }
}
