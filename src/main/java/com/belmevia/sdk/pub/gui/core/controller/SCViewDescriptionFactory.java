/*
 * Builds the video call view description once and returns that shared instance. The nested
 * VideoCall class initializes its VD field on first access, which happens in videoCall(). The
 * ResourceIds lookups therefore run at that point, not when the factory is created. Each entry is
 * a triple of a SCVideoCallViewHolder index, View.VISIBLE and a resource id looked up by name. In
 * SCViewDescription these become the key, the pair's first value and the pair's second value.
 */
package com.belmevia.sdk.pub.gui.core.controller;

import android.view.View;

import com.belmevia.sdk.lib.util.res.ResourceIds;
import com.belmevia.sdk.pub.gui.videocall.controller.SCVideoCallViewHolder;

public class SCViewDescriptionFactory implements IViewDescriptionFactory {

	/**
	 * A holder class, so VD and its resource lookups are built only when videoCall() first touches
	 * it.
	 */
	private static class VideoCall {
		
        /**
         * VD is public, static and mutable; an add() on it changes the description for every
         * caller of videoCall(). A resource name that fails to resolve makes this initializer
         * fail, and then the VideoCall class cannot be used.
         */
        public static SCViewDescription VD = new SCViewDescription( //
        		new int[] { SCVideoCallViewHolder.VD_SURFACE_PREVIEW, View.VISIBLE, getId("sc_videocall_surface_preview") }, // 
                new int[] { SCVideoCallViewHolder.VD_SURFAcE_VIDEO, View.VISIBLE, getId("sc_videocall_surface_video") }, //
                new int[] { SCVideoCallViewHolder.VD_CONTAINER_INFO, View.VISIBLE, getId("sc_videocall_container_info") }, //
                new int[] { SCVideoCallViewHolder.VD_CONTAINER_CONTROLS, View.VISIBLE, getId("sc_videocall_container_controls") }, //
                new int[] { SCVideoCallViewHolder.VD_CONTAINER_SLOTS, View.VISIBLE, getId("sc_videocall_container_slots") }, //

                new int[] { SCVideoCallViewHolder.VD_TEXT_CONNECTION, View.VISIBLE, getId("sc_videocall_label_connection") }, //
                new int[] { SCVideoCallViewHolder.VD_TEXT_FPS, View.VISIBLE, getId("sc_videocall_label_fps") }, //
                new int[] { SCVideoCallViewHolder.VD_TEXT_LOST_PACKETS, View.VISIBLE, getId("sc_videocall_label_lost_packets") }, //
                new int[] { SCVideoCallViewHolder.VD_TEXT_DATA_RATE, View.VISIBLE, getId("sc_videocall_label_datarate") }, //
                new int[] { SCVideoCallViewHolder.VD_TEXT_RESOLUTION, View.VISIBLE, getId("sc_videocall_label_resolution") }, //
                new int[] { SCVideoCallViewHolder.VD_TEXT_ENCODING_TIME, View.VISIBLE, getId("sc_videocall_label_encoding_costs") }, //

                new int[] { SCVideoCallViewHolder.VD_BUTTON_FILL_SCREEN, View.VISIBLE, getId("sc_videocall_btn_fullscreen") }, //
                new int[] { SCVideoCallViewHolder.VD_BUTTON_ROTATE_PREVIEW, View.VISIBLE, getId("sc_videocall_btn_ratio") }, //
                new int[] { SCVideoCallViewHolder.VD_BUTTON_SPEAKER, View.VISIBLE, getId("sc_videocall_btn_speaker") }, //
                new int[] { SCVideoCallViewHolder.VD_BUTTON_MIC, View.VISIBLE, getId("sc_videocall_btn_mic") }, //
                new int[] { SCVideoCallViewHolder.VD_BUTTON_TOGGLE_CAM, View.VISIBLE, getId("sc_videocall_toggle_cam") }, //
                new int[] { SCVideoCallViewHolder.VD_IMAGE_QUALITY, View.VISIBLE, getId("sc_videocall_icon_quality") }, //
                new int[] { SCVideoCallViewHolder.VD_BUTTON_HANGUP, View.VISIBLE, getId("sc_videocall_btn_hangup") },//
                new int[] { SCVideoCallViewHolder.VD_PREVIEW_OVERLAY, View.VISIBLE, getId("sc_videocall_preview_overlay") }

        );
	}
	
    /**
     * Resolves a resource name to its int id through ResourceIds; it is protected static, so
     * subclasses can call it.
     */
    protected static int getId(String name) {
        return ResourceIds.get(name);
    }

	@Override
	public SCViewDescription videoCall() {
		// Returns the same instance on each call, so changes made by one caller are seen by all.
		return VideoCall.VD;
	}
		
}
