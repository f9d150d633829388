/* Stand-in for the VoIP SDK's SCCallStatus, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

public enum SCCallStatus {
	None,
	Ringing,
	Connected,
	Decline,
	Hungup,
	Busy,
	PaymentRequered,
	TemporaryUnavailable,
	Error
}
