/*
 * Stand-in for the native game client (the engine in the native library, not rebuilt): a
 * Robolectric shadow of JaltevanActivity's native methods. It logs what the activity hands it
 * (tag "jaltevan") and keeps it in `received`, so a run can read it. nativeVerifyData really
 * checks an Ed25519 signature, against a key pair of the stand-in's own that sign() uses for
 * the data server stand-in. It extends ShadowNativeActivity, as JaltevanActivity extends
 * NativeActivity.
 */
package com.jaltevan.stubs;

import android.util.Log;

import com.jaltevan.client.JaltevanActivity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JaltevanActivity.class)
public class NativeClient extends ShadowNativeActivity {

    /** What the client received, in order: "text ab", "escape", "keyboard 900", "network 1 1". */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private static final KeyPair KEYS;

    static {
        try {
            KEYS = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void Receive(String what) {
        Log.i("jaltevan", "native client: " + what);
        received.add(what);
    }

    @Implementation
    protected static void nativeText(String text) {
        Receive("text " + text);
    }

    @Implementation
    protected static void nativeEscape() {
        Receive("escape");
    }

    @Implementation
    protected static void nativeKeyboardHeight(int height) {
        Receive("keyboard " + height);
    }

    @Implementation
    protected static void nativeNetworkChanged(int kind, int transport) {
        Receive("network " + kind + " " + transport);
    }

    @Implementation
    protected static boolean nativeVerifyData(byte[] signedData, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KEYS.getPublic());
            verifier.update(signedData);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            // A malformed signature is a wrong one.
            return false;
        }
    }

    /** Signs data with the stand-in's private key, as the data publisher does. */
    public static byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KEYS.getPrivate());
        signer.update(data);
        return signer.sign();
    }
}
