/*
 * Lists the delivery channels a Handle can name. NONE covers tokens that are missing or not
 * recognized.
 */
package com.belrarex.zula.model.server_interface.transport.helpers;

public enum InvitationMedia {
    NONE,
    SMS,
    EMAIL,
    ZULA,
    LINKED_IN,
}
