package unnamed;

import appserver.DocumentCompiler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

/**
 * A resource that fails to download during the install: a server that sends the manifest and
 * answers 404 for every resource.
 */
public class InstallRetryTest
{
    @Test
    public void aFailedResourceAsksRetryOkRetriesAndCancelEnds() throws Exception
    {
        String manifest = new String(Files.readAllBytes(new File(appDir, "manifest.xml").toPath()), "ISO-8859-1");
        byte[] payload = DocumentCompiler.compilePayload(manifest.replace("@SERVER@", "http://localhost:" + PORT));
        AtomicInteger resources = new AtomicInteger();
        HttpServer broken = HttpServer.create(new InetSocketAddress(PORT), 0);
        broken.createContext("/app", ex -> {
            if (!"4".equals(ex.getRequestHeaders().getFirst("at")))
            {
                resources.incrementAndGet();
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, 11 + payload.length);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[] {0, 1, 2, 3, 1, 0, 0, 0, (byte) (payload.length >> 16), (byte) (payload.length >> 8), (byte) payload.length});
            out.write(payload);
            out.close();
        });
        broken.start();
        try
        {
            startApp("memory");
            waitForDialog("Resource download failed. Retry?");
            int tries = resources.get();
            soft("OK");
            waitFor("another try", () -> resources.get() > tries);
            waitForDialog("Resource download failed. Retry?");
            soft("Cancel");
            waitFor("exit", () -> destroyed());
        }
        finally
        {
            broken.stop(0);
        }
    }
}
