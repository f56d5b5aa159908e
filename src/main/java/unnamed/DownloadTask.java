package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * This is the action for running HTTP requests to get data.
 * It can be cancelled while the request is running.
 */
public final class DownloadTask extends Action {
  private int mode = 0;
  private int recordId = -1;
  private Document store = null;
  private String at = null;
  private String rt = null;
  /**
   * result ID
   */
  private String resultId = null;
  /**
   * true to persist the result
   */
  private boolean persist = false;
  private HttpFetcher loader = null;
  private String serviceName = null;
  private boolean  throwOnError = false;
  /**
   * Creates a runnable service request for the given record of
   * the source Document.
   * @param mode indicates how the resource will be treated. It values can be:
   * 0 for fetching the MIL manifest
   * 1 for fetching a MIL resource
   * 2 for fetching a generic web resource
   * 3 for a endpoint
   * 5 for saving a generated result
   * 7 for fetching a MIL document by its ID.
   * @param recordId the ID of the record within store
   * @param source the Document source of the webservice or resource
   * @param throwOnError true to throw an IOException when the download fails
   */
  public DownloadTask(int mode, int recordId, Document source, boolean throwOnError) {
    super();
    this.mode = mode;
    this.recordId = recordId;
    this.store = source;
    this.timeoutMs = 0;
    this.throwOnError = throwOnError;
  }
  /**
   * Overrides the cancel method, to cancel the HTTPFetcher as well
   */
  public final void cancel() {
    super.cancel();
    //abort any connections; before execute there is none
    if (loader != null) loader.abort();
  }
  /**
   * Creates a task identified by a service name instead of a record; recordId stays -1 and store
   * stays null. Mode 7 passes serviceName to prepareMil.
   */
  public DownloadTask(int mode, String serviceName, boolean throwOnError) {
    super();
    this.mode = mode;
    this.serviceName = serviceName;
    this.timeoutMs = 0;
    this.throwOnError = throwOnError;
  }
  /**
   * Prepares and sends the request, then processes the result.
   */
  public final void execute() throws Exception {
    /**
     * If the ID has been given and the record is disabled,
     * ignore this task unless it is mode 7.
     */
    if (recordId != -1 &&
       !store.isEnabled(recordId) &&
       mode != 7) return;
    //if showCancel is set to false, disable cancel button.
    String showCancelStr;
    // Only a showcancel value of exactly "false" clears finished, and this happens before any
    // status is set.
    if (recordId != -1 && (showCancelStr = store.getAttribute(recordId,"showcancel")) != null && showCancelStr.equals("false")){
    	finished=false;
    }
    setStatus(PROCESSING,"Downloading");
    //create a new downloader
    loader = new HttpFetcher();
    byte[][] result = null;
    boolean useCache = false;
    // Mode 5 writes the record locally and returns without any HTTP request. A mode not listed
    // here reaches the fetch with no base URL set by this class.
    switch (mode) {
      case 0: { prepareManifest(); break;}
      case 1: { prepareResource();break;}
      case 2: { prepareHttp();break;}
      case 3: { prepareService();break;}
      case 5: { saveResult(); return;}
      case 7: { prepareMil(serviceName); break;}
    }
    /**
     * Use the record's result ID when none was set
     */
    if (resultId == null) {
       // Every prepare step except prepareHttp sets resultId, so this fallback mainly serves mode
       // 2. Mode 3 also lands here when the record has no resultid.
       resultId = store.getAttribute(recordId,"resultid");
    }
    /**
     * add RT and AT to header
     */
    loader.addHeader("rt",rt);
    loader.addHeader("at",at);
    loader.addHeader("uid",MIDPMoblet.getInstance().getUserId());
    String serviceId;
    if (recordId != -1) {
      /**
       * Read the cache flag and add the service attributes as headers
       */
      String cacheVal = store.getAttribute(recordId,"cache");
      // Only the exact string "true" turns on page caching, and caching is only consulted for mode
      // 2.
      if (cacheVal != null && cacheVal.equals("true")) useCache = true;      
      if ((serviceId = store.getAttribute(recordId,"id")) != null) {
         loader.addHeader("svcID", serviceId);
      }
      String filter = null;
      if ((filter = store.getAttribute(recordId,"filter")) != null)
         loader.addHeader("filter",filter); 
      String xsl = null;
      if ((xsl = store.getAttribute(recordId,"xsl")) != null)
         loader.addHeader("xsl",xsl);
    }
    try {
      result = null;
      boolean nothingToFetch = false;
      //a web request without a cache key has nothing to fetch
      if (loader.url == null && mode  == 2) nothingToFetch = true;
      //check cache for pages
      if (mode == 2 && useCache && !nothingToFetch) {
        if (loader.url != null) {
          /**
           * check that page is in cache, if not fetch it.
           */
          ResourceCache cache = MIDPMoblet.getInstance().getResourceCache();
           if (cache.contains(loader))
             result = cache.load(loader);
           else {
              try {
                // The mode is 2 here, so the fetch argument is always true.
                result = loader.fetch((mode != 1));
              }catch (Throwable t) {
                // Any throwable from this fetch ends the task with status 5 and is not rethrown,
                // even when throwOnError is set.
                setStatus(FAILURE,t.getClass().getName()+":"+t.getMessage());
                return;
              }
              // A null result gives status 4 after a cancel. Otherwise, with throwOnError, an
              // IOException is thrown; the outer catch turns it into status 6 and rethrows it.
              if (result == null) {
                if (cancelled) setStatus(PROCESSED,null);
                else {
                  if (throwOnError) {
                	  throw new IOException("Download failed");
                  }
                  setStatus(FAILURE,"Download failed");
                }
                return;
              }
              //store the result
              setStatus(PROCESSING,"Caching");
              /**
               * Only results of protocol version 0 are cached
               */
              if (loader.protocolVersion == 0) {
                // Results of other protocol versions carry a server error. They are still
                // processed below but are never cached.
                cache.store(loader,result);
              }
           }
        }
      } else {
        // This covers the ALI:: host: prepareHttp has already called exitToStart and cleared
        // url.
        if (nothingToFetch) {
          return;
        }
        else {
          try {
            // The argument is false only for resource downloads.
            result = loader.fetch((mode != 1));
            //do it again if it fails
            if (result == null) {
              // A null result is retried once. A throwable from either attempt goes to the catch
              // below and is not retried.
              result = loader.fetch((mode != 1));
            }
          } catch (Throwable te) {
            setStatus(FAILURE, te.getClass().getName() + te.getMessage());
            return;
          }
          if (result == null) {
            if (cancelled) setStatus(PROCESSED,null);
            else {
              if (throwOnError) {
            	  throw new IOException("Download failed");
              }
              setStatus(FAILURE,"Download failed");
            }
            return;
          }
        }
      }
      //process the result
      boolean renderResult = processResponse(loader, result);
      if (!renderResult) {
    	// With an empty detail there is no error code to match against errortargets.
    	if (getDetail().equals("")) {
      	  return;
    	}
        /**
         * The service returned an error, fire the errortargets attribute if it exists
         */
        ResultRef rootRef = MIDPMoblet.getInstance().getScreen().getPreviousPage();
        if (rootRef != null) {
          Document target = rootRef.store;
          String targetAction;
          // The target document is shared, so moveTo and the attribute read are done under its
          // lock; another thread cannot move the cursor in between.
          synchronized(target) {
            target.moveTo(rootRef.recordId);
            targetAction = target.getCurrentAttribute("errortargets");
          }
          if (targetAction != null) {
            // The detail must be set before showAction, which parses getDetail() as the numeric
            // error code.
            setStatusDetail(FAILURE, "Server Error",getDetail());
            showAction(targetAction);
            return;
          }
        }
        return;
      }
      //the result was fine
      if (mode == 7) {
        // A cacheSize of 0 keeps no MIL documents, so the data and its .indexes record are both
        // marked non-persistent. Otherwise cachedIds is a bounded list: the id is appended while
        // there is room. Once the list is full, the last id is removed from the store and its slot
        // is overwritten, so earlier entries stay. Example: with cacheSize 3 and cachedCount 3,
        // only slot 2 is replaced.
        int cacheSize = MIDPMoblet.getInstance().cacheSize;
        ActionRunner runner = MIDPMoblet.getInstance().getActionRunner();
        Document doc = Document.load(resultId);
        if (cacheSize == 0) {
          runner.setPersistent(resultId,false);
          runner.setPersistent(resultId+".indexes",false);
        }else {
         /**
          * Check the size of the list, if it is less than cacheSize
          * append the result ID
          */
          if (cacheSize > runner.cachedCount) {
            runner.cachedIds[runner.cachedCount++] = resultId;
          } else {
            /**
             * remove the last entry and replace it with the result ID
             */
            runner.remove(runner.cachedIds[runner.cachedCount-1]);
            runner.cachedIds[runner.cachedCount-1] = resultId;
          }
        }
        //the resources consumed by this object can now be freed
        doc.release();
      }
      setStatus(PROCESSED,null);
    }catch( Exception ge) {
      // When throwOnError is set the status is 6 instead of 5; in both cases the exception
      // propagates.
      if (throwOnError) setStatus(FAILURESENT,"Error connecting");
      else setStatus(FAILURE,"Error connecting");
      throw ge;
    }
    return;
  }
  /**
   * prepares the task for running the manifest MIL document
   */
  private void prepareManifest() {
    setStatus(PROCESSING,"Downloading");  
    rt = "1";at="4";
    //add the timestamp to the URL
    loader.setBaseUrl(MIDPMoblet.getInstance().serverUrl +"?x="+System.currentTimeMillis());
    resultId = "mil.manifest";
    persist = true;
  }
  /**
   * prepares the task for running a new MIL document
   * @param serviceId
   */
  private void prepareMil(String serviceId) {
      setStatus(PROCESSING,"Downloading");  
      rt = "1";at="1";
      loader.addHeader("tid",serviceId+".mil");
      loader.setBaseUrl(MIDPMoblet.getInstance().serverUrl +"?tid="+serviceId+".mil");
      resultId = "mil."+serviceId;
      //clean up the resources of old MIL
      String[] resources = MIDPMoblet.getInstance().getActionRunner().names;
      // Before the new MIL is loaded, every in-memory object of earlier MIL documents is dropped:
      // any name starting with "mil." and containing ".obj". Null slots in names are skipped.
      for(int x=0; x<resources.length; x++) {
        String name = resources[x];
        if (name != null && name.startsWith("mil.") && name.indexOf(".obj")>-1) {
          ActionRunner.removeObject(name);
        }
      }
      persist = true;
  }
  /**
   * Download a resource from the server.
   */
  private void prepareResource() {
    setStatus(PROCESSING,"Downloading");
    rt = "2";at="2";
    String name = store.getAttribute(recordId,"file");
    loader.addHeader("rid", name);
    loader.setBaseUrl(MIDPMoblet.getInstance().serverUrl +"?rid="+name);
    resultId = "resource."+store.getAttribute(recordId, "id"); 
    persist = true;
  }
  /**
   * Fetch generic HTTP resource, a simple HTTP protocol is used.
   * @throws Exception
   */
  private void prepareHttp() throws Exception{
    setStatus(PROCESSING,"Downloading");
   String method = store.getAttribute(recordId,"method");

    boolean hasSecure = false;
   //does this want to use ssl
   String secureVal = store.getAttribute(recordId,"secure");
   // A missing secure attribute leaves SSL off; only the exact value "true" turns it on.
   if (secureVal != null) {
     hasSecure = (secureVal.equals("true"));
   }
    
   String host = store.getAttribute(recordId,"hostname");
    /**
     * The ALI:: host overrides all other settings
     */
    if ("ALI::".equals(host)) {
       MIDPMoblet.getInstance().exitToStart();
       loader.url = null;
       return;
    } 
    if (host == null) {      
      String message= ErrorMessages.get(4);
      throw new RuntimeException(message);
    }
    String path = store.getAttribute(recordId,"path");
    // The method defaults to GET when the record has no method attribute.
    if (method != null) {
      loader.addHeader("method", method);
    } else {
      loader.addHeader("method","GET");
    }
    int[] children = null;
    // moveTo and getChildren run under the store lock, so another thread cannot move the cursor
    // between them.
    synchronized (store) {
      store.moveTo(recordId);    
      children = store.getChildren(recordId);
    }
    boolean hasBody=false;
    if (children != null) {
      for (int x=0; x<children.length; x++) {
        int childId = children[x];
        // Only property and body children are used; children with other tags are ignored.
        if (store.getNodeName(childId).equals("property")) {
          if (store.isEnabled(childId)) {
            String key = store.getAttribute(childId,"name");
            String value = store.getAttribute(childId, "value");
            /**
              * an enabled property is attached as a URL query parameter
              */
            // A property without value attaches an empty one.
            value = urlEncode(value == null ? "" : value);
            /**
              * the path is adjusted to include the HTTP query string
              */
            if (path == null)path = "";
            // The first property starts the query with '?'; later ones, or a path that already
            // holds a query, use '&'. Only the value is encoded, and the key is appended as given.
            // Example: path /a with x=1 and y=2 becomes /a?x=1&y=2.
            if (path.indexOf('?') == -1) {
              path = path + "?";
            } else {
              path = path + "&";
            }
            path = path + key +"="+value;
          }
        } else if (store.getNodeName(childId).equals("body")){
          /**
           * if theres a body element, encode its content as the request body
           */
          synchronized (store) {
            // The position after skipping the element is passed to encode as its length, and the
            // cursor is then moved back and stepped into the element.
            store.moveTo(childId);
            store.skipElement();
            int length = store.getPosition();
            store.moveTo(childId);
            store.advance();
            // When the token after advance is still named body, no request body is set, but hasBody
            // is still set, so the request takes the endpoint form.
            if (!store.getName().equals("body")) {
              Encoder encoder = new Encoder(store,false,false);
              byte[] input = encoder.encode(store.stream,length);
              loader.body = input;
            }
            hasBody = true;
          }
        }
      }
    }
    rt = "1";
    // A body element gives at 8, an endpoint header and the MIL content type; otherwise at is 7
    // and a url header is sent.
    at = ((hasBody)?"8":"7");
    if (hasBody) loader.contentType = "application/mil";
    // A record without path or enabled properties asks for the host as it is.
    if (path == null) path = "";
    /**
     * The host and path are sent as a header and used as the cache key
     */
    loader.addHeader(((hasBody)?"endpoint":"url"),host + path);
    String aliServer = MIDPMoblet.getInstance().serverUrl;
    //is we should use SSL, convert the server URL to https
    if (hasSecure && aliServer.substring(0,5).equals("http:")) {
    	aliServer = "https"+aliServer.substring(4);
    }
    // The request always goes to the app server; the real target travels in the url or endpoint
    // header.
    loader.setBaseUrl(aliServer +"?x="+System.currentTimeMillis());
    // execute uses this key for the ResourceCache lookup and store of mode 2 pages.
    loader.url = host+path;
    String persistAttr;
    if ((persistAttr = store.getAttribute(recordId,"persist")) != null) {
      persist = persistAttr.equals("true");
    }
  }
  /**
   * Percent-encodes the reserved characters of a URL query value.
   * @param input the value to encode
   * @return the encoded string
   */
  private static String urlEncode(String input) {
		StringBuffer result = new StringBuffer();
		char c;
		for (int i = 0; i < input.length(); i++) {
			switch ((c = input.charAt(i))) {
      case 32: {result.append("%20");break;}
      case 34: {result.append("%22");break;}
      case 35: {result.append("%23");break;}
      case 36: {result.append("%24");break;}
      case 37: {result.append("%25");break;}
      case 38: {result.append("%26");break;}
      case 43: {result.append("%2B");break;}
      case 44: {result.append("%2C");break;}
      case 47: {result.append("%2F");break;}
      case 58: {result.append("%3A");break;}
      case 59: {result.append("%3B");break;}
      case 60: {result.append("%3C");break;}
      case 61: {result.append("%3D");break;}
      case 62: {result.append("%3E");break;}
      case 63: {result.append("%3F");break;}
      case 64: {result.append("%40");break;}
      case 91: {result.append("%5B");break;}
      case 92: {result.append("%5C");break;}
      case 93: {result.append("%5D");break;}
      case 94: {result.append("%5E");break;}
      case 96: {result.append("%60");break;}
      case 123: {result.append("%7B");break;}
      case 124: {result.append("%7C");break;}
      case 125: {result.append("%7D");break;}
      case 126: {result.append("%7E");break;}
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
  /**
   * Prepares a call to a named service (at 5), or, when service is missing or empty, to a raw
   * endpoint (at 6). The record itself is encoded as the MIL request body sent to the app server.
   */
  private void prepareService() throws Exception {
    String service = store.getAttribute(recordId,"service");
    boolean endpointOnly = (service == null || service.equals("") ? true:false);
    resultId = store.getAttribute(recordId,"resultid");
    String endpoint = null;
    loader.contentType = "application/mil";
    if (endpointOnly) {
      endpoint = store.getAttribute(recordId,"endpoint");
    }
    String aliServer = MIDPMoblet.getInstance().serverUrl;
    loader.addHeader("svcID",store.getAttribute(recordId,"id"));
    String soapAction = null;
    if ((soapAction = store.getAttribute(recordId,"soapAction"))!= null) {
      loader.addHeader("soapAction",soapAction);
    }
    rt = "1";
    at = ((!endpointOnly)?"5":"6");
    if (!endpointOnly) loader.addHeader("name",service);
    else loader.addHeader("endpoint", endpoint);
    loader.setBaseUrl(aliServer);
    /**
     * The record is sent encoded as the request body
     */
    int length;
    // The cursor moves and the encoding share one lock, so the encoded range matches the element
    // that was measured.
    synchronized (store) {
      store.moveTo(recordId);
      store.skipElement();
      length = store.getPosition();
      store.moveTo(recordId);
      store.advance();
      Encoder encoder = new Encoder(store,false,false);
      byte[] input;
      input = encoder.encode(store.stream, length);
      loader.body = input;
    }
    String persistAttr;
    if ((persistAttr = store.getAttribute(recordId,"persist")) != null) {
      persist = persistAttr.equals("true");
    }
  }
  /**
   * Simply puts the current document state
   * into the Document store.
   */
  private void saveResult() throws Exception{
    // Encodes the record's content and stores it under its resultid, replacing any earlier entry.
    // When the token after the start is END_TAG, nothing is written.
    String id = store.getAttribute(recordId, "resultid");
    // This local shadows the field, so saving never changes the field's value.
    boolean persist = false;
    String persistAttr;
    if ((persistAttr = store.getAttribute(recordId,"persist")) != null) {
      persist = persistAttr.equals("true");
    }
    try {
      synchronized (store) {
        store.moveTo(recordId);
        store.skipElement();
        int length = store.getPosition();
        store.moveTo(recordId);
        store.advance();
        if (store.getTokenType() != Document.END_TAG) {
          Encoder encoder = new Encoder(store,false,true);
          byte[] input = encoder.encode(store.stream,length);
          //delete prior before saving
          MIDPMoblet.getInstance().getActionRunner().remove(id);
          MIDPMoblet.getInstance().getActionRunner().write(id, input, persist);
        }
      }
    } catch (Exception te) {      
      setStatus(FAILURE,te.getClass().getName()+":"+te.getMessage());
    }
  }
  /**
   * Returns false for a response with a nonzero protocol version, after setting status 5 with the
   * server's error detail, and for a store failure, after setting status 5 with an empty detail. It
   * returns true in every other case, including an empty response.
   */
  private boolean processResponse(HttpFetcher loader, byte[][] result) throws RecordStoreException{
    setStatus(PROCESSING,"Processing");  
    if (loader.protocolVersion == 0) {
      //the result was fine
      ActionRunner runner = MIDPMoblet.getInstance().getActionRunner();
      // Persisted results go to the record store under resultId. Other results are kept in memory
      // as a Document under resultId + ".obj".
      if (persist) {
        runner.remove(resultId);
        // A resource arrives as one block in result[0]; a document comes as indexes in result[0]
        // and data in result[1].
        if (mode == 1) {
          /**
           * handle result resources
           */
          runner.write(resultId, result[0],persist);
        }else {
          /**
           * If server response is zero length, we do not cache the request 
           */
          if (result[0] == null && result[1] == null) {
            // When both parts are null the task is cancelled, yet true is returned, so execute
            // continues on its success path.
            cancel();
            return true;
          }
          /**
           * The indexes and the data are written to the store
           */
          try {
            runner.write(resultId+".indexes", result[0],persist);
            runner.write(resultId, result[1],persist);
          } catch (Throwable tr) {
            setStatusDetail(FAILURE,tr.getMessage()+" "+tr.getClass().getName(),"");
            return false;
          }
        }
      }else {
        Document doc = new Document(resultId,result[1],result[0]);
        runner.remove(resultId);
        runner.put(resultId+".obj",doc);
      }
    } else {
      /**
       *  extract the error and errortype values of the response
       */
      Document doc = new Document("error", result[1], result[0]);
      String error = "";
      String errortype = "";
      synchronized(doc) {
        doc.rewind();
        int token = doc.nextToken();
        /**
         * scan doc for the error and errortype elements
         */
        while (token != Document.END_DOCUMENT) {
          if (doc.getName().equals("error")) { 
            doc.advance();
            error = doc.getValue();
            System.out.println("error: "+error); 
            doc.nextToken();
            token = doc.nextToken();
          }
          else if (doc.getName().equals("errortype")) { 
            doc.advance();
            errortype = doc.getValue();
            System.out.println("errortype: "+errortype); 
            doc.nextToken();
            token = doc.nextToken();
          }
          else {
            token = doc.nextToken();
          }
        }
      }
      /**
       * report the error and its type
       */
      setStatusDetail(FAILURE,error,errortype);
      return false;
    }
    return true;
  }
  /**
   * Parses a comma separated list of code=action entries and starts
   * the action whose code matches the error detail. An entry without
   * a code is used when no code matches.
   */
  private boolean showAction(String targetCodes) {
    try {
      if (targetCodes != null) {
          String fallback = null;
          String nodeId = null;
          /**
           * The state to show the target
           */
          boolean show = false;
          int code = 0;
          int comma = 0;
          // A detail that is not an integer throws here; the outer catch handles it, so no action
          // starts.
          int error = Integer.valueOf(getDetail()).intValue();
          //parse the a,b sequence attr
          String entry;
          if ((comma = targetCodes.indexOf(',')) == -1) {
            entry = targetCodes.substring(0);
          } else {
           entry = targetCodes.substring(0,comma);
          }
          int eq;
          if ((eq = entry.indexOf('=')) == -1) {
            fallback = entry.substring(0);
          }else {
             try {
                code = Integer.valueOf(entry.substring(0,eq)).intValue();
              }catch (NumberFormatException be) {
                // A first code that is not a number counts as 0.
                code = 0;
              }
             nodeId = entry.substring(eq+1);
          }
          /**
           * Parse the rest of the elements;
           */
          while(entry != null && code != error) {
               if (comma == -1) {
                 entry = null;
                 code = -1;
                 continue;
               }
               int pos = comma+1;
               //parse the next section and move on
               if ((comma = targetCodes.indexOf(',',pos)) == -1) {
                 entry = targetCodes.substring(pos);
               } else {
                 entry = targetCodes.substring(pos,comma);
               }
               if ((eq = entry.indexOf('=')) == -1) {
                 fallback= entry.substring(0);
                 continue;
               }
               try {
                  code = Integer.valueOf(entry.substring(0,eq)).intValue();
               }catch (NumberFormatException be) {
                 code ++;
               }
               nodeId = entry.substring(eq+1);
          }
          if (code != error && fallback != null) {
              nodeId = fallback;
              show=true;
            }
          if (code == error || show) {
            ScreenCanvas.setInputLocked(true);
            try {
              TaskScheduler.start(new ActionTask(nodeId, 0));
            }catch (Exception ne) {
              System.out.println("Show action issue");
            }
          }
      }
    } catch(Exception e) {
        System.out.println("Possible fatal error");
    }
    return false;
  }
}
