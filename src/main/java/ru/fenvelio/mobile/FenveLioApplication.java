/*
 * Records a "process.create" diagnostic at startup, then keeps a PermissionDiagnostics that is
 * given MainActivity::permissionsChanged as its callback.
 */
package ru.fenvelio.mobile;

import android.app.Application;

public final class FenveLioApplication extends Application {
    private PermissionDiagnostics permissionDiagnostics;

    @Override
    public void onCreate() {
        super.onCreate();
        PermissionDiagnostics.record(this, "process.create");
        permissionDiagnostics = new PermissionDiagnostics(this, MainActivity::permissionsChanged);
    }
}
