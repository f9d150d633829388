/* Stand-in for the VoIP SDK's DisplayNameType, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common;

/**
 * Only passed along as a parameter type; no constant is named by the project.
 */
public enum DisplayNameType {
}
