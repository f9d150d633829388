/* Stand-in for the VoIP SDK's SCListModus, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.core.common;

import java.io.Serializable;

public class SCListModus implements Serializable {
}
