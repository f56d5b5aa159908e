package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.IOException;

/**
 * The MediaDownloader class is an Action class that downloads media and
 * stores it as a resource.
 */
public final class MediaDownloader extends Action {
    private String url = null;
    private String resultId = null;
    private String frames = null;
    private boolean storeFrames = true;

    private HttpFetcher request = null;
    /**
     * The runner is taken from the singleton when this action is constructed.
     */
    private ActionRunner store = MIDPMoblet.getInstance().getActionRunner();

    /**
     * Creates a new instance of <code>MediaDownloader</code>.
     *
     * @param nodeIndex  the action elements index in the document.
     * @param parser     the document containing the action element.
     */
    public MediaDownloader(int nodeIndex, Document parser) {
        String address = null;
        url = parser.getNodeAttribute(nodeIndex, "url");
        if (url.indexOf("http://") == 0)
            address = url.substring(7);
        else
            address = url;

        url = address;
        resultId = parser.getNodeAttribute(nodeIndex, "resultid");
        frames = parser.getNodeAttribute(nodeIndex, "frames");
    }

    /**
     * Creates a new instance of <code>MediaDownloader</code>.
     *
     *	@param url the URL to download media from.
     */
    public MediaDownloader(String url) {
        String address = null;
        if (url.indexOf("http://") == 0)
            address = url.substring(7);
        else
            address = url;

        this.url = address;
        resultId = "mediaDownload";
        // Only the document constructor stores a frame entry.
        storeFrames = false;
    }

    /**
     * Executes this <code>MediaDownloader</code> action.
     */
    public final void execute() throws Exception {
        try {
            setStatus(Action.PROCESSING, "Downloading Media");
            System.out.println("Downloading Media From: " + url);
            byte[] data = fetchBytes(url);

            String name = "resource." + resultId;
            String multiName = name + ".multi";
            String nodeName = name + ".obj";
            // Old entries under all three names are cleared before storing. A failed download
            // therefore leaves none of them.
            store.remove(name);
            store.remove(multiName);
            store.remove(nodeName);

            if (data == null || data.length <= 0) {
                setStatus(Action.FAILURE, "Unable to download.");
            } else {
                store.write(name, data, false);
                if (storeFrames) {
                    // FrameImage parses frames with Integer.parseInt. A non-numeric value is
                    // caught below and reported as a generic failure.
                    store.put(multiName, new FrameImage(resultId, frames));
                }
                setStatus(Action.PROCESSED, null);
            }
        } catch (IOException e) {
            setStatus(Action.FAILURE, e.getMessage());
        } catch (Exception e) {
            setStatus(Action.FAILURE, "Failed to download media.");
        }
    }

    /**
     * Fetches the data bytes from the given <code>URL</code>.
     *
     * @param downloadUrl  the <code>URL</code> to fetch the data from.
     * @return the fetched data as a <code>byte</code> array.
     */
    private byte[] fetchBytes(String downloadUrl) throws IOException {
        byte[] bytes = null;
        int h = MIDPMoblet.getInstance().getScreen().getHeight();
        int w = MIDPMoblet.getInstance().getScreen().getWidth();

        request = new HttpFetcher();
        request.addHeader("at", "9");
        request.addHeader("rt", "2");
        request.addHeader("uid",
                MIDPMoblet.getInstance().getUserId());
        request.addHeader("method", "GET");

        // Screen width and height go to the service so it can size the media. downloadUrl is
        // appended as is.
        request.setBaseUrl(
                MIDPMoblet.getInstance().mediaServiceUrl + "?w=" +
                        String.valueOf(w) + "&h=" + String.valueOf(h) +
                        "&url=" + downloadUrl);
        request.contentType = "image/png";
        byte[][] data = request.fetch(false);
        // protocolVersion carries the result: -100 means too large, 0 means success, and anything
        // else is an error. Only the first block is returned.
        int result = request.protocolVersion;
        if (result == -100) {
            throw new IOException("Media too large");
        } else if (result == 0) {
            System.out.println("length " + data[0].length);
            bytes = data[0];
        } else {
            throw new IOException("Error downloading. " + result);
        }
        return bytes;
    }
}
