package com.jaltevan.tests;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Refuses System.exit and records its status, so a test can see an exit asked for and go on.
 * It lives outside com.jaltevan.client, which Robolectric instruments: an instrumented security
 * manager checks permissions while it checks one.
 */
public final class ExitGuard extends SecurityManager {

    public final List<Integer> exits = Collections.synchronizedList(new ArrayList<Integer>());

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkExit(int status) {
        exits.add(status);
        throw new SecurityException("exit refused by the test");
    }
}
