/* Stand-in for the native SIP library's C2CContact, which no registry serves: only the members this project calls. */
package com.actai.lib.c2call;

public class C2CContact {
}
