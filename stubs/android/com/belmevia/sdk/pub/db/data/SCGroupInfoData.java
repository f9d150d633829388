/* Stand-in for the VoIP SDK's SCGroupInfoData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

/**
 * The group part of a friend record that is a group; the project only stores and refreshes it.
 */
public class SCGroupInfoData {

	private Long id;
}
