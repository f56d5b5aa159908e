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
        waitForRetryQuestion();
        int tries = requests("rid=star.png -> HTTP 404");
        soft("OK");
        waitFor("another try", () -> requests("rid=star.png -> HTTP 404") > tries);
        waitForRetryQuestion();
        soft("Cancel");
        waitFor("exit", () -> destroyed());
    }

    /**
     * Where the busy dialog reads the failed download before the install takes it, it shows the
     * failure as an error in the question's place; OK on it retries, as the question's OK does.
     */
    private static void waitForRetryQuestion() throws Exception
    {
        waitFor("the retry question", () -> {
            if (dialog() != null && "Download failed".equals(get(dialog(), "text")))
            {
                soft("OK");
            }
            return dialog() != null && "Resource download failed. Retry?".equals(get(dialog(), "text"));
        });
    }
}
