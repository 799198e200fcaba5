/*
 * The phone's part that Robolectric lacks, shared by the tests and the start: what Android sets up
 * when the app's process starts (the Android Keystore, FirebaseInitProvider from the manifest) and
 * the chat server's stand-in that the app's two server hosts reach.
 */
package ru.fenvelio.host;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

public final class Host {
    private Host() {
    }

    public static void start() throws Exception {
        AndroidKeyStore.install();
        ChatServer.start();
        Page.scripts.clear();
        // Each run is a new process: Firebase starts again from the manifest's provider.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.fenvelio.mobile.firebaseinitprovider");
    }
}
