/*
 * Runs actions one at a time on a shared java.util.Timer and mirrors their progress in a busy
 * dialog. Each scheduled task starts a poll task on a second timer that, after the action's
 * timeoutMs and then every 50 ms, copies the action's status and message into the dialog while the
 * action runs on the main timer's thread. The shared lock orders the poll, the end of a run and
 * cancellation, so the poll stops reading an action once the run clears it. stop cancels the
 * current task, which cancels its action, and discards both timers so the next start creates fresh
 * ones.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.util.Timer;
import java.util.TimerTask;

public final class TaskScheduler {
  public static Timer pollTimer = null;
  public static TimerTask currentTask = null;
  public static Timer mainTimer = null;
  public static final Object lock = new Object();
  
  /**
   * The second branch repeats this task and runs only when scheduling on the existing main timer
   * throws IllegalStateException, after a new timer is created.
   */
  public static void start(final Action startAction) {
    if (mainTimer == null) {
      // First time we're starting, initialize the timer
      mainTimer = new Timer();
    }
    
    try {
      mainTimer.schedule(new TimerTask() {
        private Action action = startAction;

        public final void run() {
          // currentTask is what stop cancels, and the poll task captures it as the task it reports
          // on.
          currentTask = this;
          final AlertDialog dialog = new AlertDialog();
          
          // display busy.
          TimerTask pollTask = new TimerTask() {
            public TimerTask task = currentTask;
            public AlertDialog busyDialog = dialog;
            public final void run() {
              synchronized (lock) {
                // getAction ignores its argument and returns the enclosing task's action, which
                // the finally block sets to null.
                if (task == null || getAction(task) == null) return; // the action already finished

                boolean noDialogsOrTop = false;
                ScreenCanvas canvas = MIDPMoblet.getInstance().getScreen();
                // The dialog is updated only when it is the screen on show or nothing is stacked,
                // and never during a screen transition.
                noDialogsOrTop = canvas.isShowing(busyDialog) || !canvas.hasStackedScreens();
                
                if (!canvas.isTransitioning() && noDialogsOrTop) {
                  // Through Action.getStatus this is the status of the innermost active action in
                  // the chain; other values, such as PROCESSED, leave the dialog unchanged.
                  switch (getAction(task).getStatus()) {
                    case Action.PROCESSING:
                      busyDialog.indeterminate = getAction(task).isDone();
                      busyDialog.setMessage(4, getAction(task).getMessage());
                      break;
                    case Action.FAILURE:
                      busyDialog.setMessage(2, getAction(task).getMessage());
                      break;
                    case Action.FAILURESENT:
                      busyDialog.setMessage(5, getAction(task).getMessage());
                      break;
                  }
                }
              }
            }

            private Action getAction(TimerTask ignored) {
              return action;
            }

            public final boolean cancel() {
              synchronized(lock) {
                busyDialog = null;
                task = null;
                return super.cancel();
              }
            }
          };
          
          try {
            if (pollTimer == null) {
              // first time we're starting, initialize the timer 
              pollTimer = new Timer();
            }
            try {
              // The first poll comes after timeoutMs: 750 ms by default, at once for an action
              // whose timeoutMs is 0.
              pollTimer.schedule(pollTask, action.timeoutMs, 50L);
            } catch (IllegalStateException ise) {
              // the timer was cancelled; get a new one.
              pollTimer = new Timer();
              pollTimer.schedule(pollTask, action.timeoutMs, 50L);
            }
            
            action.execute();
            // Only a final failure is written to the dialog here; a PROCESSED action adds nothing
            // before the dialog is dismissed.
            switch (action.getStatus()) {
              case Action.FAILURE:
                dialog.setMessage(2, action.getMessage());
                break;
              case Action.FAILURESENT:
                dialog.setMessage(5, action.getMessage());
                break;
            }
          } catch (Exception e) {
            dialog.setMessage(2,
                e.getClass().getName() + ":" + e.getMessage() + " : " + action.getMessage());
            e.printStackTrace();
          } finally {
            // Clearing action under the lock ends polling and turns a later cancel into a plain
            // TimerTask cancel.
            synchronized(lock) {
              action = null;
              // kill busy
              dialog.dismiss();
              pollTask.cancel();
            }
          }
        }
        
        // Called by stop; sets the running action's cancelled flag under the lock, which
        // processService and InstallAction check after their download steps.
        public final boolean cancel() {
          synchronized(lock) {
            if (action != null) {
              action.cancel();
            }
            return super.cancel();
          }
        }
      }, 0);
    } catch (IllegalStateException ise) {
      // the timer was cancelled; get a new one.
      mainTimer = new Timer();
      // Same task body as the first branch.
      mainTimer.schedule(new TimerTask() {
        private Action action = startAction;

        public final void run() {
          currentTask = this;
          final AlertDialog dialog = new AlertDialog();
          
          // display busy.
          TimerTask pollTask = new TimerTask() {
            public TimerTask task = currentTask;
            public AlertDialog busyDialog = dialog;
            public final void run() {
              synchronized (lock) {
                if (task == null || getAction(task) == null) return; // the action already finished

                boolean noDialogsOrTop = false;
                ScreenCanvas canvas = MIDPMoblet.getInstance().getScreen();
                noDialogsOrTop = canvas.isShowing(busyDialog) || !canvas.hasStackedScreens();
                
                if (!canvas.isTransitioning() && noDialogsOrTop) {
                  switch (getAction(task).getStatus()) {
                    case Action.PROCESSING:
                      busyDialog.indeterminate = getAction(task).isDone();
                      busyDialog.setMessage(4, getAction(task).getMessage());
                      break;
                    case Action.FAILURE:
                      busyDialog.setMessage(2, getAction(task).getMessage());
                      break;
                    case Action.FAILURESENT:
                      busyDialog.setMessage(5, getAction(task).getMessage());
                      break;
                  }
                }
              }
            }

            private Action getAction(TimerTask ignored) {
              return action;
            }

            public final boolean cancel() {
              synchronized(lock) {
                busyDialog = null;
                task = null;
                return super.cancel();
              }
            }
          };
          
          try {
            if (pollTimer == null) {
              // first time we're starting, initialize the timer 
              pollTimer = new Timer();
            }
            try {
              pollTimer.schedule(pollTask, action.timeoutMs, 50L);
            } catch (IllegalStateException ise2) {
              // the timer was cancelled; get a new one.
              pollTimer = new Timer();
              pollTimer.schedule(pollTask, action.timeoutMs, 50L);
            }
            
            action.execute();
            switch (action.getStatus()) {
              case Action.FAILURE:
                dialog.setMessage(2, action.getMessage());
                break;
              case Action.FAILURESENT:
                dialog.setMessage(5, action.getMessage());
                break;
            }
          } catch (Exception e) {
            dialog.setMessage(2,
                e.getClass().getName() + ":" + e.getMessage() + " : " + action.getMessage());
            e.printStackTrace();
          } finally {
            synchronized(lock) {
              action = null;
              // kill busy
              dialog.dismiss();
              pollTask.cancel();
            }
          }
        }
        
        public final boolean cancel() {
          synchronized(lock) {
            if (action != null) {
              action.cancel();
            }
            return super.cancel();
          }
        }
      }, 0);
    }
  }
  
  /**
   * currentTask is cancelled first so its action is flagged before the timers stop; Timer.cancel
   * does not interrupt a task that is already running.
   */
  public static void stop() {
    if (currentTask != null) {
      currentTask.cancel();
      currentTask = null;
    }
    if (pollTimer != null) {
      pollTimer.cancel();
      pollTimer = null;
    }
    if (mainTimer != null) {
      mainTimer.cancel();
      mainTimer = null;
    }
  }
}
