/*
 * Integer codes for the login service used, with serviceName turning a code into its service name.
 */
package com.belrarex.zula.constants;

public class Login {
	public static final int N_A = -1;
	public static final int LOGGED_IN_USING_FACEBOOK = 0;
	public static final int LOGGED_IN_USING_GOOGLE = 1;
	public static final int LOGGED_IN_USING_ZULA = 2;

    public static String serviceName(int id) {
        if (id == LOGGED_IN_USING_FACEBOOK) {
            return "facebook";
        }
        if (id == LOGGED_IN_USING_GOOGLE) {
            return "google";
        }
        if (id == LOGGED_IN_USING_ZULA) {
            return "purple";
        }
        // N_A (-1) and any other unknown code give an empty string.
        return "";
    }
}
