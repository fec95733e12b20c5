package com.quavedor.securedoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here, and prints what it did:
 * mvn -q test -Dtest=Start -Dstart.image=PICTURE -Dstart.audio=WAV
 * The picture is shown to the camera and the WAV played into the microphone (either may be left out).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Either property may be left out. An empty value skips that input.
        String image = System.getProperty("start.image", "");
        String audio = System.getProperty("start.audio", "");
        AppHost host = new AppHost();
        try {
            host.launch();
            System.out.println("Started: " + MainActivity.class.getName());
            if (!audio.isEmpty())
                host.playAudio(new File(audio));
            if (!image.isEmpty())
                host.showPicture(new File(image), host::hasOpened);
            // A WAV gets ten seconds to be detected and resolved. Without one, a single second is
            // enough, since showPicture already waits for an open.
            host.runFor(audio.isEmpty() ? 1000 : 10000);
            for (String url : host.opened())
                System.out.println("Opened: " + url);
            host.finish();

            // A fresh launch prints only what the first launch stored.
            host.launch();
            System.out.println("History at the next start: " + AppHost.history());
            host.finish();
        } finally {
            host.stop();
        }
    }
}
