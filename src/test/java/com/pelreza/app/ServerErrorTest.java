package com.pelreza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A server address whose path has no version endpoint: the 404 answer gives no dialog. */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

    @Test
    public void nonOkAnswerGivesNoDialog() throws Exception {
        String apk = Files.createTempFile("update", ".apk").toString();
        try (StubServer server = new StubServer(apk, "3", "2.0")) {
            System.setProperty("app.update.server", server.url + "/missing");
            Host.launch();
            assertEquals("/missing/api/app/version", server.lastRequest().split("[ ?]")[1]);
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}
