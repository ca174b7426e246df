/*
 * Screen state that carries a request's items, options, actions and flags and can request its
 * screen again after a timeout. startTimer copies timeoutSeconds and id into remainingTimeout and
 * savedId and schedules a TimeoutChecker with TaskScheduler. stopTimer marks that checker done,
 * and starting again first retires the previous checker. The checker reads remainingTimeout,
 * savedId, active and lastTickMillis directly, and both timer methods synchronize on a private
 * lock.
 */
package ru.calbeto.app.controller;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.app.TaskScheduler;
import ru.calbeto.app.data.Controller;

public abstract class TimedRequest extends ScreenState {
   protected int id;
   protected byte kind;
   protected int timeoutSeconds;
   protected String name;
   protected Hashtable extras;
   protected Vector options;
   protected int limit;
   protected Vector actions;
   protected Vector items;
   /**
    * Timer state shared with TimeoutChecker. remainingTimeout and savedId are fixed at startTimer,
    * and active marks that the next tick should only record its time.
    */
   int remainingTimeout;
   int savedId;
   boolean active;
   boolean closable;
   short mainRequestId;
   int mainRequestFlag;
   short extraRequestId;
   int extraRequestFlag;
   boolean enabled;
   boolean levelLocked;
   public boolean expanded;
   /**
    * Set by SortableItemList after its first onShow, so placeholder loading runs only once for
    * each model.
    */
   boolean loaded;
   int count;
   private Object lock;
   private TimeoutChecker timerTask;
   long lastTickMillis;

   public TimedRequest(int id, byte kind, int timeoutSeconds, String title, Vector items, String name, Hashtable extras, Vector options, int limit, Vector actions, boolean flag) {
      super(title, 0);
      this.loaded = false;
      this.count = 0;
      this.lock = new Object();
      this.id = id;
      this.kind = kind;
      this.timeoutSeconds = timeoutSeconds;
      // A null items argument becomes an empty vector, so getItems normally returns without
      // allocating.
      this.items = items == null ? new Vector() : items;
      this.name = name;
      this.extras = extras;
      this.options = options;
      this.limit = limit;
      this.actions = actions;
   }

   public TimedRequest(boolean closable, int id, String title, Vector items, Vector options, int limit, Vector actions, Hashtable extras, String name, int timeoutSeconds, short mainRequestId, int mainRequestFlag, short extraRequestId, int extraRequestFlag, boolean enabled, boolean levelLocked, byte kind) {
      this(id, kind, timeoutSeconds, title, items, name, extras, options, limit, actions, false);
      this.closable = closable;
      this.mainRequestId = mainRequestId;
      this.mainRequestFlag = mainRequestFlag;
      this.extraRequestId = extraRequestId;
      this.extraRequestFlag = extraRequestFlag;
      this.enabled = enabled;
      this.levelLocked = levelLocked;
   }

   @Override
   public void onAttach(Controller controller) {
      super.onAttach(controller);
   }

   public final int getId() {
      return this.id;
   }

   public final byte getKind() {
      return this.kind;
   }

   public final int getTimeoutSeconds() {
      return this.timeoutSeconds;
   }

   /**
    * Still creates a vector if items was set to null after construction.
    */
   public Vector getItems() {
      Vector result;
      if(this.items != null) {
         result = this.items;
      } else {
         this.items = new Vector();
         result = this.items;
      }

      return result;
   }

   public final Hashtable getExtras() {
      return this.extras;
   }

   public final Vector getOptions() {
      return this.options;
   }

   public final int getLimit() {
      return this.limit;
   }

   public final Vector getActions() {
      return this.actions;
   }

   public final int getCount() {
      return this.count;
   }

   final void startTimer() {
      synchronized(this.lock) {
         // Any previous checker is flagged done before a new one is made, and the timeout and id
         // are captured again.
         if(this.timerTask != null) {
            this.timerTask.done = true;
         }

         this.remainingTimeout = this.timeoutSeconds;
         this.savedId = this.id;
         this.active = true;
         // A timeout of 0 or less sets the fields but schedules nothing.
         if(this.remainingTimeout > 0) {
            this.timerTask = new TimeoutChecker(this);
            TaskScheduler.getInstance().addTask(this.timerTask);
         }
      }

   }

   final void stopTimer() {
      synchronized(this.lock) {
         if(this.timerTask != null) {
            this.timerTask.done = true;
         }
      }

   }
}
