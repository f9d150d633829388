/* Stand-in for the VoIP SDK's AwsBucket, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.amazon;

public enum AwsBucket {
	Image,
	UserImage,
	Video,
	Audio,
	Vcard,
	File
}
