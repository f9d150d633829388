/*
 * Pairs a display name with a handle string in public, mutable fields; neither value is checked or
 * parsed.
 */
package com.belrarex.zula.model.server_interface.transport.helpers;

public class Invitee {
    public String name;
    public String handle;

    public Invitee(String name, String handle) {
        this.name = name;
        this.handle = handle;
    }
}
