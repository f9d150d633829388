/* Stand-in for the VoIP SDK's SCChoiceDialog, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

public class SCChoiceDialog {
}
