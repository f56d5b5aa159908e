package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

/**
 * Installs the moblet from the cache or by download, applies the manifest and stores resources,
 * then opens the index screen and optionally starts a service.
 */
public final class InstallAction extends Action {
  private String serviceName = null;
  private String onServiceAction = null;
  
  private boolean startService = false;

  public InstallAction(boolean startService) {
    // A timeout of 0 starts busy polling at once; finished false keeps isDone false while no
    // sub-action runs.
    this.timeoutMs = 0;
    finished = false;
    this.startService = startService;
  }
  
  public final void execute() throws Exception {
    Document manifest = null;
    byte[] cacheCheck = null;
    
    // If a previous install did not complete, clear the cache.
    cacheCheck = (byte[]) (MIDPMoblet.getInstance().getStore().get("ins"));
    if (cacheCheck != null) {
      DataStore.clear();
    }
    
    // Cache is also bad if local version is different from db version. 
    byte[] dbver = (byte[]) MIDPMoblet.getInstance().getStore().get("version");
    byte[] lver = (byte[]) (MIDPMoblet.getInstance().getStore().get("lversion"));
    if (lver != null && dbver != null) {
      // Both versions must hold at least 3 bytes. "lversion" comes from the last response header,
      // and "version" is copied from it after a full install.
      int newMobletVersion = lver[0] << 16 & 0x00ff0000 | lver[1] << 8 & 0x0000ff00
          | lver[2] & 0x000000ff;
      int oldMobletVersion = dbver[0] << 16 & 0x00ff0000 | dbver[1] << 8 & 0x0000ff00
          | dbver[2] & 0x000000ff;
      if (newMobletVersion != oldMobletVersion) {
        // versions are not equal --> delete recordstore
        DataStore.clear();
      }
    }
    
    setStatus(PROCESSING, "Checking Cache");
    
    manifest = Document.load("mil.manifest");
    // Forcing a download discards the cached manifest.
    if (MIDPMoblet.getInstance().forceDownload) {
      manifest = null;
    }
    
    try {
      ScreenCanvas.setInputLocked(true);
      boolean downloaded = false;

      if (manifest == null) {
        // No cached manifest: download the mil and mark the install as pending.
        MIDPMoblet.getInstance().getStore().put("ins", "true".getBytes(), true);
        downloaded = true;
        
        setStatus(PROCESSING, "Downloading");
        next = new DownloadTask(0, "", true);
        next.execute();
        
        if (cancelled) {
          setStatus(Action.PROCESSED, null);
          return;
        }
        // Covers both FAILURE and FAILURESENT.
        if (next.getStatus() >= Action.FAILURE) {
          setStatus(Action.FAILURE, "Failed to load Manifest.");
          return;
        }
        setStatus(PROCESSING, "Download Complete");
      }
      
      // Placeholder location values.
      MIDPMoblet.getInstance().getStore().put("loc_long", "1234");
      MIDPMoblet.getInstance().getStore().put("loc_lat", "6789");
      
      setStatus(PROCESSING, "Loading");
      manifest = Document.load("mil.manifest");
      if (manifest == null) {
        setStatus(Action.FAILURE, "Failed to load Manifest.");
        return;
      }
      manifest.parse();
      
      String index;
      String onInstall;
      int[] resources;
      // processService also locks the manifest while selecting items, so the reads here do not
      // interleave with it.
      synchronized (manifest) {
        setStatus(Action.PROCESSING, "Processing");
        
        manifest.init();
        
        manifest.validate();
        
        // Apply theme
        String themeFile = manifest.getValue("style");
        Style.setTheme(themeFile);
        
        index = manifest.getValue("index");
        
        // Check whether to reset moblet on resume
        String res = manifest.getValue("resetonresume");
        MIDPMoblet.setResetOnResume(res != null && res.equals("true"));
        
        // Set the debug flag
        MIDPMoblet.getInstance().setDebug(manifest.getValue("debug"));
        
        // Set the expired/cancel url
        MIDPMoblet.getInstance().expiredUrl = manifest.getValue("expiredurl");
        
        // Process the install url
        onInstall = manifest.getValue("onInstall");
        // Process the service url
        serviceName = manifest.getValue("service");
        // Get the action
        onServiceAction = manifest.getValue("onservice");
        
        // Process resources - must be done before index screen is shown
        resources = manifest.getResourceIds();
      }
        
      for (int i = 0; i < resources.length; i++) {
        int resourceId = resources[i];
        String type = manifest.getType(resourceId);
        // Every type returned must be non-null, or equals throws and the install fails.
        if (type.equals("resource")) {
          // After a download, keep retrying until the resource loads or the user exits.
          boolean retry = true;
          // Resources are only fetched after a download; with a cached manifest each item is just
          // stored again.
          while (downloaded && retry) {
            // next is replaced under this lock because getStatus, getMessage and cancel run from
            // other threads under the same monitor.
            synchronized (this) {
              next = new DownloadTask(1, resourceId, manifest, false);
            }
            next.execute();
            int retStatus;
            synchronized (this) {
              retStatus = next.getStatus();
              // A failure is not taken on: it would stick, and the busy dialog would show it as
              // an error over the retry question.
              if (retStatus < Action.FAILURE) {
                setStatus(retStatus, next.getMessage());
              }

              next = null;
            }
            // Ask the user to retry when the download failed. The dialog waits outside the lock,
            // since Cancel stops the scheduler, which cancels this action under that lock.
            if (retStatus == Action.FAILURE || retStatus == Action.FAILURESENT) {
              AlertDialog d = new AlertDialog("Resource download failed. Retry?",null,3);
              d.show();
              // Any other key retries the download.
              if (d.lastKey == 512) { 
                // the user chose to exit
                MIDPMoblet.getInstance().exit();
                return;
              }
            }
            else {
              retry = false;
            }
            
            
          }
          // Store the resource item under the resource's id
          MIDPMoblet.getInstance().getStore().put("resource." + manifest.getAttribute(resourceId, "id") + ".node",
              new ResultRef(resourceId, manifest));
          String id = manifest.getValue("id");
          if (id != null)
            FrameImage.load(id);
        }
      }
        
      if (index != null) {
        MIDPMoblet.getInstance().getStore().put("index_screen", index);
        
        // If this install is itself running on the scheduler's timer, the navigation runs only
        // after execute returns, since a Timer runs its tasks one at a time.
        TaskScheduler.start(new ActionTask(index, 0));
        
        // Load every stored record as a manifest; drop the records that fail.
        String[] keys = MIDPMoblet.getInstance().getStore().keys;
        // A key whose record fails to load or parse is deleted; a null manifest makes parse throw
        // and is handled the same way.
        for (int i=0; i < MIDPMoblet.getInstance().getStore().count; i++) {
          String key = keys[i];
          try {
            setStatus(PROCESSING, "Caching");
            Document doc = Document.load(key);
            doc.parse();
          } catch (Exception e) {
            // recover the situation
            try {
              MIDPMoblet.getInstance().getStore().delete(key);
            } catch (Exception e2) {
              // ignore
            }
          }
        }
        
        // onInstall runs only after a fresh download.
        if (downloaded && onInstall != null && !onInstall.equals("")) {
          TaskScheduler.start(new ActionTask(onInstall, 0));
        }

        DataStore store = MIDPMoblet.getInstance().getStore();
        cacheCheck = (byte[]) (store.get("lversion"));
        // Matching "version" to "lversion" lets the next start keep the cache until a response
        // brings a different lversion.
        store.put("version", cacheCheck, true);
        
        // If service is non-empty, then process service
        if (startService && !processService(onServiceAction, serviceName)) {
          setStatus(Action.PROCESSING, "Calling Service");
          synchronized(this) {
            if (next != null) {
              setStatus(next.getStatus(), next.getMessage());
              next = null;
            }
          }
        }
        
        // The install is complete; remove the pending-install flag.
        MIDPMoblet.getInstance().getStore().delete("ins");
        
        setStatus(Action.PROCESSED, null);
      } else {
        // No index screen...
        setStatus(Action.FAILURESENT, ErrorMessages.get(1));
      }
    } catch (Exception e) {
      // Any error clears the whole store and reports a network failure.
      DataStore.clear();
      setStatus(Action.FAILURESENT, "Install Failed: Network unavailable");
    } finally {
      // Runs on every exit, early returns included.
      ScreenCanvas.setInputLocked(false);
    }
  }
}
