/*
 * Launches MainActivity once under Robolectric and prints its lifecycle state, the URL its WebView
 * last loaded and the WebView's user agent, asserting nothing.
 */
package com.zenvarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaStoreStubProvider;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // Downloads save through MediaStore, which Robolectric lacks: the stand-in answers instead.
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        // The launcher intent names the activity class explicitly, so the built activity receives
        // a resolved component.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zenvarix.app", MainActivity.class.getName());
        // setup drives create through resume, so the WebView is configured and has been told to
        // load before it is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Activity: " + activity.getLifecycle().getCurrentState());
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
