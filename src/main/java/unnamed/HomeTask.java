package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

/**
 * Runs the home service of a record and then its onhome actions
 */
public final class HomeTask extends Action {
  private int recordId;
  private Document store;
  /**
   * id is the record in doc whose homeservice, onhomeservice and onhome attributes are used.
   */
  public HomeTask(int id, Document doc) {
    recordId = id;
    store = doc;
  }
  public final void execute() throws Exception {
    try {
      String onHomeService;
      String service;
      String onHome;
      // The attributes are read under the lock, because moveTo changes the shared cursor.
      synchronized (store) {
        store.moveTo(recordId);
        service = store.getCurrentAttribute("homeservice");
        onHomeService = store.getCurrentAttribute("onhomeservice");
        onHome = store.getCurrentAttribute("onhome");
      }
      if (!processService(onHomeService,service)) {
        return;
      }
      ActionRunner.run(onHome);
      ScreenCanvas.openIndex(true);
      setStatus(PROCESSED, null);
    }finally {
      // Input is unlocked on every exit, including an early return or an exception.
      ScreenCanvas.setInputLocked(false);
    }
  }
}
