// Stand-in for Google Drive's Drive API entry (play-services-drive): only the app-folder scope
// that sign-in asks for. Scope itself is the served play-services-basement class.
package com.google.android.gms.drive;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);

    private Drive() {
    }
}
