/*
 * Runs one user action as an Action. It runs the onalert script, may stop at a confirmation alert,
 * hands the service to processService, and runs the ontarget script. It then shows a prepared list
 * page or follows the target, and finally runs the flush script. A target is a screen reference, a
 * module:screen pair, or an http:, tel: or cancel: link. Subtasks such as a module download sit in
 * the inherited next field, which this class always assigns under this object's lock; their status
 * and message are copied to this task. ScreenCanvas input is unlocked however execute exits.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.IOException;

public final class ActionTask extends Action
{
  /**
   * Passed to the screen as the page level when content is shown.
   */
  public int level;
  private String service;
  private String target;
  private String alert;
  private String onTarget;
  private String onService;
  private String onAlert;
  private String flush;
  private ScrollableList script;
  private int nodeIndex;
  private Document document;

  /**
   * Builds a task from a target reference alone; no alert, service or scripts are set, so execute
   * only resolves the target.
   */
  public ActionTask(String target, int level)
  {
    this.service = null;
    this.alert = null;
    this.onTarget = null;

    this.onService = null;
    this.onAlert = null;
    this.flush = null;

    this.nodeIndex = -1;
    this.document = null;

    this.target = target;
    this.level = level;
  }

  /**
   * Takes each step's settings from the attributes of the node at nodeIndex; the node index and
   * document are kept so ontarget can be read again at run time.
   */
  public ActionTask(int nodeIndex, Document document, int level)
  {
    this.service = null;
    this.alert = null;
    this.onTarget = null;

    this.onService = null;
    this.onAlert = null;
    this.flush = null;

    this.nodeIndex = -1;
    this.document = null;

    this.nodeIndex = nodeIndex;
    this.document = document;
    this.level = level;
    this.service = document.getAttribute(nodeIndex, "service");
    this.target = document.getAttribute(nodeIndex, "target");
    this.alert = document.getAttribute(nodeIndex, "alert");
    this.onTarget = document.getAttribute(nodeIndex, "ontarget");
    this.onService = document.getAttribute(nodeIndex, "onservice");
    this.onAlert = document.getAttribute(nodeIndex, "onalert");
    this.flush = document.getAttribute(nodeIndex, "flush");
  }

  /**
   * Builds a task that shows the given page, after pushing a null history entry, instead of
   * following a target.
   */
  public ActionTask(ScrollableList page, int level) {
    this.service = null;
    this.alert = null;
    this.onTarget = null;

    this.onService = null;
    this.onAlert = null;
    this.flush = null;

    this.nodeIndex = -1;
    this.document = null;

    this.level = level;
    this.script = page;
  }

  public final void execute()
    throws Exception
  {
    try
    {
      setStatus(PROCESSING, "Processing");

      // The onalert script runs before the alert is shown, whether or not the user then confirms.
      ActionRunner.run(this.onAlert);

      // A false result ends the action without the service, target or flush steps; the finally
      // block still unlocks input.
      boolean bRet = confirmAlert(this.alert);
      if (!bRet) {
        return;
      }
      bRet = processService(this.onService, this.service);
      if (!bRet) {
        return;
      }

      // A subtask left by processService passes its status and message on to this task before it
      // is dropped.
      synchronized (this) {
        if (this.next != null) {
          setStatus(this.next.getStatus(), this.next.getMessage());
          this.next = null;
        }
      }

      if (this.document != null) {
        // Reads ontarget again here, so the value current at this point is used rather than the
        // one read by the constructor.
        this.onTarget = this.document.getAttribute(this.nodeIndex, "ontarget");
      }
      ActionRunner.run(this.onTarget);

      // A prepared page takes precedence over any target.
      if (this.script != null) {
        MIDPMoblet.getInstance().getScreen().pushHistory(null);
        MIDPMoblet.getInstance().getScreen().setContent(this.script, this.level);
      } else {
        if (this.target != null) {
          // The http:, tel: and cancel: branches return early and skip the flush script and the
          // final status update below; tel: sets PROCESSED itself before dialing.
          if (this.target.startsWith("http:")) {
            BrowserLauncher.launch(this.target);
            return;
          }
          if (this.target.startsWith("tel:")) {
            setStatus(2, null);
            // Takes everything after the first colon: "tel:123" gives "123".
            String number = this.target.substring(this.target.indexOf(":") + 1);
            setStatus(PROCESSED, null);
            Dialer.dial(null, number);
            return;
          }
          if (this.target.startsWith("cancel:")) {
            return;
          }
        }
        // A null target makes loadTarget return false, which ends the action here.
        bRet = loadTarget(this.target);
        if (!bRet) {
          return;
        }
      }
      if (this.flush != null) {
        setStatus(PROCESSING, "Cleaning Up");

        ActionRunner.run(this.flush);
      }

      // Drops any subtask left by the target step before reporting PROCESSED.
      synchronized (this) {
        this.next = null;
      }
      setStatus(PROCESSED, null);
    } finally {
      ScreenCanvas.setInputLocked(false);
    }
  }

  /**
   * Returns true when the reference resolves to nothing, so the action goes on; otherwise it shows
   * that alert node and returns false only when the dialog's lastKey is 512.
   */
  private boolean confirmAlert(String alertRef)
  {
    ResultRef screen = MIDPMoblet.getInstance().getActionRunner().resolve(alertRef);
    if (screen != null) {
      AlertDialog dlg = new AlertDialog(screen.recordId, screen.store);
      setStatus(2, null);
      dlg.show();
      if (dlg.lastKey == 512) {
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Splits at the first colon. For "shop:home", module document "mil.shop" is loaded, downloaded
   * first if Document.load returns null, and then screen "home" is shown. A target with no colon
   * goes to showScreen whole. Returns false on a null target or a cancelled or failed download.
   */
  private boolean loadTarget(String target)
    throws Exception
  {
    if (target == null) {
      return false;
    }
    int index = target.indexOf(":");
    if (index > -1) {
      setStatus(PROCESSING, "Loading");
      String modName = target.substring(0, index);
      String screenId = target.substring(index + 1);

      if (Document.load(new StringBuffer().append("mil.").append(modName).toString()) == null) {
        synchronized (this) {
          this.next = new DownloadTask(7, modName, false);
        }
        // The download runs to completion on this thread before its outcome is checked.
        this.next.execute();
        if (this.cancelled) {
          synchronized (this) {
            this.next = null;
          }
          setStatus(PROCESSED, null);
          return false;
        }
        // Checks this task's own status, then copies the download's message into the failure.
        if (getStatus() >= FAILURE) {
          synchronized (this) {
            setStatus(FAILURE, this.next.getMessage());
            this.next = null;
          }
          return false;
        }
        synchronized (this) {
          this.next = null;
          setStatus(PROCESSING, "Processing");
        }

        // Loads the module again now that the download succeeded and initialises it before its
        // screen is looked up.
        Document.load(new StringBuffer().append("mil.").append(modName).toString()).init();
      }

      target = screenId;
    }

    return showScreen(target);
  }

  /**
   * An unresolved reference counts as success without showing anything. A null reference returns
   * false; an unknown element type or an IOException returns false with FAILURE set.
   */
  private boolean showScreen(String screenRef)
  {
    if (screenRef == null) {
      return false;
    }
    ResultRef screen = MIDPMoblet.getInstance().getActionRunner().resolve(screenRef);
    if (screen == null) {
      return true;
    }
    int nodeIndex = screen.recordId;
    Document document = screen.store;

    // seek and readNode move the document's read position, so they run under its lock;
    // getCurrentAttribute below relies on this node being the one just read.
    synchronized (document) {
      document.seek(nodeIndex);
      document.readNode();
    }
    try {
      String strElementType = document.getNodeName(nodeIndex);

      if (strElementType.equals("alert")) {
        AlertDialog dlg = new AlertDialog(nodeIndex, document);
        setStatus(2, null);
        dlg.show();
        return true;
      }
      if (strElementType.equals("screen")) {
        String resetOnRefresh = document.getCurrentAttribute("resetonrefresh");

        // Position just after the screen node was read, used by the reset below.
        int baseIndex = document.offset;
        int[] childNodes = document.getChildren(nodeIndex);

        // Each var child stores its value under its name in the ActionRunner before the page is
        // shown.
        for (int index = 0; index < childNodes.length; index++) {
          int childNodeIndex = childNodes[index];
          strElementType = document.getNodeName(childNodeIndex);
          if (strElementType.equals("var"))
          {
            MIDPMoblet.getInstance().getActionRunner().setValue(document.getAttribute(childNodeIndex, "name"), document.getAttribute(childNodeIndex, "value"));
          }

        }

        // With resetonrefresh equal to "true", the screen node is reset and its node offset
        // recorded again, then the earlier read position is restored.
        if ((resetOnRefresh != null) && (resetOnRefresh.equals("true"))) {
          int savedOffset = document.offset;

          document.seek(baseIndex);
          document.reset();
          document.setNodeOffset(baseIndex, document.offset);

          document.seek(savedOffset);
        }

        String sIndexScreen = (String)MIDPMoblet.getInstance().getActionRunner().getValue("index_screen");
        String sId = document.getAttribute(nodeIndex, "id");
        // Reaching the index screen clears the history before its id is pushed.
        if (sIndexScreen.equals(sId)) {
          MIDPMoblet.getInstance().getScreen().clearHistory();
        }
        MIDPMoblet.getInstance().getScreen().pushHistory(sId);

        MIDPMoblet.getInstance().getActionRunner().setValue("current_mod", document.moduleName);
        MIDPMoblet.getInstance().getScreen().showPage(nodeIndex, document, this.level);
        return true;
      }setStatus(FAILURE, ErrorMessages.get(3));
      return false;
    }
    catch (IOException e)
    {
      setStatus(FAILURE, e.getMessage());
    }return false;
  }
}
