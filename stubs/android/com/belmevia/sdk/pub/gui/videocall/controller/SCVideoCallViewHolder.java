/* Stand-in for the VoIP SDK's SCVideoCallViewHolder, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.videocall.controller;

import com.belmevia.sdk.pub.gui.core.controller.SCBaseViewHolder;

/**
 * Declares view-description index constants, each taken from the inherited nextVdIndex() during
 * class initialization, in the order the fields are declared.
 */
public class SCVideoCallViewHolder extends SCBaseViewHolder {
	public static final int VD_SURFACE_PREVIEW = nextVdIndex();
	public static final int VD_SURFAcE_VIDEO = nextVdIndex();
	public static final int VD_CONTAINER_INFO = nextVdIndex();
	public static final int VD_CONTAINER_CONTROLS = nextVdIndex();
	public static final int VD_CONTAINER_SLOTS = nextVdIndex();
	public static final int VD_TEXT_CONNECTION = nextVdIndex();
	public static final int VD_TEXT_FPS = nextVdIndex();
	public static final int VD_TEXT_LOST_PACKETS = nextVdIndex();
	public static final int VD_TEXT_DATA_RATE = nextVdIndex();
	public static final int VD_TEXT_RESOLUTION = nextVdIndex();
	public static final int VD_TEXT_ENCODING_TIME = nextVdIndex();
	public static final int VD_BUTTON_FILL_SCREEN = nextVdIndex();
	public static final int VD_BUTTON_ROTATE_PREVIEW = nextVdIndex();
	public static final int VD_BUTTON_SPEAKER = nextVdIndex();
	public static final int VD_BUTTON_MIC = nextVdIndex();
	public static final int VD_BUTTON_TOGGLE_CAM = nextVdIndex();
	public static final int VD_IMAGE_QUALITY = nextVdIndex();
	public static final int VD_BUTTON_HANGUP = nextVdIndex();
	public static final int VD_PREVIEW_OVERLAY = nextVdIndex();
}
