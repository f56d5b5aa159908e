/*
 * Handles the back key: when the screen history holds more than one page, it runs the previous
 * page's flush action, its back service and its onback action, then chooses the page to return to.
 * That page comes from the previous page's backtarget through goToHistory, or otherwise from
 * history entry 2 before popping the history. The chosen page is shown if its record id is not -1,
 * and each of its "var" children is copied into the action runner as a name and value. Input is
 * unlocked in the finally block even when a step throws or the back service ends the action early,
 * and in that case the status is not set.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

/**
 * <b>BackCommand</b> is used for back key action.
 */
public final class BackCommand extends Action {
    /**
     * <b>execute</b> executes the action.
     *
     * @throws Exception
     *         if an error occurs.
     */
    public final void execute() throws Exception {
        try {
            ScreenCanvas screen = MIDPMoblet.getInstance().getScreen();

            // With one page or none in history, nothing is navigated and only the status is set.
            if (screen.historySize > 1) {

                ResultRef nextFrame = null;

                ResultRef prevFrame = screen.getPreviousPage();

                if (prevFrame != null)
                {
                    int id = prevFrame.recordId;

                    Document doc = prevFrame.store;

                    /* execute 'flush' action */
                    // The previous page's 'flush' action runs synchronously before its back
                    // service and its 'onback' action.
                    ActionRunner.run(doc.getAttribute(id, "flush"));

                    // Both service attributes come from the document's current node, not from node
                    // id.
                    String serviceAddress = doc.getCurrentAttribute("backservice");
                    String onBackService = doc.getCurrentAttribute("onbackservice");

                    /* execute 'backservice' action */
                    if (!processService(onBackService, serviceAddress))
                        return;

                    /* execute 'onback' action */
                    ActionRunner.run(doc.getAttribute(id, "onback"));

                    // The previous page is fetched again after the actions run, so backtarget is
                    // read from whatever page getPreviousPage returns at that point.
                    prevFrame = screen.getPreviousPage();
                    doc = prevFrame.store;
                    serviceAddress = doc.getCurrentAttribute("backtarget");
                    if (serviceAddress != null)
                    {
                        nextFrame = screen.goToHistory(serviceAddress);
                    }
                    else
                    {
                        // Entry 2 is read before popHistory, so it is taken from the history as it
                        // stood.
                        nextFrame = screen.getPageAt(2);
                        screen.popHistory();
                    }
                }
                else
                {
                    nextFrame = screen.getPageAt(2);
                    screen.popHistory();
                }
                /* go to up-level frame */
                int id = nextFrame.recordId;
                Document doc = nextFrame.store;

                /* jump to page */
                if (id != -1) {
                    // With id -1 nothing is shown, but the var loop below still runs.
                    MIDPMoblet.getInstance().getScreen().showPage(id, doc, 2);
                }

                /* set all variables on page */
                {
                    int[] nodes = doc.getChildren(id);

                    for (int t = 0; t < nodes.length; t++) {
                        int n = nodes[t];
                        String tag = doc.getNodeName(n);

                        if (tag.equals("var")) {
                            MIDPMoblet.getInstance().getActionRunner().setValue(doc.getAttribute(n, "name"), doc.getAttribute(n, "value"));
                        }
                    }
                }

            }
            /* set status */
            setStatus(PROCESSED, null);

        } finally {
            ScreenCanvas.setInputLocked(false);
        }
    }
}
