/*
 * Shows one group's name, description, picture, switches and mail address, and lets the user edit
 * them. onCreate reads a JSON record and flags from the intent extras, fills the views, wires the
 * listeners and starts a group-details fetch. That fetch runs on a JobManager worker through
 * DataKeeper, refills the shared groupDetails object and posts view updates back with
 * runOnUiThread. Saving goes through SendZulaCommand and parseResponse, which may then upload a
 * picked or captured picture. Each switch posts one attribute change and then refetches the
 * details. prepareResponse puts the current groupDetails in the result intent that the calling
 * activity receives.
 */
package com.belrarex.zula.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.DataKeeperTags;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchGroupDetailsMethod;
import com.belrarex.zula.model.fetcher_methods.FetchUserDetailsMethod;
import com.belrarex.zula.model.server_interface.transport.Attribute;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.model.server_interface.types.UserDetails;
import com.belrarex.zula.model.state_machines.MailVerificationState;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.ClipboardUtils;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.PlatformQueryUtils;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.social_nets.ClipboardShareRunnable;
import com.belrarex.zula.utils.social_nets.EmailShareRunnable;
import com.belrarex.zula.utils.social_nets.FacebookShareRunnable;
import com.belrarex.zula.utils.social_nets.TwitterShareRunnable;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.OptionsSelectionDialogue;
import com.belrarex.zula.utils.ui_utils.PopupManager;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionEditorActivity extends Activity {


	/**
	 * createImageFile builds names from this prefix, a yyyyMMdd_HHmmss stamp and "_".
	 * File.createTempFile then adds a unique number and this suffix.
	 */
	private static final String JPEG_FILE_PREFIX = "zula_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * Request codes that onActivityResult switches on. Codes 2 and 3 are handled the same in both
	 * the OK and the cancel branch; they differ only in which picker SelectFromAlbum launched.
	 */
	private static final int APP_REQUEST_TAKE_PICTURE = 1;
	private static final int APP_REQUEST_SELECT_PICTURE = 2;
	private static final int APP_REQUEST_SELECT_PICTURE_ON_KITKAT = 3;
    private static final int APP_REQUEST_SETUP_MAIL = 10;

    /**
     * Key passed to popupManager.require and popupRequired, so the public-URL confirmation dialog
     * shows after the refresh that follows a successful toggle.
     */
    public static final String PUBLIC_URL_POPUP = "PublicUrlPopup";

	/**
	 * Saved-state keys. onSaveInstanceState writes them and restoreFromBundle reads them, so both
	 * sides must use the same constants.
	 */
	public static final String BUNDLE_USER_DETAILS = "BundleUserDetails";
	public static final String BUNDLE_MAIL_VERIFICATION_STATE = "BundleMailVerificationState";
    public static final String BUNDLE_SUGGESTED_GROUP_NAMES = "BundleSuggestedGroupNames";
    public static final String BUNDLE_GROUP_ID = "BundleGroupId";
    public static final String BUNDLE_USER_IS_ADMIN = "BundleUserIsAdmin";

	public static final String BUNDLE_RESULT_CODE = "BundleResultCode";
	public static final String BUNDLE_IS_SUPPORT_ZULA = "BundleIsSupportZula";
	public static final String BUNDLE_IS_CONFERENCE_ZULA = "BundleIsConferenceZula";
	public static final String BUNDLE_PHOTO_PATH = "photoPath";
	public static final String BUNDLE_EDIT_MODE = "EditMode";
    public static final String BUNDLE_IS_ALL_CAN_INVITE = "BundleIsAllCanInvite";

	/**
	 * Extra under which prepareResponse attaches groupDetails to the result intent.
	 */
	public static final String GROUP_DETAILS_EXTRA = "groupDetails";

	/**
	 * Row model for the photo-source dialog in HandleGetPhoto. toString returns the label because
	 * ArrayAdapter shows each item's toString in android.R.id.text1.
	 */
	public static class Item {
		public final String text;
		public final int icon;
		/**
		 * The Integer argument is unboxed into the int field, so passing null would throw a
		 * NullPointerException.
		 */
		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return text;
		}
	}

    /**
     * Path of the picture to upload on the next save. createImageFile sets it before the camera
     * starts, handleSmallAlbumPhoto sets it for a picked image, and a cancelled camera clears it.
     * parseResponse uploads it only when StrUtils.isValid accepts it.
     */
    private String modifiedImagePath;

    //model
    private final GroupDetails groupDetails = new GroupDetails();
    private UserDetails userDetails;
    /**
     * Derived from userDetails by setupMailVerificationState, or forced to Pending after the mail
     * setup screen returns. It picks the mail button label and the explanation text.
     */
    private MailVerificationState mailVerificationState;
    private String groupId;
    /**
     * Gates the admin-only controls in hourglass, setupEditMode and updateDisplayByOwnership, and
     * decides whether the bottom button deletes or leaves the group.
     */
    private boolean userIsAdmin = false;

    //Bundle-related
    private boolean editMode = false;
	/**
	 * Last code given to prepareResponse. The back button sends it again, so a success earlier in
	 * the session still reaches the caller.
	 */
	private int resultCode = 0;
	private boolean isSupportZula = false;
	private boolean isConferenceZula = false;
    private boolean isAllCanInvite = false;

    /**
     * Filled by refreshAndPatchGroupWithSuggestedMailName and forwarded to
     * EmailVerificationActivity by OnSetupMail.
     */
    private String[] suggestedGroupNames = null;

    @Override
    public void onStart() {
	    super.onStart();
	    Log.d(Definitions.LIFECYCLE_TAG, getClass().getSimpleName() + ":onStart");

		// Paired with activityStop in onStop, so each visible period is reported as one start/stop
		// pair.
		EasyTracker.getInstance(this).activityStart(this);
    }

	/**
	 * Holds popup requests such as PUBLIC_URL_POPUP between a toggle and the refresh that reports
	 * it. reset is called on every onStop.
	 */
	private PopupManager popupManager = new PopupManager();

	@Override
	public void onStop() {
		super.onStop();

		popupManager.reset();
		EasyTracker.getInstance(this).activityStop(this);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value written here is read back in restoreFromBundle. The mail state is stored by
        // enum name and restored with MailVerificationState.valueOf.
        outState.putString(BUNDLE_PHOTO_PATH, modifiedImagePath);
        outState.putBoolean(BUNDLE_EDIT_MODE, editMode);
        outState.putInt(BUNDLE_RESULT_CODE, resultCode);
        outState.putBoolean(BUNDLE_IS_SUPPORT_ZULA, isSupportZula);
        outState.putBoolean(BUNDLE_IS_CONFERENCE_ZULA, isConferenceZula);
        outState.putSerializable(BUNDLE_USER_DETAILS, userDetails);
        outState.putString(BUNDLE_MAIL_VERIFICATION_STATE, mailVerificationState.name());
        outState.putStringArray(BUNDLE_SUGGESTED_GROUP_NAMES, suggestedGroupNames);
        outState.putString(BUNDLE_GROUP_ID, groupId);
        outState.putBoolean(BUNDLE_USER_IS_ADMIN, userIsAdmin);
        outState.putBoolean(BUNDLE_IS_ALL_CAN_INVITE, isAllCanInvite);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.d(Definitions.LOG_TAG, String.format("dbg: got %d", resultCode));
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case APP_REQUEST_TAKE_PICTURE: {
                    Log.d(Definitions.LOG_TAG,String.format("dbg: ### saved picture to %s",modifiedImagePath));
                    if (data == null)
                        setThumbnail();
                    else
                        handleSmallCameraPhoto(data);
                    // Broadcasts the written camera file to the media scanner after either preview
                    // path.
                    galleryAddPic();
                    break;
                }
                case APP_REQUEST_SELECT_PICTURE:
                case APP_REQUEST_SELECT_PICTURE_ON_KITKAT:{
                    if (data != null)
                        handleSmallAlbumPhoto(data);
                    else
                        Log.d(Definitions.LOG_TAG,"Photo-picker cancelled");
                    break;
                }
                case APP_REQUEST_SETUP_MAIL: {
                    // This branch runs only when the mail screen returned an intent. The button
                    // then reads "Resend", and a forced refetch picks up the new group mail.
                    if(data!=null) {
                        //We're are definitively in 'Pending' state at this point
                        mailVerificationState = MailVerificationState.Pending;

                        setMailStateButton();
                        updateGroupDetails(true);
                    }
                }

            }
        }
        else {
            switch (requestCode) {
                case APP_REQUEST_TAKE_PICTURE: {
                    // The cancelled camera's empty file is dropped, so no save uploads it.
                    if (modifiedImagePath != null)
                        new File(modifiedImagePath).delete();
                    // Clearing the path makes StrUtils.isValid fail in parseResponse, so the next
                    // save goes through the plain refetch branch with no upload.
                    modifiedImagePath = null;
                    break;
                }
                case APP_REQUEST_SELECT_PICTURE:
                case APP_REQUEST_SELECT_PICTURE_ON_KITKAT: {
                    Log.d(Definitions.LOG_TAG, "Photo-picker cancelled");
                    break;
                }
            }
        }
    }

	/**
	 * A null bitmap, for example from a failed album decode, shows the no_image_dark placeholder
	 * instead of leaving the previous picture on screen.
	 */
	private void updatePhotoButton(Bitmap bitmap)
	{
		ImageView zulaImage = (ImageView)findViewById(R.id.zulaAvatarImage);
	    if (bitmap == null) {
		    Log.d(Definitions.LOG_TAG, "updatePhotoButton Bitmap is null");
		    zulaImage.setImageResource(R.drawable.no_image_dark);
		}
		else {
            Log.d(Definitions.LOG_TAG, String.format("updatePhotoButton Bitmap is %dx%d", bitmap.getWidth(), bitmap.getHeight()));
		    zulaImage.setImageBitmap(bitmap);
		}
	}

	private void setThumbnail() {
		ImageView zulaImage = (ImageView)findViewById(R.id.zulaAvatarImage);
        Point imageSize = getImageSize(zulaImage);
        // The size comes from getImageSize, so an avatar view that has not been laid out yet is
        // asked for 640x640.
        BitmapUtils.offlineReadImageFromUrl(this, modifiedImagePath, zulaImage, imageSize.x, imageSize.y, R.drawable.no_image);
	}

	/**
	 * Uses the bitmap returned in the "data" extra and rotates it by the EXIF orientation read
	 * from the file at modifiedImagePath. For example, ORIENTATION_ROTATE_90 gives a 90-degree
	 * postRotate, so a 160x120 bitmap becomes 120x160. An IOException while reading EXIF leaves
	 * the bitmap unrotated.
	 */
	private void handleSmallCameraPhoto(Intent intent) {
		if(intent != null) {
			Bundle extras = intent.getExtras();
			// With no extras there is no inline bitmap, so the preview falls back to the file the
			// camera wrote.
			if (extras == null) {
				setThumbnail();
				return;
			}
			Bitmap mImageBitmap = (Bitmap) extras.get("data");

			ExifInterface exif = null;
			try {
				exif = new ExifInterface(modifiedImagePath);
				String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				// A missing orientation tag counts as ORIENTATION_NORMAL, so rotationAngle stays 0
				// and no copy is made.
				int orientation = orientString != null ? Integer.valueOf(orientString) : ExifInterface.ORIENTATION_NORMAL;
				Log.e(Definitions.LOG_TAG, "dbg: ### orientation = "+orientation);

				float rotationAngle = 0;

				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotationAngle = 270;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotationAngle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotationAngle = 90;
						break;
					default:
						break;
				}
				// Rotates the image around the center
				if (rotationAngle != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotationAngle);
					// createBitmap with this matrix and filtering returns a rotated copy, which
					// replaces the local reference before updatePhotoButton shows it.
					mImageBitmap = Bitmap.createBitmap(mImageBitmap, 0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight(), matrix, true);
				}
			} catch (IOException e) {
			}

			updatePhotoButton(mImageBitmap);
		}
    }

    @SuppressLint("NewApi")
	private void handleSmallAlbumPhoto(Intent intent) {
        if(intent != null) {
	        String type = intent.getType();
	        // A null or empty type is not rejected and goes on to the path-resolution branch.
	        if(type != null && type.length()>0 && !type.contains("image"))
		        SimpleDialogue.show(this,getString(R.string.app_name),getString(R.string.pick_image));
	        else{
		        String filePath = FileUtils.getPhotoPathConsideringKitkat(this,String.valueOf(intent.getData()));
		        modifiedImagePath = filePath;
		        Bitmap mImageBitmap = BitmapUtils.LoadBitmapFromFileForSending(filePath, 640, 640);
		        updatePhotoButton(mImageBitmap);
	        }
        }
	}

	/**
	 * Sends ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI for modifiedImagePath, so the captured
	 * picture shows up in gallery apps.
	 */
	private void galleryAddPic() {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(modifiedImagePath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}

	/**
	 * Returns the "zula" folder under the public Pictures directory. The mkdirs result is not
	 * checked, so a folder that already exists is simply reused.
	 */
	private File getAlbumDir() {
		File storageDir = null;

			File device_pic_dir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES );
			storageDir = new File(device_pic_dir, "zula");
			storageDir.mkdirs();
        Log.d(Definitions.LOG_TAG, String.format("dbg: ### album dir: %s", storageDir.getAbsolutePath()));
		return storageDir;
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		// createTempFile puts a unique number between the prefix and the suffix, so two shots in
		// the same second get different files. The path is stored before the camera starts because
		// onActivityResult may get no bitmap and must read this file.
		File image = File.createTempFile(imageFileName,JPEG_FILE_SUFFIX,getAlbumDir());
		modifiedImagePath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Returns true only when the device can use a camera, a capture activity exists, the file was
	 * created and the activity was started. An IOException is logged and gives false.
	 */
	private boolean TakePicture()
	{
		boolean result = false;
		if(PlatformQueryUtils.CanUseCamera(this)
                && PlatformQueryUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

	        File photoFile = null;
			try {
				photoFile = createImageFile();
		        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
		        startActivityForResult(takePictureIntent	,APP_REQUEST_TAKE_PICTURE);
                result = true;
			}
			catch (IOException ex) {
		        // Error occurred while creating the File
				Log.d(Definitions.LOG_TAG,ex.getMessage());
			}
		}
		return result;
	}

	private void SelectFromAlbum()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, APP_REQUEST_SELECT_PICTURE);
		}
		else{
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, APP_REQUEST_SELECT_PICTURE_ON_KITKAT);
		}
	}

	/**
	 * Shows / hides the activity indicator and disables / enables the controls accordingly
	 * @param bOn if true - disables the controls and shows the activity indicator with the given title
	 */
	private void hourglass(final boolean bOn, final String title) {
		// Posts to the UI thread so JobManager workers can call it. The avatar is enabled only for
		// an idle admin in edit mode. The name, description and sound switch follow busy state
		// alone, while the invite, join-notification and call switches also need admin.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                findViewById(R.id.zulaAvatarImage).setEnabled(!bOn && userIsAdmin && editMode);
				findViewById(R.id.txtZulaName).setEnabled(!bOn);
				findViewById(R.id.txtZulaMission).setEnabled(!bOn);
                findViewById(R.id.allowPostSoundsButton).setEnabled(!bOn);
                findViewById(R.id.allowAllToInviteButton).setEnabled(!bOn && userIsAdmin);
                findViewById(R.id.notifyWhenMembersJoinButton).setEnabled(!bOn && userIsAdmin);
                findViewById(R.id.allowGroupCallsButton).setEnabled(!bOn && userIsAdmin);
                findViewById(R.id.btnEdit).setVisibility(!bOn && userIsAdmin?View.VISIBLE:View.INVISIBLE);
                // Depends only on userIsAdmin, so the invite block stays visible while busy, with
                // its switch disabled.
                findViewById(R.id.allCanInviteBlock).setVisibility(userIsAdmin?View.VISIBLE:View.GONE);

                //Deletion/leave-zula option hidden while busy
                findViewById(R.id.relBottom).setVisibility(bOn?View.INVISIBLE:View.VISIBLE);

                ImageView imgActInd = (ImageView) findViewById(R.id.actInd);
                TextView tv = (TextView)findViewById(R.id.lblActInd);

                if (bOn) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(title);
                    // The animation background is reassigned and started on each show. When off,
                    // the views are only hidden.
                    imgActInd.setBackgroundResource(R.drawable.loading_animation);
                    AnimationDrawable gyroAnimation = (AnimationDrawable) imgActInd.getBackground();
                    gyroAnimation.start();
                    imgActInd.setVisibility(View.VISIBLE);
                }else {
                    tv.setVisibility(View.INVISIBLE);
                    imgActInd.setVisibility(View.INVISIBLE);
                }
			}
		});
	}


    private void showAlert(String txt) {
        SimpleDialogue.show(this,getString(R.string.app_name),txt);
    }

	private void HandleGetPhoto() {
		takeKeyboardDown();

		// Row order must match the click switch below: 0 launches the camera and 1 the album
		// picker.
		final Item[] items = {
			new Item(getString(R.string.take_photo), R.drawable.icon_take_photo),
			new Item(getString(R.string.select_photo), R.drawable.icon_choose_photo)
		};

		ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(
			this,
			android.R.layout.select_dialog_item,
			android.R.id.text1,
			items
		) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				tv.setTextColor(getResources().getColor(R.color.solid_purple));
				final float scale = getResources().getDisplayMetrics().density;
				// Converts 5dp to pixels, with +0.5f rounding: at density 2.0, 5*2.0+0.5 = 10.5
				// truncates to 10 px; at 1.5, 8.0 gives 8 px.
				int dp5 = (int) (5 * scale + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};

		new AlertDialog.Builder(this)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0: {
							TakePicture();
							break;
						}
						case 1: {
							SelectFromAlbum();
							break;
						}
						}
					}
				}).show();
	}

	/**
	 * The name must be non-empty. The description is required only when
	 * Definitions.features.assertZulaDescription is set. Lengths are checked without trimming, so
	 * a name of spaces passes.
	 */
	private void HandleUpdateZula() {
		EditText tv = (EditText)findViewById(R.id.txtZulaName);
		String name = tv.getText().toString();
		
		if (name.length()==0) {
            showAlert(getString(R.string.please_enter_space_name));
		}
		else {
			EditText tv1 = (EditText)findViewById(R.id.txtZulaMission);
			String mission = tv1.getText().toString();

			if (mission.length()== 0 && Definitions.features.assertZulaDescription) 
            {
                showAlert(getString(R.string.please_enter_space_desc));
            }
			else {
                ZulaUpdateGroupInfo(name,mission);
			}
		}
	}

    /**
     * Builds {"session_token", "group_id", "group_properties":{"name","description"}}, shows the
     * busy indicator and hands the object to SendZulaCommand. If JSON building throws, nothing is
     * sent and the indicator is never shown.
     */
    private void ZulaUpdateGroupInfo(String name, String mission) {
        JSONObject json1 = new JSONObject();
        JSONObject json2 = new JSONObject();
        try {
			String session_token = Session.getInstance().getToken(this);
            json1.put("session_token", session_token);
            json1.put("group_id", groupId);
            json2.put("name", name);
            json2.put("description", mission);
            json1.put("group_properties", json2);
            hourglass(true, getString(R.string.sending_request));
            SendZulaCommand("group_change",json1);
        }
        catch (JSONException e) {;}
    }

	private void updateGroupDetails(final boolean forceUpdate)
	{
		// updateGroupDetailsSync calls DataKeeper.await, so from the main looper the work is moved
		// onto a JobManager job. Callers already on a worker thread run it inline.
		if(Looper.myLooper()==Looper.getMainLooper()){
			new JobManager().submit(new Runnable() {
				@Override public void run() {
					updateGroupDetailsSync(forceUpdate);
				}
			});
		}
		else{
			updateGroupDetailsSync(forceUpdate);
		}
	}

    /**
     * Asks DataKeeper for the details under this group's refresh tag, passing forceUpdate through.
     * A non-null result refills groupDetails, checks the mail, queues the view updates and finally
     * OnDoneUpdatingGroupDetails. A null result leaves the views unchanged. The indicator is
     * switched off once await returns.
     */
    private void updateGroupDetailsSync(final boolean forceUpdate)
    {
	    hourglass(true, getString(R.string.sending_request));
		DataKeeper.getInstance().await(MissionEditorActivity.this, DataKeeperTags.getGroupDetailsRefreshTag(groupId), new FetchGroupDetailsMethod(MissionEditorActivity.this, groupId), new DataKeeper.OnRefreshDoneListener() {
            @Override public void onDone(JSONObject jsonObject) {
                if(jsonObject!=null) {
					groupDetails.fromJson(jsonObject);

	                // try to patch the group mail if it is missing
	                checkAndTryToPatchIfMailIsMissing();

	                populateMiscFieldsByGroupDetails(groupDetails);
	                populateEmailFromGroupDetails(groupDetails);
	                populateAllowInviteFromGroupDetails(groupDetails);
	                populatePublicUrlBlock(groupDetails);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            updateAllowConferenceCallsSwitch();
                            updateNotifyOnUserJoinSwitch();
                        }
                    });
					// runOnUiThread from a worker thread posts in order, so this runs after the
					// switch redraw posted just above.
					runOnUiThread(new OnDoneUpdatingGroupDetails());
                }
            }
        }, forceUpdate);
		hourglass(false,"");
    }

