/*
 * Runs the screen for inviting people to a group, using the group record string that the caller
 * passes as an intent extra. The screen opens in coworkers mode, which lists the group's members.
 * Tapping one of three service tiles (device contacts, zula, LinkedIn) switches to a search mode
 * with a fresh adapter, a live search bar and an initial query; the back button returns to
 * coworkers mode. One InvitationDataModel holds the items for whichever adapter is current.
 * Asynchronous listeners refresh that adapter and stop the hourglass. The `service` field is the
 * shared mode state that the header buttons, the search watcher and the invite flow all read.
 */
package com.belrarex.zula.activities.invite_screen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrarex.zula.ContactMethod;
import com.belrarex.zula.LinkedInLogin;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.PurpleContact;
import com.belrarex.zula.R;
import com.belrarex.zula.ShShGeneralUtils;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.server_interface.transport.helpers.InvitationMedia;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.dex_assets.DexAssetLoader;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.ImageViewUtils;
import com.belrarex.zula.utils.ui_utils.MenuDialogue;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.utils.ui_utils.animations.AppearAndDisappearAnimations;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class InvitationActivity extends Activity {

	/**
	 * Intent extra key under which startInviteActivity stores the record string; onCreate reads it
	 * back and hands it to the data model.
	 */
	public static final String ZULA_REC_EXTRA = "zulaRec";
	public static final String INVITE_LOG_TAG = "InviteLogTag";
	/**
	 * Request codes that onActivityResult uses to tell results apart; the login and logout codes
	 * both lead to updateForLinkedInLogin.
	 */
	private static final int APP_REQUEST_LINKEDIN_LOGIN = 10;
	private static final int APP_REQUEST_LINKEDIN_LOGOUT = 11;
	private static final int APP_REQUEST_ADD_CONTACT = 20;

	private InvitationsService service = InvitationsService.COWORKERS; // all
																		// calls
																		// to
																		// this
																		// activity
																		// will
																		// result
																		// in
																		// showing
																		// the
																		// coworkers
																		// group
																		// members
	private InvitationNamesAdapter adapter = null;
	/**
	 * One model for the whole activity; each adapter created here is built over this same
	 * instance, so clearing it empties whichever list is shown.
	 */
	private final InvitationDataModel dataModel = new InvitationDataModel(this);
	/**
	 * Given to the model in onCreate so the model can ask for a redraw of whatever adapter is
	 * current at that moment.
	 */
	private OnUiRefreshListener onUiListRefreshListener = new OnUiRefreshListener();
	/**
	 * Keyed by the view id of each service tile; filled in setupInviteServiceButtons before
	 * initServiceButton looks entries up by the same id.
	 */
	private final SparseArray<InviteServiceDescriptor> inviteServicesData = new SparseArray<InviteServiceDescriptor>();
	private AppearAndDisappearAnimations appearAnimation;
	private AppearAndDisappearAnimations disappearAnimation;
	/**
	 * The only live search watcher; setupSearchBar disables and detaches the old one before
	 * replacing it.
	 */
	private OnSearchWatcher watcher;

	/**
	 * Uses startActivityForResult, so the caller's requestId comes back to the caller when this
	 * screen finishes.
	 */
	public static void startInviteActivity(Activity context, String streamRecords,int requestId) {
		Intent intent = new Intent(context, InvitationActivity.class);
		intent.putExtra(ZULA_REC_EXTRA, streamRecords);
		context.startActivityForResult(intent,requestId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new DexAssetLoader(this).openAndMergeTheSecondaryDex("google_drive_services.dex");

		setContentView(R.layout.invite_screen);

		// The record must be set before setupCoworkersList, which asks the model for the coworker
		// items.
		dataModel.setGroupJsonRecord(getIntent()
				.getStringExtra(ZULA_REC_EXTRA));
		dataModel.setOnUiListRefreshListener(onUiListRefreshListener);

		service = InvitationsService.COWORKERS;

		// setupCoworkersList runs last; it needs the header that setupTopBar has wired, and it
		// hides the search bar until a service tile is chosen.
		setupTopBar();
		setupInviteServiceButtons();
		setupCoworkersList();
	}

	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard whenever the screen is paused.
		takeKeyboardDown();
	};

	// catching events
	
	// called whenever the window gains or loses focus, e.g. when the user
	// clicks outside the edit field; hides the keyboard in every such case
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		takeKeyboardDown();
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result first turns the hourglass off, since linkedInLogin turned it on before
		// launching the login screen.
		turnHourglassOn(false, "");

		// A cancel from any request, including the add-contact screen, drops back to coworkers
		// mode.
		if (resultCode == RESULT_CANCELED) {
			returnToCoworkers();
		} else if (resultCode == LinkedInLogin.ERROR_RESULT) {
			SimpleDialogue.show(this, "Error", "Failed to use linkedIn");
			linkedInLogout();
			returnToCoworkers();
		} else if (requestCode == APP_REQUEST_LINKEDIN_LOGIN
				|| requestCode == APP_REQUEST_LINKEDIN_LOGOUT) {
			// With no result intent, action and result become empty strings and
			// calledFromLoginManager is false, so nothing further happens.
			String action = data != null ? data.getStringExtra("action") : "";
			String result = data != null ? data.getStringExtra("result") : "";
			boolean calledFromLoginManager = (data != null && data
					.getBooleanExtra("calledFromLoginManager", false));
			if (calledFromLoginManager) {
				updateForLinkedInLogin(action, result);
			}
		} else if (requestCode == APP_REQUEST_ADD_CONTACT) {
			// After a contact is added, its display name from the first row is put into the search
			// box and the search is re-run, so the new contact can appear in the list.
			Uri contactData = data.getData();
			if (contactData != null) {
				Cursor c = getContentResolver().query(contactData, null, null,
						null, null);
				if (c != null && c.moveToFirst()) {
					String name = c
							.getString(c
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					EditText editText = (EditText) findViewById(R.id.searchBar)
							.findViewById(R.id.searchTextBox);
					editText.setText(name);
					if (watcher != null) {
						watcher.postTrigger();
					}
				}
				// The cursor is closed whether or not it had a first row.
				if (c != null) {
					c.close();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * One instance per service tile, each carrying that tile's descriptor, so a click switches to
	 * that tile's service.
	 */
	private class OnServiceClickedListener implements View.OnClickListener {

		private final InviteServiceDescriptor serviceDescriptor;

		public OnServiceClickedListener(
				InviteServiceDescriptor serviceDescriptor) {
			this.serviceDescriptor = serviceDescriptor;
		}

		@Override
		public void onClick(View v) {
			goToMode(serviceDescriptor);
		}
	}

	/**
	 * Descriptors are stored first because initServiceButton fetches them by the same view id;
	 * without them the click listener would carry null.
	 */
	private void setupInviteServiceButtons() {

		inviteServicesData.put(R.id.contactsServicePicker,
				new InviteServiceDescriptor(getString(R.string.my_contacts),
						InvitationsService.DEVICE_CONTACTS));

		inviteServicesData.put(R.id.zulaServicePicker,
				new InviteServiceDescriptor(getString(R.string.zula),
						InvitationsService.ZULA));

		inviteServicesData.put(R.id.linkedInServicePicker,
				new InviteServiceDescriptor(getString(R.string.linkedIn),
						InvitationsService.LINKED_IN));

		initServiceButton(	R.id.contactsServicePicker, R.string.my_contacts,
							R.string.invite_via_contacts_desciption,
							R.drawable.invite_contacts_reading);
		initServiceButton(	R.id.zulaServicePicker, R.string.zula,
							R.string.invite_via_zula_description,
							R.drawable.invite_zula_on);
		initServiceButton(	R.id.linkedInServicePicker, R.string.linkedIn,
							R.string.invite_via_linkedin_description,
							R.drawable.invite_ic_linkedin);

	}

	/**
	 * Fills the tile's name, description and logo child views, then attaches a click listener
	 * bound to the descriptor stored under elementId.
	 */
	private void initServiceButton(int elementId, int titleString,
			int descriptionString, int logo) {
		ViewGroup element = (ViewGroup) findViewById(elementId);
		((TextView) element.findViewById(R.id.invitationServiceName))
				.setText(titleString);
		((TextView) element.findViewById(R.id.invitationServiceDescription))
				.setText(descriptionString);
		((ImageView) element.findViewById(R.id.invitationServiceLogo))
				.setImageResource(logo);

		element.setOnClickListener(new OnServiceClickedListener(
				inviteServicesData.get(elementId)));
	}

	/**
	 * The left button finishes the screen in coworkers mode and otherwise returns to coworkers.
	 * The right button is shown only in device-contacts mode, where it opens the system
	 * insert-contact screen.
	 */
	private void setupTopBar() {

		View header = findViewById(R.id.header);

		// leftButton
		ImageButton leftButton = (ImageButton) header
				.findViewById(R.id.screen_title_left_button);
		leftButton.setImageResource(R.drawable.icon_nav_back);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (service == InvitationsService.COWORKERS) {
					InvitationActivity.this.finish();
				} else {
					returnToCoworkers();
				}
			}
		});

		// rightButton
		ImageView rightButton = (ImageView) header
				.findViewById(R.id.screen_title_right_button);
		// The visibility depends on the current service; it is COWORKERS at this point, so the
		// button starts hidden.
		setRightButtonVisibility();
		rightButton.setImageResource(R.drawable.icon_add_zula);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This is checked again here, so a click outside device-contacts mode does
				// nothing.
				if (service == InvitationsService.DEVICE_CONTACTS) {
					startActivityForResult(new Intent(
							Intent.ACTION_INSERT,
							ContactsContract.Contacts.CONTENT_URI),
							APP_REQUEST_ADD_CONTACT);
				}
			}
		});

		// title text
		((TextView) findViewById(R.id.screen_title_text))
				.setText(R.string.invite_to_this_space);
	}

	/**
	 * Rebuilds coworkers mode with a new coworkers adapter and reloads its items. The animations
	 * bring the service tiles back and fade the search bar out. The keyboard is then hidden.
	 */
	private void returnToCoworkers() {
		adapter = new CoworkersNamesAdapter(this, dataModel);
		setupListViewWithAdapter(adapter);
		dataModel.setupCoworkersItems(new OnCoworkersDoneListener(
				adapter));

		((ImageButton) findViewById(R.id.screen_title_left_button))
				.setImageResource(R.drawable.icon_nav_back);

		appearAnimation = new AppearAndDisappearAnimations(findViewById(R.id.invitationServicesBulk), AppearAndDisappearAnimations.Mode.FLY_IN_FROM_LEFT).start();
		disappearAnimation = new AppearAndDisappearAnimations(findViewById(R.id.searchBar), AppearAndDisappearAnimations.Mode.FADE_RIGHT).start();

		appearAnimation.start();
		disappearAnimation.start();
		
		// The service is reset before setRightButtonVisibility, which reads it to hide the
		// add-contact button.
		service = InvitationsService.COWORKERS;
		setRightButtonVisibility();
		takeKeyboardDown();
	}

	/**
	 * Switches to the chosen service's search mode: empty list, initial query with an empty term,
	 * swapped animations, a new search watcher, and a LinkedIn login when needed.
	 */
	private void goToMode(InviteServiceDescriptor serviceDescriptor) {

		findViewById(R.id.searchBar).findViewById(R.id.searchTextBox)
				.setEnabled(true);

		// The model is cleared before the new adapter is attached, so the list starts empty until
		// the query answers.
		dataModel.clear();
		adapter = new InviteUserListAdapter(this, dataModel);
		setupListViewWithAdapter(adapter);

		// queries, and when ready, populates the adapter
		turnHourglassOn(true, getString(R.string.searching));
		dataModel
				.queryFriendsFromService(
						serviceDescriptor.getService(),
						"",
						new OnSearchDataReadyListener(
								adapter));

		((ImageButton) findViewById(R.id.screen_title_left_button))
				.setImageResource(R.drawable.icon_x);

		appearAnimation = new AppearAndDisappearAnimations(findViewById(R.id.searchBar), AppearAndDisappearAnimations.Mode.FLY_IN_FROM_RIGHT);
		disappearAnimation = new AppearAndDisappearAnimations(findViewById(R.id.invitationServicesBulk), AppearAndDisappearAnimations.Mode.FADE_LEFT);

		appearAnimation.start();
		disappearAnimation.start();

		// The service must be set before setupSearchBar; the new watcher records it and its
		// trigger compares it with getService.
		this.service = serviceDescriptor.getService();
		setupSearchBar(this.service);
		
		// LinkedIn also needs a session. A non-forced login asks the login screen to sign in only
		// if necessary, and a successful result re-queries in updateForLinkedInLogin.
		if (this.service == InvitationsService.LINKED_IN) {
			linkedInLogin(false);
		}

		setRightButtonVisibility();
		
	}
	
	/**
	 * Read by OnSearchWatcher.trigger to detect a watcher whose service is no longer active.
	 */
	private InvitationsService getService() {
		return service;
	}

	/**
	 * The initial state: coworker items load into a new adapter, and the search bar is removed
	 * from the layout until a service is chosen.
	 */
	private void setupCoworkersList() {
		adapter = new CoworkersNamesAdapter(this, dataModel);
		setupListViewWithAdapter(adapter);
		dataModel.setupCoworkersItems(new OnCoworkersDoneListener(
				adapter));

		setRightButtonVisibility();
		findViewById(R.id.searchBar).setVisibility(View.GONE);
	}
	
	/**
	 * For example, DEVICE_CONTACTS makes the add-contact button VISIBLE; COWORKERS, ZULA or
	 * LINKED_IN make it GONE.
	 */
	private void setRightButtonVisibility() {
		findViewById(R.id.header)
				.findViewById(R.id.screen_title_right_button)
				.setVisibility((service == InvitationsService.DEVICE_CONTACTS) ? View.VISIBLE : View.GONE);		
	}

	/**
	 * Forces the keyboard down for every descendant of the root inviteMaster view, whichever child
	 * holds focus.
	 */
	private void takeKeyboardDown() {
		new KeyboardUtils(this).setForced(true).hideKeyboardFromAllDescends(
				findViewById(R.id.inviteMaster));
	}

	/**
	 * The old watcher is cleared (disabled, with its pending query dropped) so it cannot fire for
	 * the previous service. The new watcher's constructor empties the text before the listener is
	 * added, so that reset does not start a search.
	 */
	private void setupSearchBar(InvitationsService service) {
		EditText editText = (EditText) findViewById(R.id.searchBar)
				.findViewById(R.id.searchTextBox);
		if (watcher != null) {
			watcher.clear();
			editText.removeTextChangedListener(watcher);
		}
		watcher = new OnSearchWatcher(editText, service,
				new OnSearchDataReadyListener(adapter));
		editText.addTextChangedListener(watcher);
		editText.setHint(getString(R.string.search_hint));
		editText.setEnabled(true);
	}

	/**
	 * A new item-click listener is attached with each adapter, so row taps always go through the
	 * current model.
	 */
	private void setupListViewWithAdapter(BaseAdapter adapter) {
		ListView listView = (ListView) findViewById(R.id.inviteNamesList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnNameSelectedListener());
	}

	/**
	 * While it is on, the list is disabled so rows cannot be tapped mid-request. The title shows
	 * text, or the default invite title when StrUtils.allValid rejects text.
	 */
	private void turnHourglassOn(boolean onOrOff, String text) {
		ImageView hourglass = (ImageView) findViewById(R.id.header)
				.findViewById(R.id.screen_title_hourglass);
		hourglass.setVisibility(onOrOff ? View.VISIBLE : View.GONE);
		findViewById(R.id.inviteNamesList).setEnabled(!onOrOff);
		if (onOrOff) {
			ImageViewUtils.startHourglassAnimation(hourglass);
		} else {
			ImageViewUtils.stopHourglassAnimation(hourglass);
		}
		TextView textView = (TextView) findViewById(R.id.header).findViewById(
				R.id.screen_title_text);
		textView.setText(
			!StrUtils.allValid(text) ?
				getString(R.string.invite_to_this_space) :
				text);
	}
	
	/**
	 * With forceLogin true, this logs out first and asks for "login"; otherwise it asks for
	 * "loginOnlyIfNecessary". Without internet it shows an error whose dismissal runs
	 * returnToCoworkers, and it stops the hourglass.
	 */
	private void linkedInLogin(boolean forceLogin) {
		
		if (forceLogin) {
			linkedInLogout();
		}
		
		if (!ShShGeneralUtils.IsInternetConnected(this)) {
			SimpleDialogue.show(this,
				getString(R.string.app_name),
				getString(R.string.error_no_internet),
				true,
				new Runnable() {
					@Override
					public void run() {
						returnToCoworkers();
					}
				}
			);
			turnHourglassOn(false, "");
		} else {
			turnHourglassOn(true, getString(R.string.logging_in));
			Intent intent = new Intent(this, LinkedInLogin.class);
			intent.putExtra("request", forceLogin ? "login"
					: "loginOnlyIfNecessary");
			startActivityForResult(intent, APP_REQUEST_LINKEDIN_LOGIN);
		}
	}
	
	/**
	 * Ends the LinkedIn session and also blanks the three stored LinkedIn preferences.
	 */
	private void linkedInLogout() {
		LinkedInLogin.explicitLogout(this);
		cleanupLinkedInKeys();
	}

	/**
	 * Both strings are compared case-insensitively. A successful logout clears the stored keys; a
	 * successful login queries LinkedIn with an empty term into the current adapter.
	 */
	public void updateForLinkedInLogin(String action, String result) {
		turnHourglassOn(false, "");
		if (action
				.equalsIgnoreCase("LILogout")
				&& result.equalsIgnoreCase("ok")) {
			cleanupLinkedInKeys();			
		}
		if (action
				.equalsIgnoreCase("LILogin")
				&& result.equalsIgnoreCase("ok")) {
			Log.d(Definitions.LOG_TAG, "dbg: ### LINKEDIN LOGIN OK ###");
			dataModel
					.queryFriendsFromService(InvitationsService.LINKED_IN, "",
							new OnSearchDataReadyListener(adapter));
		}
	}
	
	/**
	 * Overwrites the LinkedIn token, id and name preferences with empty strings.
	 */
	public void cleanupLinkedInKeys() {
		Log.d(Definitions.LOG_TAG, "dbg: ### LINKEDIN LOGOUT OK ###");
		Preferences.setStringPref(this, "linkedInToken", "");
		Preferences.setStringPref(this, "linkedInId", "");
		Preferences.setStringPref(this, "linkedInName", "");
	}

	/**
	 * Pairs a tile's title with its service; only the service is read, through getService.
	 */
	private class InviteServiceDescriptor {
		String titleName;
		private final InvitationsService service;

		private InviteServiceDescriptor(String titleName,
				InvitationsService service) {
			this.titleName = titleName;
			this.service = service;
		}

		public InvitationsService getService() {
			return this.service;
		}
	}

	/**
	 * Picks what a row tap does: members are left alone, already-invited people get a
	 * resend/revoke menu, and everyone else goes through inviteContact.
	 */
	private class OnNameSelectedListener implements AdapterView.OnItemClickListener {

		private InvitationDataModel.OnInvitationSentListener onInvitationSentListener = new OnInvitationSentListener();

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row position indexes straight into the model, which backs whichever adapter is
			// attached.
			final InvitedUserDescriptor item = dataModel.getItem(position);

			boolean invited = dataModel.isInvited(item);
			boolean member = dataModel.isMember(item);

			if (member) {
				Log.d(INVITE_LOG_TAG, "Leave them alone, they are already members!");
			} else {
				if (invited) {
					handleInvitedContact(item, view);
				} else {
					inviteContact(item, view);
				}
			}
		}

		/**
		 * Shows a menu with resend, revoke and cancel. Resend uses the shared sent listener.
		 * Revoke uses its own listener, which clears the invited flag, refreshes the invited list
		 * and redraws that row's checkbox.
		 */
		private void handleInvitedContact(final InvitedUserDescriptor item,
				final View view) {
			final MenuDialogue dialogue = new MenuDialogue(
					InvitationActivity.this, item.getName());
			dialogue.add(getString(R.string.resendInvitation),
					new MenuDialogue.OnSelectionListener() {
						@Override
						public void onSelection(String caption) {
							dataModel.reInvite(item, onInvitationSentListener);
						}
					});
			dialogue.add(getString(R.string.revokeInvitation),
					new MenuDialogue.OnSelectionListener() {
						@Override
						public void onSelection(String caption) {

							// The hourglass also disables the list until the revoke answer
							// arrives.
							turnHourglassOn(true, "Connecting...");
							dataModel.revoke(item,
									new InvitationDataModel.OnInvitationSentListener() {
										@Override
										public void invitationSent(
												InvitedUserDescriptor userDescriptor,
												InvitationMedia media) {
											// UI work is posted with runOnUiThread, so it runs on
											// the main thread whichever thread the model calls
											// back on.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													item.setInvited(false);
													dataModel
															.refreshInvitedGroupMembersList();
													adapter.handleItemCheckbox(
															item, view);
													SimpleDialogue
															.show(InvitationActivity.this,
																	getString(R.string.done),
																	getString(R.string.invitationCancelled));
													turnHourglassOn(false, "");
												}
											});
										}

										@Override
										public void invitationFailed(
												InvitedUserDescriptor item,
												InvitationMedia media,
												final InvitationDataModel.ReasonForFailure reasonForFailure) {
											runOnUiThread(new Runnable() {
												public void run() {
													// A number that is not in canonical form gets its
													// own message; any other failure shows the generic
													// revoke failure.
													if (reasonForFailure
															== InvitationDataModel.ReasonForFailure.SMS_NUMBER_SHOULD_BE_CANONICAL) {
														SimpleDialogue
																.show(InvitationActivity.this,
																		getString(R.string.app_name),
																		getString(R.string.please_use_canonial));
													} else {
														SimpleDialogue
																.show(InvitationActivity.this,
																		getString(R.string.failed),
																		getString(R.string.failedToRevokeInvitation));
													}
													turnHourglassOn(false, "");
												};
											});
										}
									});
						}
					});
			dialogue.add(getString(R.string.cancel),
					new MenuDialogue.DummyOnSelectionListener());
			dialogue.show();
		}

		/**
		 * In contacts or coworkers mode this lists the person's phones and emails. With two or
		 * more, a picker plus cancel is shown. With exactly one, the picker is skipped and a send
		 * confirmation titled with that address is shown. With none, nothing is shown. Other
		 * services get a plain send confirmation.
		 */
		private void inviteContact(final InvitedUserDescriptor item, View view) {

			int numOptions = 0;

			if (service == InvitationsService.DEVICE_CONTACTS ||
				service == InvitationsService.COWORKERS) {

				MenuDialogue dialogue = new MenuDialogue(
						InvitationActivity.this, item.getName());
				
				String contactId = item.getUserId();
				// An empty user id skips both lookups, so numOptions stays 0 and no dialog
				// appears.
				if (contactId.length() > 0) {
					numOptions += feedPhonesToDialogue(dialogue, item,
							contactId, onInvitationSentListener);
					numOptions += feedEmailsToDialogue(dialogue, item,
							contactId, onInvitationSentListener);
				}

				if (numOptions > 1) {
					dialogue.add(getString(R.string.cancel),
							new MenuDialogue.DummyOnSelectionListener());
					dialogue.show();
				} else if (numOptions == 1) {
					// hop over the phones/emails pick screen
					final MenuDialogue.Item userContact = dialogue.getItems().get(0);
					new MenuDialogue(InvitationActivity.this, userContact.text)
							.add(getString(R.string.sendInvitation),
									new MenuDialogue.OnSelectionListener() {
										@Override
										public void onSelection(String caption) {
											userContact.listener
													.onSelection(userContact.text);
										}
									})
							.add(getString(R.string.cancel),
									new MenuDialogue.DummyOnSelectionListener()).show();
				}
			} else {
				// ZULA and LINKED_IN both send through sendInvitationByZulaOrLinkedIn with the
				// current service.
				new MenuDialogue(InvitationActivity.this, item.getName())
						.add(getString(R.string.sendInvitation),
								new MenuDialogue.OnSelectionListener() {
									@Override
									public void onSelection(String caption) {
										dataModel
												.sendInvitationByZulaOrLinkedIn(
														service,
														item,
														onInvitationSentListener);
									}
								})
						.add(getString(R.string.cancel),
								new MenuDialogue.DummyOnSelectionListener()).show();
			}
		}
	}

	/**
	 * One instance per row-click listener, shared by every send path; it maps each media to a
	 * readable label for the result dialogs.
	 */
	private class OnInvitationSentListener implements
			InvitationDataModel.OnInvitationSentListener {

		/**
		 * For example, media SMS is shown as the smsInvitation string inside the
		 * invitationSentFormat message.
		 */
		HashMap<InvitationMedia, String> mediaStringHashMap = new HashMap<InvitationMedia, String>();

		private OnInvitationSentListener() {
			mediaStringHashMap.put(InvitationMedia.SMS,
					getString(R.string.smsInvitation));
			mediaStringHashMap.put(InvitationMedia.EMAIL,
					getString(R.string.emailInvitation));
			mediaStringHashMap.put(InvitationMedia.ZULA,
					getString(R.string.zulaInvitation));
			mediaStringHashMap.put(InvitationMedia.LINKED_IN,
					getString(R.string.linkedInInvitation));
		}

		public void invitationSent(final InvitedUserDescriptor item,
				final InvitationMedia media) {
			// The invited list is refreshed on the callback's own thread, before the UI update is
			// posted.
			dataModel.refreshInvitedGroupMembersList();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The item is marked invited before notifyDataSetChanged so the redrawn row
					// shows its new state.
					item.setInvited(true);
					adapter.notifyDataSetChanged();
					SimpleDialogue.show(InvitationActivity.this,
							getString(R.string.invitationSent),
							String.format(
									getString(R.string.invitationSentFormat),
									mediaStringHashMap.get(media)), true, null);
				}
			});
		}

		public void invitationFailed(final InvitedUserDescriptor item,
				final InvitationMedia media,
				final InvitationDataModel.ReasonForFailure reasonForFailure) {
			runOnUiThread(new Runnable() {
				public void run() {
					
					// Same split as in revoke: the canonical-number reason gets its own message,
					// and other reasons name the media that failed.
					if (reasonForFailure == InvitationDataModel.ReasonForFailure.SMS_NUMBER_SHOULD_BE_CANONICAL) {
						SimpleDialogue.show(
								InvitationActivity.this,
								getString(R.string.app_name), getString(R.string.please_use_canonial));
					} else {
						SimpleDialogue.show(
								InvitationActivity.this,
								getString(R.string.invitationCouldNotBeSent),
								String.format(
										getString(R.string.invitationCouldNotBeSentFormat),
										mediaStringHashMap.get(media)), true, null);
					}
				};
			});
		}
	}

	/**
	 * Debounces typing into the search box. A change less than QUERY_INTERVAL_LIMIT ms after the
	 * last query is postponed, and each newer change replaces the postponed one. Once cleared, a
	 * watcher stays disabled.
	 */
	private class OnSearchWatcher implements TextWatcher {

		/**
		 * In milliseconds, compared with differences of Date.getTime values.
		 */
		public static final int QUERY_INTERVAL_LIMIT = 500;

		private String lastSearchTerm; // the last testChanged that caused us to
										// query for it
		long lastRequestedHappenedAt = 0;
		private final InvitationDataModel.OnDataReadyListener onDataReadyListener;
		private final InvitationsService listenerService; // the service that
															// was selected
															// when this
															// listener had
															// been created

		private String lastKnownText = "";
		private EditText editText;
		private boolean disabled = false;
		final Handler handler;

		/**
		 * The postponed query checks again that the watcher is enabled and the interval has
		 * passed. It reads the text when it fires, so the latest text is searched. For example,
		 * with the last query long past, "a" at t=0 queries at once; "ab" at t=200 is postponed to
		 * 700; "abc" at t=400 replaces that with 900; at 900 the gap is 900 ≥ 500, so "abc" is
		 * queried.
		 */
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				long now = (new Date()).getTime();
				if (!disabled &&
						now - lastRequestedHappenedAt >= QUERY_INTERVAL_LIMIT) {
					String searchString = editText.getText().toString();
					turnHourglassOn(true,
							getString(R.string.searching));
					dataModel.queryFriendsFromService(listenerService,
							searchString, onDataReadyListener);
					lastRequestedHappenedAt = now;
				}
			}
		};

		private OnSearchWatcher(EditText editText,
				InvitationsService service,
				InvitationDataModel.OnDataReadyListener onDataReadyListener) {
			super();
			this.editText = editText;
			this.listenerService = service;
			this.onDataReadyListener = onDataReadyListener;
			// The box is emptied here, before the caller attaches the watcher, so the reset does
			// not count as typing.
			this.editText.setText("");
			// The Handler binds to the looper of the creating thread, which is the UI thread in
			// setupSearchBar, so postponed queries run there.
			handler = new Handler();
		}

		/**
		 * Runs a search for the current text, either at once or postponed when the last query was
		 * under QUERY_INTERVAL_LIMIT ms ago.
		 */
		protected void trigger() {

			// A watcher whose service is no longer the active one disables itself instead of
			// querying.
			if (disabled || this.listenerService != InvitationActivity.this
					.getService()) {
				clear();
				return;
			}

			String currentText = editText.getText().toString();

			// Text equal to the last text seen is ignored, so repeated triggers for one value
			// start only one query.
			boolean stringChanged = !lastKnownText.equals(currentText);
			if (!stringChanged) {
				return;
			}
			lastKnownText = currentText;

			long now = (new Date()).getTime();
			long elapsedSinceLastCall = now - lastRequestedHappenedAt;
			if (elapsedSinceLastCall < QUERY_INTERVAL_LIMIT) {
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, QUERY_INTERVAL_LIMIT);
			} else {
				turnHourglassOn(true,
						getString(R.string.searching));
				dataModel.queryFriendsFromService(service, currentText,
						new OnSearchDataReadyListener(adapter));
				lastRequestedHappenedAt = now;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start,
				int before, int count) {
			// Calls trigger only when the text differs from the last text seen here.
			String editTextString = charSequence.toString();
			boolean changed = !editTextString.equals(lastSearchTerm);
			if (changed) {
				trigger();
				// Text rejected by StrUtils.allValid is stored as an empty string.
				this.lastSearchTerm = StrUtils.allValid(editTextString) ? editTextString
						.substring(0) : "";
			}
		}

		@Override
		public void afterTextChanged(Editable charSequence) {
		}

		/**
		 * Lets code that set the text itself ask for a search; a call with unchanged text returns
		 * early in trigger.
		 */
		public void postTrigger() {
			// re-runs the search on the UI thread after the text was set from code
			runOnUiThread(new Runnable() {
				public void run() {
					trigger();
				};
			});
		}

		/**
		 * Detaches this watcher, drops any postponed query and sets disabled permanently; an
		 * exception from the removal is ignored so the other steps still run.
		 */
		public void clear() {
			try {
				editText.removeTextChangedListener(this);
			} catch (Exception e) {
			}
			handler.removeCallbacks(runnable);
			disabled = true;
		}

	}

	/**
	 * Holds the adapter weakly; if the adapter has been replaced and collected by the time results
	 * arrive, the callback does nothing, not even turning the hourglass off.
	 */
	private class OnSearchDataReadyListener implements
			InvitationDataModel.OnDataReadyListener {
		private final WeakReference<BaseAdapter> adapterWeakRef;

		public OnSearchDataReadyListener(BaseAdapter adapter) {
			this.adapterWeakRef = new WeakReference<BaseAdapter>(adapter);
		}

		@Override
		public void contactsReady(boolean anythingChanged, boolean success) {
			BaseAdapter adapter = this.adapterWeakRef.get();
			if (adapter != null) {
				turnHourglassOn(false, "");
				Log.d(INVITE_LOG_TAG, "OnSearchDataReadyListener count="+adapter.getCount());
				if (anythingChanged) {
					adapter.notifyDataSetChanged();
				}
				// A failed query shows a long toast; any changed rows have already been redrawn.
				if (!success) {
					Toast.makeText(
							InvitationActivity.this,
							getString(R.string.failed_to_search),
							Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		@Override
		public void messageFromServer(String message) {
			populateServerMessageBox(message);
		}
	}

	/**
	 * Same handling as OnSearchDataReadyListener, used for loading coworker items into the
	 * coworkers adapter.
	 */
	private class OnCoworkersDoneListener implements
			InvitationDataModel.OnDataReadyListener {
		private final WeakReference<BaseAdapter> adapterWeakRef;

		public OnCoworkersDoneListener(BaseAdapter adapter) {
			this.adapterWeakRef = new WeakReference<BaseAdapter>(
					adapter);
		}

		@Override
		public void contactsReady(boolean anythingChanged, boolean success) {
			BaseAdapter adapter = this.adapterWeakRef
					.get();
			if (adapter != null) {
				turnHourglassOn(false, "");
				Log.d(INVITE_LOG_TAG, "OnCoworkersDoneListener count="+adapter.getCount());
				if (anythingChanged) {
					adapter.notifyDataSetChanged();
				}
				if (!success) {
					Toast.makeText(
							InvitationActivity.this,
							getString(R.string.failed_to_search),
							Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		@Override
		public void messageFromServer(String message) {
			populateServerMessageBox(message);
		}
	}

	/**
	 * Given to the model in onCreate; redraws whatever adapter is current when it runs.
	 */
	private class OnUiRefreshListener implements Runnable {

		@Override
		public void run() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the server message box only when StrUtils.allValid accepts the message, and hides it
	 * otherwise; hidden boxes keep their old text.
	 */
	private void populateServerMessageBox(String message) {

		boolean valid = StrUtils.allValid(message);

		TextView serverMessageBox = (TextView) findViewById(R.id.serverMessage);
		serverMessageBox.setVisibility(valid ? View.VISIBLE : View.GONE);

		if (valid) {
			serverMessageBox.setText(message);
		}
	}

	/**
	 * Adds one menu entry per email address of the device contact, each sending an email
	 * invitation; the count returned feeds inviteContact's option total.
	 */
	private int feedEmailsToDialogue(MenuDialogue dialogue,
			final InvitedUserDescriptor item, String contactId,
			final InvitationDataModel.OnInvitationSentListener onInvitationSentListener) {
		ArrayList<ContactMethod> methodsList = new ArrayList<ContactMethod>();
		PurpleContact.collectContactEmails(this, contactId, methodsList);
		for (final ContactMethod method : methodsList) {
			dialogue.add(method.address, new OnEmailInvitationListener(item,
					method, onInvitationSentListener));
		}
		return methodsList.size();
	}

	/**
	 * Same as feedEmailsToDialogue but with phone numbers, each entry sending an SMS invitation;
	 * inviteContact adds phones before emails.
	 */
	private int feedPhonesToDialogue(MenuDialogue dialogue,
			final InvitedUserDescriptor item, String contactId,
			final InvitationDataModel.OnInvitationSentListener onInvitationSentListener) {
		ArrayList<ContactMethod> methodsList = new ArrayList<ContactMethod>();
		PurpleContact.collectContactPhones(this, contactId, methodsList);
		for (final ContactMethod method : methodsList) {
			dialogue.add(method.address, new OnPhoneInvitationListener(item,
					method, onInvitationSentListener));
		}
		return methodsList.size();
	}

	/**
	 * Selecting an email entry sends the invitation to that address, with the shared listener
	 * reporting the result.
	 */
	private class OnEmailInvitationListener implements MenuDialogue.OnSelectionListener {
		private final InvitedUserDescriptor item;
		private final ContactMethod method;
		private final InvitationDataModel.OnInvitationSentListener onInvitationSentListener;

		public OnEmailInvitationListener(
				final InvitedUserDescriptor item,
				final ContactMethod method,
				final InvitationDataModel.OnInvitationSentListener onInvitationSentListener) {
			this.item = item;
			this.method = method;
			this.onInvitationSentListener = onInvitationSentListener;
		}

		@Override
		public void onSelection(String caption) {
			dataModel.sendInvitationByEmail(item, method.address, onInvitationSentListener);
		}
	}

	/**
	 * Selecting a phone entry sends the invitation by SMS to that number; a non-canonical number
	 * is reported through the listener's failure reason.
	 */
	private class OnPhoneInvitationListener implements MenuDialogue.OnSelectionListener {

		private final ContactMethod method;
		private final InvitationDataModel.OnInvitationSentListener onInvitationSentListener;

		private final InvitedUserDescriptor item;

		public OnPhoneInvitationListener(
				final InvitedUserDescriptor item,
				final ContactMethod method,
				final InvitationDataModel.OnInvitationSentListener onInvitationSentListener) {

			this.method = method;
			this.onInvitationSentListener = onInvitationSentListener;
			this.item = item;
		}

		@Override
		public void onSelection(String caption) {
			dataModel.sendInvitationBySms(item, method.address,
					onInvitationSentListener);
		}
	}
}
