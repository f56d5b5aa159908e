/*
 * Base for steps that report progress through a status, message and detail, and that can hand
 * their work to a chained action held in next. While this action's own status is at most
 * PROCESSED, the synchronized getters return next's values, so polling the head of a chain shows
 * the innermost active step; a failure recorded here is reported instead. Once FAILURE or
 * FAILURESENT is set, only FAILURESENT can replace it. processService walks a comma-separated list
 * of services, builds a download action for each as next, runs it on the calling thread and stops
 * at the first failure or cancellation.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

/*
 * Base class for manifest actions.
 */
public abstract class Action {
    
    /**
     * Status codes are compared by order: up to PROCESSED counts as not failed, FAILURE and above
     * as failed, and the getters and processService test with <= and >=.
     */
    static final int PROCESSING = 1;
    
    static final int PROCESSED = 4;
    
    static final int FAILURE = 5;
    
    private int status;
    
    private String message;
    
    private String detail = "";
    
    public Action next = null;
    
    public boolean finished = true;
    
    public boolean cancelled = false;
    
    /**
     * TaskScheduler waits this many milliseconds before its busy-dialog poll first runs.
     */
    public int      timeoutMs     = 750;
    
    public final synchronized int getStatus() {
        if (next != null) {
            // Example: this action at PROCESSING (1) with next at FAILURE (5) reports 5; this
            // action at FAILURE with next at PROCESSING reports its own 5.
            if (status <= Action.PROCESSED ) {
                return next.getStatus();
            } else {
                // once this action has failed, its own status is reported
                return status;
            }
        } else {
            return status;
        }
    }
    
    public final synchronized String getMessage() {
        if (next != null) {
            if (status <= Action.PROCESSED)
                return next.getMessage();
            return message;
        } else {
            return message;
        }
    }
    
    public final synchronized String getDetail() {
        if (next != null) {
            if (status <= Action.PROCESSED)
                return next.getDetail();
            return detail;
        } else {
            return detail;
        }
    }
    
    /**
     * Not synchronized; only the finished flag of the last action in the chain is returned.
     */
    public final boolean isDone() {
        if (next != null) {
            return next.isDone();
        } else {
            return finished;
        }
    }
    
    public abstract void execute() throws Exception;
    
    static final int FAILURESENT = 6;
    
    public final synchronized void setStatus(int newStatus, String msg) {
        setStatusDetail( newStatus, msg, null );
    }
    
    /**
     * setStatus passes a null detail, so any earlier detail is cleared. Example: FAILURE then
     * PROCESSING leaves FAILURE, while FAILURE then FAILURESENT is stored.
     */
    public final synchronized void setStatusDetail(int newStatus, String msg, String detail) {
        // once we are in an error state -- we must start over.
        if ( ((this.status == FAILURESENT)||(this.status == Action.FAILURE)) 
                && (newStatus != FAILURESENT) ) return;
        this.status = newStatus;
        this.message = msg;
        this.detail = detail;
    }
    
    /**
     * Cancels the current action. 
     */
    public synchronized void cancel() {
        this.cancelled = true;
    }
    
    /**
     * Removes the record named recordName, then runs the services listed in urls
     * (comma delimited) one after another. A "tel:" URL brings up the dialer instead.
     * Returns false if a service failed or was cancelled or the dialer was used,
     * true otherwise.
     */
    public final boolean processService(String recordName, String urls)
    throws Exception {
        if (urls != null) {
            setStatus(PROCESSING, "Processing");
            // Special case for phone # - just bring up dialer and break out.
            if (urls.startsWith("tel:"))
            {
                setStatus(Action.PROCESSED, null);
                // Everything after the first colon is dialed, so "tel:123" dials "123".
                Dialer.dial(null, urls.substring(urls.indexOf(":")+1));
                return false;
            }
            
            // Must remove the record before attempting to call the service. 
            DataStore.remove(recordName);
            // Parsing example for "a,b": "a" runs first with nextComma 1; after it succeeds
            // startIdx becomes 2, no comma follows, so "b" runs; then serviceURL becomes null and
            // the method returns true.
            int startIdx = 0;
            int nextComma = -1;
            String serviceURL = null;
            nextComma = urls.indexOf(',');
            if (nextComma == -1) {
                serviceURL = urls.substring(startIdx);
            } else {
                serviceURL = urls.substring(startIdx, nextComma);
            }
            while (serviceURL != null) {
                ResultRef ref = MIDPMoblet.getInstance().getStore().getResource(serviceURL);
                int itemId = ref.recordId;
                Document doc = ref.store;
                synchronized(doc)
                {
                    doc.moveTo(itemId);
                    doc.rewind();
                }
                if (itemId == -1) {
                    setStatus(FAILURE, ErrorMessages.get(2));
                    return false;
                } else {
                    // next is replaced under this action's lock, which the getters also take; the
                    // first DownloadTask argument differs per service type.
                    synchronized(this)
                    {
                        if (doc.getType(itemId).equals("webservice")) {
                            next = new DownloadTask(3, itemId, doc, false); 
                        } else if (doc.getType(itemId).equals("httpservice")) {
                            next = new DownloadTask(2, itemId, doc, false);
                        } else if (doc.getType(itemId).equals("mworksservice")) {
                            next = new DownloadTask(4, itemId, doc, false);
                        } else if (doc.getType(itemId).equals("saveservice")) {
                            next = new DownloadTask(5, itemId, doc, false);
                        } else if (doc.getType(itemId).equals("mediaservice")) {
                            next = new MediaDownloader(itemId, doc);                    
                        } else {
                            // An unknown type fails below, as it does for the first service.
                            next = null;
                        }
                    }
                }
                try {   
                    // Runs on the calling thread; any exception, including the one from a null
                    // next, marks this action FAILURE and stops the list.
                    next.execute();
                } catch (Exception e) {
                    setStatus(FAILURE, null);
                    
                    System.err.println( "Action.processService, inlineAction.exec exception: "
                            + e.getClass() );
                    return false;
                }
                if (cancelled) {
                    // cancel propagates down
                    setStatus(Action.PROCESSED, null);
                    return false;
                }
                // This action is still PROCESSING, so its getters already pass next's failure
                // status and message to whoever polls it.
                if (next.getStatus() >= Action.FAILURE) {
                    // errors propagate up
                    return false;
                } else {
                    if (nextComma == -1) {
                        serviceURL = null;
                    } else {
                        startIdx = nextComma + 1;
                        nextComma = urls.indexOf(',', startIdx);
                        if (nextComma == -1) {
                            serviceURL = urls.substring(startIdx);
                        } else {
                            serviceURL = urls.substring(startIdx, nextComma);
                        }
                    }
                }
            }
        } else {
            return true; // No service defined
        }
        return true; // service succeeded
    }
}