private void updateSoundSwitch() {
    ImageButton soundSwitch = (ImageButton) findViewById(R.id.allowPostSoundsButton);
    // The switch shows "on" when notifications are not quiet, the inverse of the stored flag.
    boolean value = !groupDetails.isQuietPushNotifications();
    soundSwitch.setImageResource(value ? R.drawable.switch_on : R.drawable.switch_off);
}

    private void updateAllowConferenceCallsSwitch() {
        ImageButton groupCallsSwitch = (ImageButton) findViewById(R.id.allowGroupCallsButton);
        // Shows "on" when conference calls are not blocked.
        boolean value = !groupDetails.isBlockConfCalls();
        groupCallsSwitch.setImageResource(value ? R.drawable.switch_on : R.drawable.switch_off);
    }

    private void updateNotifyOnUserJoinSwitch() {
        ImageButton notifyOnJoinSwitch = (ImageButton) findViewById(R.id.notifyWhenMembersJoinButton);
        // Shows "on" when join notifications are not suppressed.
        boolean value = !groupDetails.isBlockNoisePN();
        notifyOnJoinSwitch.setImageResource(value ? R.drawable.switch_on : R.drawable.switch_off);
    }

    private void updateAllowInviteSwitch(GroupDetails groupDetails)
	{
        // Only redraws and re-enables for an admin with valid details, which undoes the disable
        // done in OnAllowAllToInviteListener.
        if(userIsAdmin && groupDetails!=null && groupDetails.isValid()) {
            boolean value = groupDetails.isAllCanInvite();
            ImageButton imageButton = (ImageButton) findViewById(R.id.allowAllToInviteButton);
            imageButton.setImageResource(value ? R.drawable.switch_on : R.drawable.switch_off);
            imageButton.setEnabled(true);
        }
	}
	
	//Parse the response from server
	private void parseResponse(String function, String resp) throws JSONException, IOException {
		// Runs on the SendZulaCommand worker. return_code is compared as the string "200". Only
		// "group_change" gets follow-up work; "group_change_mail" reaches this method under that
		// name and so only gets the analytics call. With a picture pending, the UI leaves edit
		// mode and shows "uploading" while this thread uploads and refetches. Without a picture,
		// the refetch comes first and the UI is updated afterwards.
		if (resp != null && resp.length()>0) {
			JSONObject jsonResult = new JSONObject(resp);
			String returnCode = jsonResult.getString("return_code");
			if (returnCode.equalsIgnoreCase("200")) {
	            Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
		        GoogleAnalytics.GA_TRACK(this, "api", "response",function,0L);
			    if (function.equalsIgnoreCase("group_change")) {
				    Log.d(Definitions.LOG_TAG, "dbg: group id=" + groupId);
				    if (StrUtils.isValid(modifiedImagePath)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
				                editMode = setupEditMode(false);
				                // Passes the current picture URL and timestamp to
				                // BitmapUtils.clearItemOlderThan with 1000L before the new icon is
				                // uploaded.
				                BitmapUtils.clearItemOlderThan(groupDetails.getGroupPictureUrl(), groupDetails.getGroupPictureTimestamp(), 1000L);
				                hourglass(true,getString(R.string.uploading_image));
				                // RESULT_OK is recorded before the upload finishes, so leaving
				                // mid-upload still reports the change.
				                prepareResponse(RESULT_OK);
							}
						});
				        HttpTransactions.uploadImageFile("group_set_icon",
						        Session.getInstance().getToken(this),
						        modifiedImagePath,
						        new HttpTransactions.Attribute("group_id", groupId));

			            updateGroupDetailsSync(true);
                        hourglass(false,"");
		            }
				    else {
                        updateGroupDetailsSync(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hourglass(false,"");
			                    editMode = setupEditMode(false);
				                prepareResponse(RESULT_OK);
                            }
                        });
				    }
			    }
			}
		    else{
			    Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
                hourglass(false, "");
		    	// org.json getString throws a JSONException when "message" is absent.
		    	// SendZulaCommand's catch then shows the connection alert instead of this dialog.
		    	String message = jsonResult.getString("message");
			    Log.e(Definitions.LOG_TAG, "dbg: error message="+message);
                SimpleDialogue.show(this,"Failed to update","Please check that the group description is shorter than 1000 characters");
		    }
		}
	}

	private void clearAllDownloadingBitmaps()
	{
        // Cancels all pending BitmapUtils downloads. onPause calls it on every pause.
        BitmapUtils.clearAllPendingTasks();
	}

	/**
	 * Send information to server and modify the form accordingly
	 * @param function - REST API command id
	 * @param json1 - data, which will be sent
	 */
	protected void SendZulaCommand(final String function,final JSONObject json1) {
        // Each call uses a new DefaultHttpClient on a JobManager job, registers a scheme on port
        // 443 and sets a 10000 ms connect timeout. Any exception, including JSON errors from
        // parseResponse, becomes a "Can not establish connection" alert unless the activity is
        // finishing. The connection manager is always shut down in finally.
        new JobManager().submit(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                client.getConnectionManager().getSchemeRegistry().
                        register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

                HttpResponse response = null;
                try {
                    Log.i(Definitions.LOG_TAG, "dbg:");
                    Log.i(Definitions.LOG_TAG, "dbg: " + function);
                    LogUtils.sens(Definitions.LOG_TAG, "dbg: >>> " + json1.toString());

                    String realFunction = function;
                    if (function.equalsIgnoreCase("group_change_mail")) {
                        realFunction = "group_change";
                    }

                    // Example: function "group_change" gives BASE_URL +
                    // "group_change?request_id=group_change". "group_change_mail" is posted to the
                    // same endpoint.
                    final String url = String.format(Definitions.BASE_URL+"%s?request_id=%s", realFunction, realFunction);
                    HttpPost post = new HttpPost(url);
                    // The JSON body is encoded as UTF-8 and labelled with the server content type
                    // from Definitions.
                    StringEntity se = new StringEntity(json1.toString(), "UTF-8");
                    se.setContentType(new BasicHeader("Content-Type", Definitions.SERVER_CONTENT_TYPE));
                    post.setEntity(se);
                    response = client.execute(post);
                    if (response != null) {
                        InputStream in = response.getEntity().getContent();
                        if (in != null) {
                            String resp = StreamUtils.readToString(in);
                            parseResponse(function, resp);

                        }
                    }
                }
                catch (final Exception e) {
                    e.printStackTrace();
                    final String errMsg = e.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                hourglass(false, "");
                                showAlert("Can not establish connection: " + errMsg);
                            }
                        }
                    });
                }
                finally {
                    client.getConnectionManager().shutdown();
                }
            }
        });
	} 

	@Override 
	public void onPause() {
		takeKeyboardDown();
		clearAllDownloadingBitmaps();
		overridePendingTransition(R.anim.mission_expansion, R.anim.mission_contracting);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Outside edit mode the keyboard is hidden after a 300 ms delay through a Handler created
		// on the UI thread.
		if(!editMode)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					takeKeyboardDown();
				}
			}, 300);

        final String className = getClass().getSimpleName();
		Log.d(Definitions.LOG_TAG, "Resuming "+className);

        // The state is captured before the refresh so the callback can detect a Pending to
        // Verified change and show the verified dialog once.
        final MailVerificationState oldState = this.mailVerificationState;
        // Details are fetched only if no valid copy is held yet. The user details are refreshed on
        // every resume.
        if(!groupDetails.isValid()) updateGroupDetails(false);
        refreshUserDetails(new Runnable() {
            @Override
            public void run() {
                Log.d(Definitions.LOG_TAG, "Resuming " + className + " refresh CB");
                populateEmailFromGroupDetails(groupDetails);

                if(oldState==MailVerificationState.Pending && mailVerificationState==MailVerificationState.Verified) {
                    SimpleDialogue.show(MissionEditorActivity.this, "Verified",getString(R.string.email_verified_successfully),true,null);
                }

                setMailStateButton();
            }
        });

    }

    private void takeKeyboardDown() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm !=null) {
			EditText et = (EditText) findViewById(R.id.txtZulaName);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(Definitions.LIFECYCLE_TAG, getClass().getSimpleName() + ":onCreate");

	    super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.mission_expansion, R.anim.mission_contracting);
		// Stays RESULT_CANCELED until prepareResponse runs, so backing out before any success
		// reports a cancel.
		resultCode = RESULT_CANCELED;
		setContentView(R.layout.mission_editor);
        String recString = null;
        userIsAdmin = false;
		Bundle data = getIntent().getExtras();
		if(data!=null) {
	        recString = data.getString("zulaRec");
	        userIsAdmin = data.getBoolean("isAdmin", false);
			isSupportZula = data.getBoolean("isSupportZula", false);
			isConferenceZula = data.getBoolean("isConferenceZula", false);
	        getUserDetailsFromDataKeeper();
        }
		editMode = false;
		// Runs after the extras are read, so saved values such as editMode, groupId and
		// userIsAdmin override the intent on recreation.
		restoreFromBundle(savedInstanceState);

		if(recString!=null && recString.length()!=0) {
            JSONObject zulaJsonRec;

            try {
                zulaJsonRec = new JSONObject(recString);
                // groupId must be set before updateGroupDetails, since every fetch and post is
                // keyed by it.
                groupId = JsonParser.getString(zulaJsonRec,"group_id");
            } catch (JSONException e1) {
	            finishWithAnimation();
	            return;
            }

	        updateGroupDetails(false);

			Log.d(Definitions.LOG_TAG, "dbg: isAdmin: " + (userIsAdmin ? "yes" : "no"));
			Log.d(Definitions.LOG_TAG, "dbg: rec: " + zulaJsonRec);
			// The name and description from the record fill both the label and the edit field.
			// populateMiscFieldsByGroupDetails overwrites them once fresh details arrive.
			EditText ev = (EditText) findViewById(R.id.txtZulaName);
	        TextView zulaName = (TextView) findViewById(R.id.valZulaName);
	        String name =JsonParser.getString(zulaJsonRec,"name");
	        ev.setText(name);
	        zulaName.setText(name);

	        final EditText ev1 = (EditText) findViewById(R.id.txtZulaMission);
	        TextView zulaMission = (TextView) findViewById(R.id.valZulaMission);
            String mission = JsonParser.getString(zulaJsonRec, "description");
            ev1.setText(mission);
            zulaMission.setText(mission);

		    // groupDetails may still be empty here. OnDoneUpdatingGroupDetails calls refreshAvatar
		    // again after the fetch.
		    refreshAvatar(R.drawable.no_image);

			findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					takeKeyboardDown();
					// Resends the stored code, which rebuilds the result intent with the latest
					// groupDetails.
					prepareResponse(resultCode);
					finishWithAnimation();
				}
			});

			findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    // The preference is set before the connectivity check, so even an offline tap
                    // marks the spaces list for refresh.
                    Preferences.setBooleanPref(MissionEditorActivity.this,"needRefreshMySpaces",true);
                    if (!NetworkState.isConnected(MissionEditorActivity.this)) {
                        Toasts.GlobShowToast(MissionEditorActivity.this, R.string.toast_no_internet);
                    }
                    else {
	                    BitmapUtils.clearItemOlderThan(groupDetails.getGroupPictureUrl(), groupDetails.getGroupPictureTimestamp(), 1000L);
	                    // The first tap enters edit mode and focuses the name field. The second
	                    // tap validates and sends the change.
	                    if (editMode) {
                            HandleUpdateZula();
                        } else {
                            editMode = setupEditMode(true);
                            findViewById(R.id.txtZulaName).requestFocus();
                        }
                    }
				}
			});

            findViewById(R.id.zulaAvatarImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HandleGetPhoto();
                    }
                });

             findViewById(R.id.deleteZulaButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!NetworkState.isConnected(MissionEditorActivity.this)) {
                            Toasts.GlobShowToast(MissionEditorActivity.this, R.string.toast_no_internet);
                        }
                        else {
	                        if (userIsAdmin)
                                askAboutDeletingZula();
	                        else
                                askAboutLeavingZula();
                        }
                    }
            });

			setupAudiblePushNotificationsSwitch();
            setupAllowUserJoinNotificationSwitch();
			setupAllowConferenceCallSwitch();
            setupAllowAllToInviteSwitch();

			boolean zulaMailEnabled = Preferences.getBooleanPref(MissionEditorActivity.this, "MailUIEnabled", false);
			// The mail block shows only when the "MailUIEnabled" preference is true and the user
			// is an admin or the group is neither support nor conference. For example, a non-admin
			// in a support group does not see it.
			if(zulaMailEnabled&&(userIsAdmin||(!isSupportZula && !isConferenceZula)))
				zulaMailEnabled = true;
			else
				zulaMailEnabled = false;
			findViewById(R.id.zulaMailContainer).setVisibility(zulaMailEnabled?View.VISIBLE:View.GONE);
			findViewById(R.id.zulaMailStatus).findViewById(R.id.zulaMailStatus).setOnClickListener(new OnSetupMail());

			// The return value is ignored because editMode already holds the value from the extras
			// or the saved state.
			setupEditMode(editMode);
			updateDisplayByOwnership();
			hourglass(false,"");

            // The state is computed from the cached user details before setupMailBlock labels the
            // button and fills the explanation.
            setupMailVerificationState(userDetails);
            setupMailBlock();

		}
	    else
	    	finishWithAnimation();
	}

	/**
	 * On first creation the bundle is null and nothing changes. Every key is logged, and a failure
	 * while logging, such as a null value, is swallowed.
	 */
	private void restoreFromBundle(Bundle bundle) {
		if(bundle!=null) {
			modifiedImagePath = bundle.getString(BUNDLE_PHOTO_PATH);
			editMode = bundle.getBoolean(BUNDLE_EDIT_MODE);
			resultCode = bundle.getInt(BUNDLE_RESULT_CODE);
			isSupportZula = bundle.getBoolean(BUNDLE_IS_SUPPORT_ZULA);
			isConferenceZula = bundle.getBoolean(BUNDLE_IS_CONFERENCE_ZULA);
			userDetails = (UserDetails) bundle.getSerializable(BUNDLE_USER_DETAILS);
			mailVerificationState = MailVerificationState.valueOf(bundle.getString(BUNDLE_MAIL_VERIFICATION_STATE));
            suggestedGroupNames = bundle.getStringArray(BUNDLE_SUGGESTED_GROUP_NAMES);
            groupId = bundle.getString(BUNDLE_GROUP_ID);
            userIsAdmin = bundle.getBoolean(BUNDLE_USER_IS_ADMIN);
            isAllCanInvite = bundle.getBoolean(BUNDLE_IS_ALL_CAN_INVITE);

			for (String key: bundle.keySet()) {
				try {
					Log.d(Definitions.LOG_TAG, this.getClass().getSimpleName() + ": Bundle key " + key + " = " + bundle.get(key).toString());
				} catch (Exception ignored) {}
			}
		}
	}

	private void getUserDetailsFromDataKeeper() {
        // Reads the "UserDetails" JSON cached in DataKeeper. refreshUserDetails later replaces it
        // with fresh data.
        JSONObject userDetailsJson = DataKeeper.getInstance().load("UserDetails");
        userDetails = new UserDetails().fromJson(userDetailsJson);
    }

    /**
     * Clears BitmapUtils' entry for the current picture URL and timestamp, then loads the picture
     * sized by getImageSize, showing defaultResource when there is none.
     */
    private void refreshAvatar(int defaultResource) {
        ImageView imageView = (ImageView) findViewById(R.id.zulaAvatarImage);
        String picUrl = groupDetails.getGroupPictureUrl();
        Point imageSize = getImageSize(imageView);
        BitmapUtils.clearItemOlderThan(picUrl, groupDetails.getGroupPictureTimestamp(), 1000L);
        BitmapUtils.offlineReadImageFromUrl(MissionEditorActivity.this, picUrl, imageView, imageSize.x, imageSize.y, defaultResource);
    }

    /**
     * The handler disables the button, redraws it from groupDetails, which still holds the old
     * value, and shows the indicator before posting the job. The job sends the opposite of the
     * current quiet flag: if isQuietPushNotifications is false it sends pn_sound_off true. The
     * refetch that follows redraws the switch, and the indicator's off call re-enables the button.
     */
    private class SoundSwitchHandler implements View.OnClickListener{

        private Runnable postUpdateToServer = new Runnable() {
            @Override
            public void run() {
                GroupTransport groupTransport = new GroupTransport();
                String sessionToken = Session.getInstance().getToken(MissionEditorActivity.this);
                try {
                    JSONObject properties = new JSONObject().put("pn_sound_off",!groupDetails.isQuietPushNotifications());
                    groupTransport.groupMemberChange(sessionToken,groupId,properties);
                } catch (JSONException ignored) {}

                updateGroupDetails(true);
            }
        };

        @Override
        public void onClick(View v) {
            v.setEnabled(false);

            updateSoundSwitch();

            hourglass(true,getString(R.string.sending_request));
            new JobManager().submit(postUpdateToServer);
        }
    }

    private void setupAudiblePushNotificationsSwitch()
	{
		ImageButton soundSwitch = (ImageButton)findViewById(R.id.allowPostSoundsButton);
		soundSwitch.setOnClickListener(new SoundSwitchHandler());

		boolean quietPushNotificationsOn = groupDetails.isQuietPushNotifications();
		soundSwitch.setImageResource(!quietPushNotificationsOn ? R.drawable.switch_on : R.drawable.switch_off);
	}

    /**
     * Sends block_conf_calls as the inverse of the current value, then refetches. hourglass(false)
     * re-enables the button only for admins.
     */
    private class AllowGroupCallsHandler implements View.OnClickListener{

        private Runnable postUpdateToServer = new Runnable() {
            @Override
            public void run() {
                GroupTransport groupTransport = new GroupTransport();
                String sessionToken = Session.getInstance().getToken(MissionEditorActivity.this);
                groupTransport.postGroupChange(sessionToken,groupId,new Attribute("block_conf_calls",!groupDetails.isBlockConfCalls()));
                updateGroupDetails(true);
            }
        };

        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            updateAllowConferenceCallsSwitch();
            hourglass(true,getString(R.string.sending_request));

            new JobManager().submit(postUpdateToServer);
        }
    }

    /**
     * Sends suppress_noise_pns as the inverse of isBlockNoisePN, then refetches like the other
     * switches.
     */
    private class AllowNotificationOnUserJoinHandler implements View.OnClickListener {

        private Runnable postUpdateToServer = new Runnable() {
            @Override
            public void run() {
                GroupTransport groupTransport = new GroupTransport();
                String sessionToken = Session.getInstance().getToken(MissionEditorActivity.this);
                groupTransport.postGroupChange(sessionToken,groupId,new Attribute("suppress_noise_pns",!groupDetails.isBlockNoisePN()));
                updateGroupDetails(true);
            }
        };

        @Override
        public void onClick(View v) {
            v.setEnabled(false);
            updateNotifyOnUserJoinSwitch();
            hourglass(true,getString(R.string.sending_request));

            new JobManager().submit(postUpdateToServer);

        }
    }

    private void setupAllowUserJoinNotificationSwitch()
    {
        // The image here reflects groupDetails as it is at onCreate. updateNotifyOnUserJoinSwitch
        // redraws it after each fetch.
        ImageButton button = (ImageButton)findViewById(R.id.notifyWhenMembersJoinButton);
        button.setOnClickListener(new AllowNotificationOnUserJoinHandler());

        boolean on = groupDetails.isBlockNoisePN();
        button.setImageResource(!on? R.drawable.switch_on : R.drawable.switch_off);
    }
	private void setupAllowConferenceCallSwitch()
	{
		// The initial image comes from isBlockConfCalls. updateAllowConferenceCallsSwitch redraws
		// it after each fetch.
		ImageButton button = (ImageButton)findViewById(R.id.allowGroupCallsButton);
		button.setOnClickListener(new AllowGroupCallsHandler());

		boolean on = groupDetails.isBlockConfCalls();
		button.setImageResource(!on? R.drawable.switch_on : R.drawable.switch_off);
	}

