/*
 * Stand-in for Android's loading of the native game library (host work, not rebuilt).
 * NativeActivity.onCreate finds the library through a BaseDexClassLoader, which Robolectric's
 * class loader is not. This shadow does only the Java side of it, a content view that takes
 * focus, then runs Activity.onCreate. It loads no library; NativeClient stands for the game.
 */
package com.jaltevan.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        View content = new View(realActivity);
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        realActivity.setContentView(content);
        content.requestFocus();
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
