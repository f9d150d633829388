/* Stand-in for Google Play services' Drive API entry point, which no registry serves: only the members this project calls. */
package com.google.android.gms.drive;

public class Drive {

	public static final String API = "drive";

	public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";

	public static final DriveApi DriveApi = new DriveApi();
}