private void setupAllowAllToInviteSwitch() {
        ImageButton enableSwitch = (ImageButton)findViewById(R.id.allowAllToInviteButton);

        View allCanInviteBlock = findViewById(R.id.allCanInviteBlock);
        // Non-admins never see this block. For admins the switch is redrawn by
        // updateAllowInviteSwitch after each fetch.
        allCanInviteBlock.setVisibility(userIsAdmin?View.VISIBLE:View.GONE);

        enableSwitch.setOnClickListener(new OnAllowAllToInviteListener());
        boolean allow = groupDetails.isAllCanInvite();
        enableSwitch.setImageResource(allow ? R.drawable.switch_on : R.drawable.switch_off);
    }


    // detect correct size to display in UI element, falling back to 640x640 when the view is not measured yet
    private Point getImageSize(ImageView imageView) {
        Point imageSize = new Point(imageView.getWidth(),imageView.getHeight());
        Log.d(Definitions.LOG_TAG, String.format("getImageSize: imageViewSize: %dx%d", imageSize.x,imageSize.y));
        // Either dimension being zero triggers the fallback, so a 300x0 view still yields 640x640.
        if(imageSize.x==0 || imageSize.y==0)
            imageSize = new Point(640,640);
        Log.d(Definitions.LOG_TAG, String.format("getImageSize: Final size: %dx%d", imageSize.x,imageSize.y));
        return imageSize;
    }

    /**
     * Stores the code so the back button can resend it, and sets an intent carrying the current
     * groupDetails. Called with RESULT_OK after a successful fetch or save, and with the
     * StreamActivity delete or leave codes.
     */
    private void prepareResponse(int resultCode) {
		this.resultCode = resultCode;
		Intent intent = new Intent().putExtra(GROUP_DETAILS_EXTRA, groupDetails);
		setResult(resultCode,intent);
	}

	/**
	 * "Yes" sets the delete result and finishes; "No" does nothing. The dialog is shown only while
	 * the activity is not finishing.
	 */
	private void askAboutDeletingZula() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.app_name));
        dlg.setIcon(R.drawable.ic_launcher);

        dlg.setMessage(getResources().getString(R.string.want_to_delete_space));
        dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // result code for deleting the space
                prepareResponse(StreamActivity.APP_RESULT_DELETE_ZULA);
                finishWithAnimation();
            }
        });
        dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
            
        dlg.create();
        if(!isFinishing())
        	dlg.show();
    }

	/**
	 * Same as the delete dialog but with the leave wording and the APP_RESULT_LEAVE_ZULA code.
	 */
	private void askAboutLeavingZula() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.app_name));
        dlg.setIcon(R.drawable.ic_launcher);

        dlg.setMessage(getResources().getString(R.string.want_to_leave_space));
        dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // result code for leaving the space
                prepareResponse(StreamActivity.APP_RESULT_LEAVE_ZULA);
                finishWithAnimation();
            }
        });
        dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
            
        dlg.create();
        if(!isFinishing())
        	dlg.show();
    }

    private void updateDisplayByOwnership() {
	    // The join-notification and call containers need both admin rights and their feature flag
	    // in Definitions.features.
	    findViewById(R.id.notifyWhenMembersJoinContainer).setVisibility(userIsAdmin&&Definitions.features.enableNotifyWhenMembersJoinSwitchOnMission?View.VISIBLE:View.GONE);
        findViewById(R.id.allowGroupCallsContainer).setVisibility(userIsAdmin&&Definitions.features.enableGroupCallsSwitchOnMission?View.VISIBLE:View.GONE);

        if (userIsAdmin) {
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
            TextView tv=(TextView)findViewById(R.id.deleteZulaButton);
            tv.setText(getString(R.string.delete_space));
        }
        else {
	        // Non-admins of a support group get neither the edit nor the bottom button. Other
	        // non-admins get a centred "leave" button, whose new layout params replace any rules
	        // it had before.
	        if(isSupportZula) {
		        findViewById(R.id.btnEdit).setVisibility(View.GONE);
                findViewById(R.id.deleteZulaButton).setVisibility(View.GONE);
	        }
	        else {
                findViewById(R.id.btnEdit).setVisibility(View.GONE);
                TextView tv = (TextView) findViewById(R.id.deleteZulaButton);
                tv.setText(getString(R.string.leave_space));
		        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		        tv.setLayoutParams(layoutParams);
	        }
        }
    }

    /**
     * Swaps each field between its EditText and TextView, and shows the underlines only while
     * editing. It returns its argument so callers can write editMode = setupEditMode(x).
     */
    private boolean setupEditMode(boolean newEditMode) {
	    //button updates
	    findViewById(R.id.btnEdit).setBackgroundResource(newEditMode?R.drawable.icon_edit_done: R.drawable.icon_edit);

	    //name updates
	    findViewById(R.id.txtZulaName).setVisibility(newEditMode? View.VISIBLE: View.GONE);
	    findViewById(R.id.valZulaName).setVisibility(newEditMode? View.GONE: View.VISIBLE);
	    findViewById(R.id.underlineName).setVisibility(newEditMode? View.VISIBLE: View.GONE);

	    //mission updates
	    findViewById(R.id.txtZulaMission).setVisibility(newEditMode? View.VISIBLE: View.GONE);
	    findViewById(R.id.valZulaMission).setVisibility(newEditMode? View.GONE: View.VISIBLE);
	    findViewById(R.id.underlineMission).setVisibility(newEditMode ? View.VISIBLE : View.GONE);

	    ImageView zulaImage = (ImageView)findViewById(R.id.zulaAvatarImage);
	    // The avatar opens the photo dialog only for an admin in edit mode.
	    zulaImage.setEnabled(newEditMode && userIsAdmin);

		return newEditMode;
    }


    private void finishWithAnimation() {
		// The transition is overridden after finish so the closing animation uses the same pair as
		// opening.
		finish();
		overridePendingTransition(R.anim.mission_expansion, R.anim.mission_contracting);
    }

    /**
     * Filled by setupMailExplanationWordingMap. A state with no entry, such as Unknown, falls back
     * to the clear-mail explanation when displayed.
     */
    private final HashMap<MailVerificationState, String> stateExplanationMap = new HashMap<MailVerificationState, String>();

    private void setupMailBlock() {
        setupMailExplanationWordingMap();
        setMailStateButton();
        populateEmailFromGroupDetails(groupDetails);
    }

    private void setupMailExplanationWordingMap() {
        stateExplanationMap.put(MailVerificationState.TabulaRasa,getString(R.string.mission_clear_mail_explanation));
        stateExplanationMap.put(MailVerificationState.Pending, getString(R.string.mission_pending_mail_explanation));
        stateExplanationMap.put(MailVerificationState.Verified, getString(R.string.mission_verified_mail_explanation));
    }

    /**
     * Called from onCreate on the UI thread and from the DataKeeper callback, hence synchronized.
     * Pending takes precedence: a user with both pending and verified addresses is Pending. A null
     * record leaves the state unchanged.
     */
    private synchronized void setupMailVerificationState(UserDetails userDetailsRecord) {
        if (userDetailsRecord != null) {
            if (userDetailsRecord.getPendingMails().length > 0) {
                mailVerificationState = MailVerificationState.Pending;
            }
            else if (userDetailsRecord.getVerifiedEmails().length > 0) {
                mailVerificationState = MailVerificationState.Verified;
            }
            else {
                mailVerificationState = MailVerificationState.TabulaRasa;
            }
        }
    }

    private void populateMiscFieldsByGroupDetails(final GroupDetails groupDetails) {
        // Overwrites the edit fields too, so a refresh that lands while editing replaces the typed
        // text.
        if(groupDetails.isValid()){
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    ((TextView) findViewById(R.id.valZulaName)).setText(groupDetails.getGroupName());
                    ((EditText) findViewById(R.id.txtZulaName)).setText(groupDetails.getGroupName());
	                ((TextView) findViewById(R.id.valZulaMission)).setText(groupDetails.getGroupMission());
	                ((EditText) findViewById(R.id.txtZulaMission)).setText(groupDetails.getGroupMission());
                }
       		});
        }
    }

    private void populateEmailFromGroupDetails(final GroupDetails groupDetails) {
        if(groupDetails.isValid()){
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if(!isFinishing()) {
                        TextView textView = (TextView) findViewById(R.id.zulaMailSpec);
                        // The address is shown only when Verified. INVISIBLE keeps its layout
                        // space otherwise.
                        textView.setVisibility(mailVerificationState == MailVerificationState.Verified ? View.VISIBLE : View.INVISIBLE);
                        textView.setText(groupDetails.getWholeEmail());

                        TextView explanationLine = (TextView) findViewById(R.id.zulaMailExplanation);
                        String explanationText = stateExplanationMap.get(mailVerificationState);
                        if(explanationText==null)
                            explanationText = getString(R.string.mission_clear_mail_explanation);
                        explanationLine.setText(explanationText);
                    }
                }
            });
        }
    }

    private void populateAllowInviteFromGroupDetails(final GroupDetails groupDetails)
    {
        // Skips null or invalid details. The finishing check avoids touching views after finish.
        if(groupDetails!=null && groupDetails.isValid()) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if(!isFinishing()) {
                        updateAllowInviteSwitch(groupDetails);
                    }
                }
            });
        }
    }

	private void populatePublicUrlBlock(final GroupDetails groupDetails)
	{
		if(groupDetails!=null && groupDetails.isValid()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
	                if(!isFinishing()) {
		                // Support groups hide the whole block. Only admins see and can press the
		                // toggle. The share button is enabled when the URL is open or the user is
		                // not an admin, so a non-admin tapping a closed URL gets the "Can not
		                // share" dialog. The confirmation popup shows only when
		                // OnPublicUrlEnableButton requested it.
		                findViewById(R.id.publicZulaUrlContainer).setVisibility(isSupportZula ? View.GONE : View.VISIBLE);
		                ImageButton enableButton = (ImageButton) findViewById(R.id.publicUrlEnable);
		                enableButton.setEnabled(userIsAdmin);
		                enableButton.setVisibility(userIsAdmin?View.VISIBLE:View.INVISIBLE);
		                boolean isOpen = groupDetails.isOpen();
		                enableButton.setImageResource(isOpen ? R.drawable.switch_on : R.drawable.switch_off);
		                enableButton.setOnClickListener(new OnPublicUrlEnableButton());

		                TextView shareButton = (TextView) findViewById(R.id.publicZulaShare);
		                shareButton.setOnClickListener(isOpen ? new OnPublicUrlShareListener() : new OnPublicUrlShareDisabledListener());
		                shareButton.setEnabled(isOpen || !userIsAdmin);
		                shareButton.setTextColor(getResources().getColor(isOpen ? R.color.solid_purple : R.color.solid_grey));

		                if (popupManager.popupRequired(PUBLIC_URL_POPUP)) {
			                SimpleDialogue.show(MissionEditorActivity.this, "Done", (isOpen ? "Enabled" : "Disabled") + " " + getString(R.string.public_space_url), true, null);
		                }
	                }
                }
            });
        }
	}

    private void checkAndTryToPatchIfMailIsMissing()
    {
        // Acts only on valid details whose email name or domain is missing, and only for admins.
        // The chain suggests a name, posts it, refetches, and finally hides the indicator and
        // refills the email on the UI thread.
        if(groupDetails.isValid() &&
            !StrUtils.allValid(groupDetails.getGroupEmail(),groupDetails.getGroupEmailDomain())){

            final Runnable onUpdatedGroup = new Runnable() {
                @Override public void run() {
                    try {
                        hourglass(false,"");
                        populateEmailFromGroupDetails(groupDetails);
                    }
                    catch (Exception ignored) {}
                }
            };

            if(userIsAdmin){
                hourglass(true,getString(R.string.sending_request));
                refreshAndPatchGroupWithSuggestedMailName(new Runnable() {
                    @Override public void run() {
                        runOnUiThread(onUpdatedGroup);
                    }
                });
            }
        }
    }

    private void refreshAndPatchGroupWithSuggestedMailName(final Runnable onDone) {
        // Runs on a JobManager job. Suggestions are requested for the current group name. onDone
        // runs whether or not a suggestion was found, so the indicator is always cleared.
        new JobManager().submit(new Runnable() {
            @Override public void run() {
                String sessionToken = Session.getInstance().getToken(MissionEditorActivity.this);
                JSONObject suggestedNamesJson = new GroupTransport().suggestMailNames(sessionToken,groupDetails.getGroupName());
                //Note that only the first suggestion is used
                suggestedGroupNames = JsonParser.parseStringArray(suggestedNamesJson,"suggestions");
                if (suggestedGroupNames != null && suggestedGroupNames.length > 0)
                    updateGroupEmail(suggestedGroupNames[0]);
	            if (onDone != null) {
		            onDone.run();
	            }
            }
        });
    }

    private void updateGroupEmail(String suggestedMailName) {
        String sessionToken = Session.getInstance().getToken(MissionEditorActivity.this);
        // Only the part before the first "@" is sent: "team@host" posts "team", and a string
        // without "@" is sent whole. The refetch then runs inline because this is a worker thread.
        new GroupTransport().postGroupChange(sessionToken, groupId, new Attribute("mail_name",suggestedMailName.split("@")[0]));
        updateGroupDetails(true);
    }

    private void refreshUserDetails(final Runnable runOnUIThreadWhenDone) {
        // On a non-null result it replaces userDetails, recomputes the mail state and posts the
        // callback to the UI thread. A null result means the callback never runs.
        DataKeeper.getInstance().postRefresh(this, "UserDetails", new FetchUserDetailsMethod(this), new DataKeeper.OnRefreshDoneListener() {
            @Override public void onDone(JSONObject jsonObject) {
                if(jsonObject!=null) {
                    userDetails = new UserDetails().fromJson(jsonObject);
                    setupMailVerificationState(userDetails);
                    runOnUiThread(runOnUIThreadWhenDone);
                }
            }
        });
    }

	private void setMailStateButton() {
		TextView buttonTextView = (TextView) findViewById(R.id.zulaMailStatus);
		// Unknown or null states leave the label "Unavailable".
		String buttonLabel = "Unavailable";
		if(mailVerificationState==MailVerificationState.Verified)
			buttonLabel = "Copy";
		else if(mailVerificationState==MailVerificationState.Pending)
			buttonLabel = "Resend";
		else if(mailVerificationState==MailVerificationState.TabulaRasa)
			buttonLabel = "Setup";
		buttonTextView.setText(buttonLabel);
	}

    private class OnSetupMail implements View.OnClickListener {
        @Override public void onClick(View v) {
            DataKeeper dataKeeper = DataKeeper.getInstance();
            // With an Unknown state it refreshes the user details, and the callback stores them
            // and relabels the button from the current state. TabulaRasa or Pending opens
            // EmailVerificationActivity, whose result arrives as APP_REQUEST_SETUP_MAIL. Verified
            // copies the shown address to the clipboard.
            if(mailVerificationState == MailVerificationState.Unknown) {
                dataKeeper.postRefresh(MissionEditorActivity.this,
                        "UserDetails",
                        new FetchUserDetailsMethod(MissionEditorActivity.this),
                        new DataKeeper.OnRefreshDoneListener() {
                    @Override
                    public void onDone(JSONObject jsonObject) {
                        if(jsonObject!=null) {
                            userDetails = new UserDetails().fromJson(jsonObject);
                            setMailStateButton();
                        }
                    }
                });
            }
            if(mailVerificationState==MailVerificationState.TabulaRasa || mailVerificationState==MailVerificationState.Pending){
	            Intent intent = new Intent(MissionEditorActivity.this, EmailVerificationActivity.class);
	            intent.putExtra("groupDetailsStructure", groupDetails);
	            intent.putExtra("StateOfVerification", mailVerificationState.name());
	            intent.putExtra("SuggestedGroupNames", suggestedGroupNames);
	            intent.putExtra("MissionModeExtra",true);
                startActivityForResult(intent, APP_REQUEST_SETUP_MAIL);
            }
            else if(mailVerificationState==MailVerificationState.Verified){
                TextView zulaMailSpec = (TextView) findViewById(R.id.zulaMailSpec);
                CharSequence text = zulaMailSpec.getText();
                ClipboardUtils.copyText(MissionEditorActivity.this, text);
                SimpleDialogue.show(MissionEditorActivity.this, "Done", getString(R.string.space_email_address_copied), true, null);
            }
        }
    }

    private class OnPublicUrlShareListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            OptionsSelectionDialogue dialogue = new OptionsSelectionDialogue(v.getContext());

			// The same group URL feeds all four share targets. The subject and body are built from
			// format strings with the group name.
			final String linkToShare = groupDetails.getZulaUrl();
            final String postSubject = String.format(getString(R.string.public_url_share_subject_format), groupDetails.getGroupName());
            final String postHtmlBody = String.format(getString(R.string.join_me_in_space_format),groupDetails.getGroupName(),linkToShare);

            dialogue.show(
                    new OptionsSelectionDialogue.Item(0,getString(R.string.share_via_email),new EmailShareRunnable(v.getContext(),postSubject,postHtmlBody)),
                    new OptionsSelectionDialogue.Item(0,getString(R.string.share_via_facebook),new FacebookShareRunnable(MissionEditorActivity.this,getString(R.string.please_join_me_in_the_space),groupDetails.getGroupName(),linkToShare)),
                    new OptionsSelectionDialogue.Item(0,getString(R.string.share_via_twitter),new TwitterShareRunnable(v.getContext(),getString(R.string.please_join_me_in_space_format),groupDetails.getGroupName(),linkToShare)),
                    new OptionsSelectionDialogue.Item(0,getString(R.string.copy_to_clipboard),new ClipboardShareRunnable(v.getContext(),linkToShare))
            );
        }
    }

	private class OnPublicUrlEnableButton implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // The current value is read on the UI thread before the job, and the job posts its
            // inverse. On success the popup is requested and the forced refresh redraws the block
            // and shows it. On failure the block is redrawn from the unchanged details. No busy
            // indicator is shown during this request.
            final boolean oldState = groupDetails.isOpen();

            new JobManager().submit(new Runnable() {
                @Override public void run() {
                    TransportResult transportResult = new GroupTransport().postGroupChange(Session.getInstance().getToken(v.getContext()),groupId,new Attribute("is_open",!oldState));
                    if(transportResult.isSuccess()) {
                        popupManager.require(PUBLIC_URL_POPUP); //request popup display once the group details are refreshed
                        updateGroupDetailsSync(true);
                    }
                    else{
                        //Refresh button
                        populatePublicUrlBlock(groupDetails);
                    }
                }
            });
        }
    }

    private class OnPublicUrlShareDisabledListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Bound by populatePublicUrlBlock while the public URL is closed.
			SimpleDialogue.show(MissionEditorActivity.this, "Can not share", getString(R.string.public_url_has_not_been_shared));
		}
	}

    private class OnAllowAllToInviteListener implements View.OnClickListener {
        @Override public void onClick(View v) {
			v.setEnabled(false);
            final ImageButton pseudoSwitch = (ImageButton)v;
            // The target value is computed on the UI thread from the current details, before the
            // job can change them. On failure populateAllowInviteFromGroupDetails redraws and
            // re-enables the unchanged switch. The indicator is cleared in both cases.
            final boolean newState = !groupDetails.isAllCanInvite();

	        hourglass(true,getString(R.string.sending_request));
            new JobManager().submit(new Runnable() {
                @Override public void run() {
                    TransportResult result = new GroupTransport().postGroupChange(Session.getInstance().getToken(pseudoSwitch.getContext()),groupId,new Attribute("all_can_invite", newState));
                    if(result.isSuccess()) {
                        updateGroupDetailsSync(true);
                    }
	                 else
                        populateAllowInviteFromGroupDetails(groupDetails);
	                hourglass(false, "");
                }
            });
        }
    }

	private class OnDoneUpdatingGroupDetails implements Runnable {
		@Override
		public void run() {
			// Runs after each successful fetch. It redraws the avatar and sound switch, clears the
			// indicator and records RESULT_OK, so the caller receives the refreshed details even
			// when the user only presses back.
			if(!isFinishing()) {
				refreshAvatar(R.drawable.no_image);
				updateSoundSwitch();
				hourglass(false,"");
				prepareResponse(RESULT_OK);
			}
		}
	}
}
