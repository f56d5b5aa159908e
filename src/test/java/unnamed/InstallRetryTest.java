package unnamed;

import org.junit.Test;

import static unnamed.AppHarness.*;

/**
 * A resource that fails to download during the install: the server's copy of the app lacks one
 * of its resource files.
 */
public class InstallRetryTest
{
    @Test
    public void aFailedResourceAsksRetryOkRetriesAndCancelEnds() throws Exception
    {
        serveCopy("res/star.png", null);
        startApp("memory");
        waitForDialog("Resource download failed. Retry?");
        int tries = requests("rid=star.png -> HTTP 404");
        soft("OK");
        waitFor("another try", () -> requests("rid=star.png -> HTTP 404") > tries);
        waitForDialog("Resource download failed. Retry?");
        soft("Cancel");
        waitFor("exit", () -> destroyed());
    }
}
