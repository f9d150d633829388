/*
 * Runs the screen where a user creates a group: they enter a name and a description, then choose a
 * photo from the camera, from an album, or from a default image that AvatarInventory offers. On
 * submit, a background job asks the server for suggested mail names and takes the first one.
 * StartCreatingGroupRunnable then sends "group_create" through SendZulaCommand. ParseResponse
 * handles the reply: it keeps the new group id, uploads the photo with "group_set_icon", and
 * finishes the activity with the id in the result intent. The photo path, the photo flags and
 * createdGroupId are shared between these steps and survive recreation through the saved-state
 * bundle. TurnRotatingIndicatorOnOff locks the form while a request is running.
 */
package com.belrarex.zula.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.avatars_inventory.AvatarInventory;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.PlatformQueryUtils;
import com.belrarex.zula.utils.Sounds;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateZulaActivity extends Activity implements AvatarInventory.ImageReadyListener {
	
	//=====================================
	private AvatarInventory avatarInventory;
	/**
	 * File path of the photo that becomes the group icon. It is set by createImageFile (the camera
	 * target), by an album pick, or by an inventory image, and a null or empty value blocks
	 * creation.
	 */
	private String currentPhotoPath;
	/**
	 * Set as soon as the photo menu opens; once it is true, firstImageReady no longer replaces the
	 * photo with an inventory image.
	 */
	private boolean userAlreadyPickedPhoto = false;
	/**
	 * True only when the current photo came from firstImageReady, which makes HandleCreateZula
	 * tell the inventory to consume it; the camera and album paths reset it to false.
	 */
	private boolean photoIsFromAvatarInventory = false;
	
	
	
	/**
	 * Builds the group_create request body, with the mail name nested inside group_properties, and
	 * passes it to SendZulaCommand; it is posted to the UI thread, and the network work then runs
	 * on the job SendZulaCommand submits.
	 */
	private class StartCreatingGroupRunnable implements Runnable{
		 private final String session_token;
		 private final String name;
		 private final String mission;
		 private final String finalMailName;
		 
		 public StartCreatingGroupRunnable( String session_token, String name, String mission, String finalMailName ){
			 this.session_token = session_token;
			 this.name = name;
			 this.mission = mission;
			 this.finalMailName = finalMailName;
		 }

		public void run() {
			try {
				JSONObject jsonObject = 
					new JSONObject()
						.put("session_token", session_token)
						.put("group_name", name)
						.put("group_properties", 
							new JSONObject()
								.put("description", mission)
								.put("mail_name", finalMailName ) );
				
			
				// If building the JSON throws, the exception is dropped and no request is sent.
				SendZulaCommand("group_create", jsonObject);
			}catch ( JSONException e) {
			}
		}
	}
	
	//=====================================
	
	// activity start/stop (for analytics)
	@Override
	public void onStart() {
		super.onStart();
		// Analytics session tracking is paired with onStart/onStop, so each visible period of the
		// screen is reported once.
		EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
	}
	
	//=====================================
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the photo state and group id across recreation, for example when the activity is
		// destroyed while the camera app is in front; restoreFromBundle reads the same keys back.
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_USER_ALREADY_PICKED_PHOTO, this.userAlreadyPickedPhoto);
		outState.putBoolean(BUNDLE_PHOTO_IS_FROM_AVATAR_INVENTORY, this.photoIsFromAvatarInventory);
		outState.putString(BUNDLE_CURRENT_PHOTO_PATH, this.currentPhotoPath);
		outState.putString(BUNDLE_CREATED_GROUP_ID, this.createdGroupId);
	}
	
	/**
	 * Called from onCreate; on a fresh start the bundle is null and the field defaults stay in
	 * place.
	 */
	private void restoreFromBundle( Bundle savedInstanceState ){
		if ( savedInstanceState != null ){
			this.userAlreadyPickedPhoto = savedInstanceState.getBoolean(BUNDLE_USER_ALREADY_PICKED_PHOTO);
			this.photoIsFromAvatarInventory = savedInstanceState.getBoolean(BUNDLE_PHOTO_IS_FROM_AVATAR_INVENTORY);
			this.currentPhotoPath = savedInstanceState.getString(BUNDLE_CURRENT_PHOTO_PATH);
			this.createdGroupId = savedInstanceState.getString(BUNDLE_CREATED_GROUP_ID);
		}
	}

	//=====================================
	private static final String JPEG_FILE_PREFIX = "zula_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * Request codes that onActivityResult switches on; the two picker codes are handled the same
	 * way.
	 */
	private static final int APP_REQUEST_TAKE_PICTURE		= 1;
	private static final int APP_REQUEST_SELECT_PICTURE		= 2;
	private static final int APP_REQUEST_SELECT_PICTURE_ON_KITKAT	= 3;

	/**
	 * Extra key under which setResponse returns the created group id to the caller.
	 */
	public static final String CREATED_GROUP_ID_EXTRA = "CreatedGroupIdExtra";
	public static final String BUNDLE_USER_ALREADY_PICKED_PHOTO = "BundleUserAlreadyPickedPhoto";
	public static final String BUNDLE_PHOTO_IS_FROM_AVATAR_INVENTORY = "BundlePhotoIsFromAvatarInventory";
	public static final String BUNDLE_CURRENT_PHOTO_PATH = "BundleCurrentPhotoPath";
	public static final String BUNDLE_CREATED_GROUP_ID = "BundleCreatedGroupId";

	//=====================================
	
	public static String createdGroupId;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(Definitions.LOG_TAG, String.format("dbg: got %d", resultCode));
		
		// A non-OK result from the camera drops the empty file it was given and clears the photo.
		if(resultCode == RESULT_OK) {  
	        // Only results with RESULT_OK reach this switch; cancellations are handled in the else
	        // branch.
	        switch(requestCode) {  
		        case APP_REQUEST_TAKE_PICTURE:
					Log.d(Definitions.LOG_TAG, String.format("dbg: ### saved picture to %s", currentPhotoPath));
					// When the camera was given EXTRA_OUTPUT it may return no intent, so the full
					// image is read back from currentPhotoPath; otherwise the small bitmap it
					// returned is used.
					if (data == null) {
						setThumbnail();
					} else {
						handleSmallCameraPhoto(data);
					}
					
					// Tells the media scanner about the new file so it appears in the device
					// gallery.
					galleryAddPic();
					break;
					
				case APP_REQUEST_SELECT_PICTURE:
				case APP_REQUEST_SELECT_PICTURE_ON_KITKAT:
						if (data != null)
							handleSmallAlbumPhoto(data);
						else
							Log.d(Definitions.LOG_TAG, "Photopicker canceled");
					break;
				}
		}
		else {
			switch(requestCode) {  
			case APP_REQUEST_TAKE_PICTURE:
					if (currentPhotoPath != null)
						new File(currentPhotoPath).delete();
					currentPhotoPath = null;
					updatePhotoButton(null);
				break;
	        case APP_REQUEST_SELECT_PICTURE:
			case APP_REQUEST_SELECT_PICTURE_ON_KITKAT:
					Log.d(Definitions.LOG_TAG, "Photopicker canceled");
				break;
			}
		}
	}

	/**
	 * A null bitmap clears the avatar button.
	 */
	private void updatePhotoButton(Bitmap thumbnail){
		ImageButton photoButton = (ImageButton)findViewById(R.id.peopleAvatarButton);
		photoButton.setImageBitmap(thumbnail);
	}
	
	/**
	 * Both steps target the same avatar view: first a load sized to the view, then a 150×150
	 * decode that is set directly on the button.
	 */
	private void setThumbnail() {
		ImageView zulaImage = (ImageView) findViewById(R.id.peopleAvatarButton);
		
		Point imageSize = new Point( zulaImage.getWidth(), zulaImage.getHeight() );
		// A view that has not been laid out yet reports a width and height of 0.
		if ( imageSize.x == 0 || imageSize.y == 0 )
			imageSize = new Point( 640, 640 ); //fallback size when the view reports no size
		BitmapUtils.offlineReadImageFromUrl(this, currentPhotoPath, zulaImage, imageSize.x, imageSize.y, R.drawable.no_image);
		Bitmap thumbnail = BitmapUtils.LoadBitmapFromFileWithoutVMBudgetError(currentPhotoPath, 150, 150);

		updatePhotoButton(thumbnail);
	}

	/**
	 * Uses the small bitmap that the camera returns in the "data" extra and rotates it according
	 * to the EXIF orientation of the full file at currentPhotoPath; without extras it falls back
	 * to reading the file.
	 */
	private void handleSmallCameraPhoto(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				setThumbnail();
				return;
			}
			Bitmap thumbnail = (Bitmap) extras.get("data");


			float rot = 0;
			try {
				ExifInterface exif = new ExifInterface(currentPhotoPath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				Log.e(Definitions.LOG_TAG, "dbg: ### orientation = " + orientation);
	
				// Only the three plain rotations are mapped, for example ORIENTATION_ROTATE_90
				// gives 90 degrees; any other value, including mirrored ones, leaves rot at 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rot = 90f;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rot = 180f;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rot = 270f;
					break;
				}
			} catch (IOException e) {	// unreadable EXIF: keep the thumbnail unrotated
			}

			if (rot != 0f) {
				Matrix matrix = new Matrix();		
				matrix.postRotate(rot);
				// Creates a rotated copy, with filtering, through the matrix; a 90° turn swaps the
				// width and height of the result.
				thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
			}

			updatePhotoButton(thumbnail);
		}
	}

	@SuppressLint("NewApi")
	private void handleSmallAlbumPhoto(Intent intent) {
		if (intent != null) {
			String acceptedType = intent.getType();

			// A type is rejected only when one is reported and it lacks "image"; a null or empty
			// type is accepted.
			if (acceptedType != null && acceptedType.length() > 0 && !acceptedType.contains("image")) { // wrong file type
				SimpleDialogue.show(this, getString(R.string.app_name), getString(R.string.pick_image));
			} else {
				String stringUri = String.valueOf(intent.getData());
				String photoPath = FileUtils.getPhotoPathConsideringKitkat(this, stringUri);

				Bitmap thumbnail = BitmapUtils.LoadBitmapFromFileForSending(photoPath, 640, 640);
				// An album pick replaces any inventory photo, so clearing the flag keeps
				// HandleCreateZula from consuming it.
				currentPhotoPath = photoPath;
				photoIsFromAvatarInventory = false;

				updatePhotoButton(thumbnail);
			}
		}
	}

	/**
	 * Broadcasts the file URI so the media scanner indexes the photo the camera wrote.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(currentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Returns Pictures/zula on public external storage; the result of mkdirs is not checked, so
	 * the directory is returned even if it could not be created.
	 */
	private File getAlbumDir() {
		File device_pic_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File f = new File(device_pic_dir, "zula");
		f.mkdirs();

		Log.d(Definitions.LOG_TAG, String.format("dbg: ### album dir: %s", f.getAbsolutePath()));
		return f;
	}

	private File createImageFile() throws IOException {
		File image = null;
		// The file name is "zula_", then the timestamp, then "_", then the random part that
		// createTempFile adds, then ".jpg".
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		image = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);

		// The path is stored before the camera starts, so onActivityResult knows where the image
		// went and can delete the file if the capture is cancelled.
		currentPhotoPath = image.getAbsolutePath();
		photoIsFromAvatarInventory = false;
		return image;
	}

	/**
	 * Returns true only when the device can use the camera, a capture intent resolves, and the
	 * target file was created and the intent launched.
	 */
	private boolean TakePicture() {
		boolean bGotPhoto = false;
		if (PlatformQueryUtils.CanUseCamera(this) &&
			PlatformQueryUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();
					// EXTRA_OUTPUT asks the camera app to write the full-size image into the
					// prepared file.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent, APP_REQUEST_TAKE_PICTURE);
					bGotPhoto = true;
				} catch (IOException ex) {
					// Error occurred while creating the File
					Log.d(Definitions.LOG_TAG, ex.getMessage());
				}
		}

		return bGotPhoto;
	}

	private void SelectFromAlbum() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		    photoPickerIntent.setType("image/*");
		    startActivityForResult(photoPickerIntent, APP_REQUEST_SELECT_PICTURE);
		}
		else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, APP_REQUEST_SELECT_PICTURE_ON_KITKAT);
		}
	}

	/**
	 * While on, it disables the avatar and text fields, hides the create, back and title views,
	 * shows the message label and runs the loading animation; off hides the label and the
	 * indicator again.
	 */
	private void TurnRotatingIndicatorOnOff(boolean bTurnOn, String szMsg) {
		findViewById(R.id.peopleAvatarButton).setEnabled(!bTurnOn);
		findViewById(R.id.txtZulaName).setEnabled(!bTurnOn);
		findViewById(R.id.txtZulaMission).setEnabled(!bTurnOn);
		findViewById(R.id.btnCreateZula).setVisibility(bTurnOn ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.btnBack).setVisibility(bTurnOn ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.widgetTitle1).setVisibility(bTurnOn ? View.INVISIBLE : View.VISIBLE);

		ImageView imgActInd;
		TextView tv;
		imgActInd = (ImageView) findViewById(R.id.actInd);
		tv = (TextView) findViewById(R.id.lblActInd);
		if (bTurnOn) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(szMsg);
			// The background must be set before it is read back and cast to AnimationDrawable.
			imgActInd.setBackgroundResource(R.drawable.loading_animation);
			AnimationDrawable gyroAnimation = (AnimationDrawable) imgActInd.getBackground();
			gyroAnimation.start();
			imgActInd.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
			imgActInd.setVisibility(View.INVISIBLE);
		}
	}

	private void showAlert(String txt) {
		SimpleDialogue.show(this, getString(R.string.app_name), txt);
	}
	
	/**
	 * AvatarInventory callback: it fills in a default photo only if the user has not opened the
	 * photo menu, and it marks that photo as coming from the inventory.
	 */
	public void firstImageReady(String filepath) {
		
		if ( this.userAlreadyPickedPhoto == false ){
			Bitmap thumbnail = BitmapUtils.LoadBitmapFromFileForSending(filepath);
			currentPhotoPath = filepath;
			updatePhotoButton(thumbnail);
			this.photoIsFromAvatarInventory = true;
		}
	}
	
	public void enoughImagesReady() {
		
	}
	
	//======================================================
	//inner class for enhanced item in AlertDialog
	public static class Item {
		public final String text;
		public final int icon;
		
		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}
		@Override
		public String toString() {
			return text;
		}
	}
	//======================================================

	private void HandleGetPhoto() {
		// Set before the menu appears, so an inventory image that arrives later never overrides
		// the user's choice, even if they cancel.
		this.userAlreadyPickedPhoto = true;

		final Item[] items = {
			new Item(getString(R.string.take_photo), R.drawable.icon_take_photo),
			new Item(getString(R.string.select_photo), R.drawable.icon_choose_photo),
			new Item(getString(R.string.clear_photo), R.drawable.icon_delete),
			new Item(getString(R.string.cancel), R.drawable.icon_cancel)
		};
		
		// Reuses the stock dialog row and adds the item's icon to the left of the text, the purple
		// text colour and the icon padding.
		ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView)v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				tv.setTextColor(getResources().getColor(R.color.solid_purple));
				// Converts 5dp to pixels with rounding; at a density of 2.0 that is 5×2+0.5 =
				// 10.5, which truncates to 10 px.
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);       
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};

		new AlertDialog.Builder(this)
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The indexes follow the order of the items array; index 3 (cancel) matches no
				// case and only closes the dialog.
				switch (item) {
					case 0: // take photo
						TakePicture();
						break;

					case 1: // choose from album
						SelectFromAlbum();
						break;
					
					// Clearing the photo leaves the path null, so HandleCreateZula refuses to
					// proceed until a new photo is chosen.
					case 2: {
							//reset currentPhotoPath
							currentPhotoPath = null;
							//reset photo
							updatePhotoButton(null);
						}
						break;
				}
			}
		}).show();
	}

	/**
	 * Checks in order: the name is required, the description only when the assertZulaDescription
	 * feature is on, and a photo path is required; the first failure shows an alert and stops.
	 */
	private void HandleCreateZula() {
		final EditText tv = (EditText) findViewById(R.id.txtZulaName);
		final String name = tv.getText().toString();
		if (name.length() == 0) {
			showAlert(getString(R.string.please_enter_space_name));
			return;
		}
		EditText tv2 = (EditText) findViewById(R.id.txtZulaMission);
		String mission = tv2.getText().toString();
		if (mission.length() == 0 &&
			Definitions.features.assertZulaDescription) {
			showAlert(getString(R.string.please_enter_space_desc));
			return;
		}
		if (currentPhotoPath == null || currentPhotoPath.length() == 0) {
			showAlert(getString(R.string.please_enter_space_photo));
			return;
		}
		if ( this.photoIsFromAvatarInventory ){
			// The inventory image is consumed before any network call, whatever the later outcome.
			this.avatarInventory.consumePhoto( currentPhotoPath );
		}

		// request a mail name from the server
		createZulaGroup(name, mission);
	}
	
	/**
	 * Shows the busy indicator and reads the session token on the UI thread, then a background job
	 * asks for mail-name suggestions for the name.
	 */
	private void createZulaGroup(final String name, final String mission){
		TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));

		final String session_token = Session.getInstance().getToken(this);
		
		new JobManager().submit(new Runnable(){
			public void run() {
				final JSONObject response = new GroupTransport().suggestMailNames(session_token, name);
				
				// A null result and an empty array are treated the same: the indicator is turned
				// off and nothing else happens.
				final String[] suggestedNames = JsonParser.parseStringArray(response, "suggestions");
				
				if (suggestedNames == null || suggestedNames.length <=0  ){
					CreateZulaActivity.this.runOnUiThread( new Runnable(){
						public void run() {
							TurnRotatingIndicatorOnOff(false, "");
						}
					});
				}else{
					final String finalMailName = suggestedNames[0];
					
					Runnable afterGuessing = new StartCreatingGroupRunnable( session_token, name, mission, finalMailName ) ;
					
					// The runnable that builds the request runs on the UI thread; the HTTP call
					// itself goes to a new background job inside SendZulaCommand.
					CreateZulaActivity.this.runOnUiThread(afterGuessing);
				}
				
			}
		});
	}

	/**
	 * Runs on the SendZulaCommand background thread. It succeeds only when return_code is "200"
	 * (compared ignoring case); any other code turns the indicator off, shows the server message
	 * and stops. A null or empty response is ignored.
	 */
	private void ParseResponse(String function, String resp) throws JSONException, IOException {
		if (resp != null && resp.length() > 0) {
			JSONObject jsonResult = new JSONObject(resp);
			// A missing key throws JSONException, which reaches the catch in SendZulaCommand and
			// is reported there as a connection alert.
			String returnCode = jsonResult.getString("return_code");
			if (returnCode.equalsIgnoreCase("200")) {
				Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
				
				GoogleAnalytics.GA_TRACK(this, "api", "response", function, 0L);
			} else {
				Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
				
				// can not create a space at this time, please try again later.
				runOnUiThread( new Runnable(){ public void run() {
					TurnRotatingIndicatorOnOff(false, "");
				} } );
				
				String message = jsonResult.getString("message");
				Log.d(Definitions.LOG_TAG, "dbg: error message=" + message);
				showAlert( message );
				
				return;
			}
			
			if(function.equalsIgnoreCase("group_create")) {
				// parse the group id
				createdGroupId = jsonResult.getString("group_id");
				// The result is set as soon as the group exists, so the caller receives the id
				// even if the icon upload fails or the user leaves.
				setResponse(createdGroupId);
				Log.d(Definitions.LOG_TAG, "dbg: group id=" + createdGroupId);

				// send the image to the server
				//this is Zula's icon
				if (currentPhotoPath.length() == 0) {
					runOnUiThread( new Runnable(){ public void run() {
						TurnRotatingIndicatorOnOff(false, "");
					} } );
					return;
				}

				// The stored path is resolved again before decoding, because it may come from the
				// camera, the album or the inventory.
				String photoPath = FileUtils.getPhotoPathConsideringKitkat(this, currentPhotoPath);
	
				Bitmap bitmap = BitmapUtils.LoadBitmapFromFileForSending(photoPath);
				if (bitmap != null) {
					String session_token = Session.getInstance().getToken(this);
					
					CreateZulaActivity.this.runOnUiThread( new Runnable(){ public void run() {
						TurnRotatingIndicatorOnOff(true, getString(R.string.uploading_image));
					} } );
	
					String resp2 = HttpTransactions.sendBitmap("group_set_icon", session_token, bitmap,
																				new HttpTransactions.Attribute("group_id", createdGroupId));	// blocking operation
					// The upload blocks this background thread; its reply re-enters this method,
					// and the group_set_icon branch below closes the screen.
					ParseResponse("group_set_icon", resp2);

					// The sound request is made after the upload reply has been handled, whatever
					// its return code.
					Sounds.sendSoundRequest(this, "create_zula");
				}
				else {
					runOnUiThread( new Runnable(){ public void run() {
						TurnRotatingIndicatorOnOff(false, "");
					} } );
				}
			}
			
			// Reached only through the recursive call after a successful upload; the UI update and
			// finish() are posted to the UI thread.
			if(function.equalsIgnoreCase("group_set_icon")) {
				runOnUiThread(new Runnable() {
					public void run() {
						TurnRotatingIndicatorOnOff(false, "");
						setResponse(createdGroupId);
						finish();
					}
				} );
			}
		}
	}

	/**
	 * Marks the result as OK with the group id; a later call overwrites the earlier extra.
	 */
	private void setResponse(String id) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(CREATED_GROUP_ID_EXTRA, id);
		setResult(RESULT_OK, returnIntent);
	}

	/**
	 * Each call builds its own HTTP client with an SSL scheme on port 443 and a 10-second connect
	 * timeout, posts the JSON on a background job, and parses the reply on that same thread.
	 */
	protected void SendZulaCommand(final String function, final JSONObject json) {
		new JobManager().submit(new Runnable() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getConnectionManager().getSchemeRegistry().register(
					new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443)
				);
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000 );
		
				try {
					// The function name fills both slots, so "group_create" gives BASE_URL +
					// "group_create?request_id=group_create".
					String szURL = String.format(Definitions.BASE_URL + "%s?request_id=%s", function, function);
					
					HttpPost httpPost = new HttpPost(szURL);
					
					StringEntity se = new StringEntity(json.toString(), HTTP.UTF_8);
			    	se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, Definitions.SERVER_CONTENT_TYPE));
			    	httpPost.setEntity(se);
			    	
			    	HttpResponse response = httpClient.execute(httpPost);
			    	if (response != null) {
						InputStream in = response.getEntity().getContent();
						if (in != null) {
							String resp = StreamUtils.readToString(in);
							ParseResponse(function, resp);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					final String errMsg = e.getMessage();
					
				    CreateZulaActivity.this.runOnUiThread( new Runnable(){ public void run() {
						// UI work is skipped once the activity is finishing, so no alert is raised
						// on a screen that is closing.
						if (CreateZulaActivity.this.isFinishing() == false) {
							TurnRotatingIndicatorOnOff(false, "");
							showAlert("Can not establish connection: " +  errMsg);
						}
					} } );
				} finally {
					// The connection manager is shut down on success and on failure alike, since
					// the client is created for a single request.
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}
	
	@Override
	public void onPause(){
		// Hides the soft keyboard for both text fields before the activity pauses.
		final EditText editTextName = (EditText) findViewById(R.id.txtZulaName); 
		new KeyboardUtils(this).hideKeyboard( editTextName );
		final EditText editTextMission = (EditText) findViewById(R.id.txtZulaMission); 
		new KeyboardUtils(this).hideKeyboard( editTextMission );
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Gives focus back to the name field each time the screen resumes.
		findViewById(R.id.txtZulaName).requestFocus();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The listener and the picker method are installed before fillInventory, so every
		// inventory callback finds them in place.
		this.avatarInventory = new AvatarInventory();
		this.avatarInventory.setImagesReadyListener( this );
		this.avatarInventory.setNextImagePickerMethod( new AvatarInventory.NextImagePickerMethod(){
			//we are storing last displayed avatar
			public int nextIndex(int inventorySize) {
				
				// The index is stored in preferences so successive visits cycle through the
				// inventory; for example, a stored 4 with a size of 5 gives (4+1)%5 = 0.
				// inventorySize must be above zero because it is the divisor.
				final String KEY = "LastRandomImageDesplayedOnCreateZula"; 
				
				int currentImageDisplayed = Preferences.getIntPref( CreateZulaActivity.this, KEY, 0 );
				int nextIndexToDisplay = (currentImageDisplayed + 1 ) % inventorySize;
				
				Preferences.setIntPref(CreateZulaActivity.this, KEY, nextIndexToDisplay );
				
				return nextIndexToDisplay;
			}
		});
		this.avatarInventory.fillInventory( this );
		//=====================================
		
		restoreFromBundle( savedInstanceState );
		
		// =========
		setContentView(R.layout.zula_create_zula);
		
		// Report the screen to Google Analytics.
		GoogleAnalytics.GA_SCREEN(this, "Create Zula");

		// =============================================
		// content
		findViewById(R.id.btnCreateZula).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HandleCreateZula();
			}
		});

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		ImageView imageView = (ImageButton) findViewById(R.id.peopleAvatarButton);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HandleGetPhoto();
			}
		});
		
		// Starts with the indicator off, so the form is enabled and the buttons are visible.
		TurnRotatingIndicatorOnOff(false, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shuts the inventory down after the activity is destroyed.
		avatarInventory.shutdown();
		
	}

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; the menu key returns true so it does nothing; other keys get the
		// default handling.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		} else if(keyCode == KeyEvent.KEYCODE_MENU) {
			// menu key is consumed
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
