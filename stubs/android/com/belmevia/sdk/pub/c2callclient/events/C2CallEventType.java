/* Stand-in for the VoIP SDK's C2CallEventType, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

public enum C2CallEventType {
	None, Contacts, BoardEvent, Error, Info, InsertMessage, NotifyStatusChanged, Payment, Call, Friends, Presence,
	OpenInvites, UserProfile, ContactsUpdate, CallHistoryUpdate, HandleInvite, RemoveFriend, RemoveContact,
	CreditsUpdate, IncomingCall, Invite, FinishedInitialization, NewRelations, GroupCall, LoginSuccess, SipEvent,
	ConnectionLost, Generic, MessageIn
}
