/*
 * Collects the parts of one post (text, mentions, shout and poll flags, one picture attachment and
 * one link or file record) and hands them back to the launching activity as a result intent built
 * from an OutgoingPostContent. onCreate reads the target group or one-on-one colleague from intent
 * extras, wires the toolbar buttons and animates the panel open. Each button either flips a flag
 * or starts a picker activity, and onActivityResult writes the picker's answer into the shared
 * fields photoPath, attachmentStore, mentions and membersList. After each change
 * updateBottomButtons redraws the whole toolbar from those fields. Sending or cancelling sets the
 * result first, then collapse plays the closing animation and finishes the activity on its last
 * frame.
 */
package com.belrarex.zula.activities.composers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.AddWebLinkActivity;
import com.belrarex.zula.activities.DropBoxActivity;
import com.belrarex.zula.activities.SelectMembersActivity;
import com.belrarex.zula.activities.composers.ComposersCommon.AttachmentStore;
import com.belrarex.zula.activities.google_drive.GoogleDriveActivity;
import com.belrarex.zula.activities.google_drive.GoogleDriveFileDescriptor;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.server_interface.types.GroupListItem;
import com.belrarex.zula.model.server_interface.types.MemberItem;
import com.belrarex.zula.model.server_interface.types.MentionRecord;
import com.belrarex.zula.model.server_interface.types.OutgoingPostContent;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.EditTextUtils;
import com.belrarex.zula.utils.ExifUtils;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.PlatformQueryUtils;
import com.belrarex.zula.utils.Sounds;
import com.belrarex.zula.utils.dex_assets.DexAssetLoader;
import com.belrarex.zula.utils.imaging.ImageFetcher;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * This activity is used to accumulate needed data for creating a post, then it
 * prepares the data and returns it to its parent activity.
 */
public class ComposePostActivity extends Activity {
	/**
	 * Intent extra keys read in onCreate: the member list (group mode only), the group record
	 * (group mode) and the colleague record (one-on-one mode).
	 */
	public static final String ZULA_MEMBERS_EXTRA = "zulaMembersExtra";
	public static final String ZULA_REC_EXTRA = "zulaRecExtra";
	public static final String USER_REC_EXTRA = "UserRecExtra";

	/**
	 * Request codes that onActivityResult switches on; the two picture-selection codes share one
	 * branch with the camera code.
	 */
	private static final int APP_REQUEST_TAKE_PICTURE = 1;
	private static final int APP_REQUEST_SELECT_PICTURE = 2;
	private static final int APP_REQUEST_SELECT_MEMBERS = 3;
	private static final int APP_REQUEST_ADD_WEB_LINK = 4;
	private static final int APP_REQUEST_DROPBOX = 5;
	private static final int APP_REQUEST_GOOGLE_DRIVE = 6;
	private static final int APP_REQUEST_SELECT_PICTURE_ON_KITKAT = 7;

	/**
	 * When this extra is true, the stream id and title come from the colleague record, and the
	 * mention, shout and poll controls are hidden.
	 */
	public static final String IS_ONE_ON_ONE_EXTRA = "IsOneOnOneExtra";
	/**
	 * Camera file names are this prefix, a yyyyMMdd_HHmmss timestamp, an underscore, digits chosen
	 * by File.createTempFile, then this suffix.
	 */
	private static final String JPEG_FILE_PREFIX = "zula_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * Group id in group mode or the colleague's user id in one-on-one mode; passed to the member
	 * selector.
	 */
	private String streamId;
	private boolean shout = false;
	private boolean poll = false;
	/**
	 * Replaced as a whole by the member selector's reply; its values become the post's mention
	 * array and the text of the mentions line.
	 */
	public HashMap<String, MentionRecord> mentions = new HashMap<String, MentionRecord>();
	public ArrayList<MemberItem> membersList = new ArrayList<MemberItem>();
    private ImageView photoButton = null;
    /**
     * Absolute path of the picture file. A non-null value lights the photo button, triggers the
     * "shared photo" analytics event and is passed to the reply intent. It is set before the
     * camera starts, so the camera's result can find the file.
     */
    private String photoPath = null;
    /**
     * Holds attachment records keyed by type: ATTACHMENT for a picture and LINK for a web, Dropbox
     * or Drive record.
     */
    private ComposersCommon.AttachmentStore attachmentStore = new ComposersCommon.AttachmentStore();
    private boolean isOneOnOneMode = false;

    /**
     * The keys here must match those read in restoreFromBundle. Keeping photoPath lets a camera
     * result that arrives after the activity is recreated still find its file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("shout",shout);
        outState.putBoolean("poll", poll);
        outState.putSerializable("mentions",mentions);
        outState.putSerializable("membersList",membersList);
        outState.putString("photoPath", photoPath);
        // Stored under "groupId" even in one-on-one mode, where it holds a user id.
        outState.putString("groupId", streamId);
        outState.putSerializable("attachmentStore",attachmentStore);
    }

    /**
     * Returns true only for a non-null bundle. onCreate calls it after setting defaults, so
     * restored values overwrite them; a key missing from the bundle yields false or null for its
     * field.
     */
    protected boolean restoreFromBundle(Bundle b)
	{
		boolean b_restored = false;
		if( b != null)
		{
            shout = b.getBoolean("shout");
            poll = b.getBoolean("poll");
            mentions = (HashMap<String,MentionRecord>)b.getSerializable("mentions");
            membersList = (ArrayList<MemberItem>) b.getSerializable("membersList");
            photoPath = b.getString("photoPath");
            streamId = b.getString("groupId");
            attachmentStore = (ComposersCommon.AttachmentStore) b.getSerializable("attachmentStore");
			b_restored = true;
		}
		return b_restored;
	}
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    Log.d(Definitions.LOG_TAG, String.format("dbg: got %d",resultCode));
    	// Only RESULT_OK changes the draft; other results just drop photoPath for the picture
    	// requests.
    	if( resultCode == RESULT_OK )
    	{
			switch (requestCode) {
				case APP_REQUEST_SELECT_PICTURE_ON_KITKAT:
				case APP_REQUEST_SELECT_PICTURE:
				case APP_REQUEST_TAKE_PICTURE:  {
					Log.d(Definitions.LOG_TAG, String.format("dbg: ### saved picture to %s", photoPath));

					// The camera wrote its image to the path createImageFile stored in photoPath,
					// so that file is added to the gallery and attached as JPEG.
					if (requestCode == APP_REQUEST_TAKE_PICTURE) {
						Log.d(Definitions.LOG_TAG, "PhotoPicker returns " + photoButton);
						ImageFetcher.galleryAddPic(this, photoPath);
						String mimeType = "image/jpeg";
						attachByPhotoPathAndMime(new File(photoPath), mimeType);
					} else {
						Log.d(Definitions.LOG_TAG, "Picture selector returns " + (data != null ? data.toString() : "(null)"));
						// With no MIME type on the result, image/jpeg is assumed; a result whose
						// type does not contain "image" is ignored.
						if (data != null) {
							final String type = data.getType();
							final boolean mimeTypeSpecified = StrUtils.allValid(type);
							final String mimeType = mimeTypeSpecified ? type : "image/jpeg";

							if (!mimeTypeSpecified || type.contains("image")) {
								// Cleared until the copy reports DONE, so the photo button shows
								// as off while the file is still being fetched.
								photoPath = null;

								// FileUtils.getPath turns the content Uri into a local file and
								// reports progress through the listener. Each report is posted to
								// the UI thread before it touches any view.
								FileUtils.getPath(this, data.getData(), mimeType, new FileUtils.CopyListener() {
									@Override
									public void statusReport(final File file, final FileUtils.CopyListener.State state) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// DONE stores the path, attaches the file and
												// redraws; COPYING shows the busy indicator; any
												// other state just hides it.
												if (state == FileUtils.CopyListener.State.DONE) {
													photoPath = file.getAbsolutePath();
													attachByPhotoPathAndMime(file, mimeType);
													updateBottomButtons();
													hourglass(false, "");
												} else if (state == FileUtils.CopyListener.State.COPYING) {
													hourglass(true, getString(R.string.downloading_file));
												} else {
													hourglass(false, "");
												}
											}
										});
									}
								});
							}
						}
					}
					break;
				}
				case APP_REQUEST_SELECT_MEMBERS:
					parseResponseFromMentionsSelector(data);
					updateBottomButtons();
					break;
				// The link's name and URL come from static fields on AddWebLinkActivity. The
				// record is stored under LINK only if the URL is non-empty; the thumbnail image is
				// cleared either way.
				case APP_REQUEST_ADD_WEB_LINK:
                    updatePhotoButton(null);
					if( StrUtils.allValid(AddWebLinkActivity.mWebLink))
					{
                        OutgoingPostContent.AttachmentRecord attachment = new OutgoingPostContent.AttachmentRecord().setName(AddWebLinkActivity.mWebName).setLinkUrl(AddWebLinkActivity.mWebLink);
                        attachmentStore.setAttachment(AttachmentStore.Type.LINK,attachment);
                    }

					updateBottomButtons();
                    break;
				case APP_REQUEST_DROPBOX:
                    // A Dropbox pick clears photoPath and the photo button image, then shows the
                    // Dropbox thumbnail there when one is set.
                    photoPath = null;
                    updatePhotoButton(null);
					if( StrUtils.allValid(DropBoxActivity.mDropboxLink))
					{
						Drawable drop_thumb_draw  = DropBoxActivity.mDropboxThumb;
						if( drop_thumb_draw != null )
														photoButton.setImageDrawable(drop_thumb_draw);

                        OutgoingPostContent.AttachmentRecord  attachment = new OutgoingPostContent.AttachmentRecord().setName(DropBoxActivity.mDropboxName).setBodyUrl(DropBoxActivity.mDropboxLink);
						// Only a BitmapDrawable thumbnail can be copied into the record; other
						// drawable kinds leave the record without a thumbnail.
						if( DropBoxActivity.mDropboxThumb instanceof BitmapDrawable )
						{
							attachment.setThumbnailBitmap(((BitmapDrawable) DropBoxActivity.mDropboxThumb).getBitmap());
						}

                        attachmentStore.setAttachment(AttachmentStore.Type.LINK,attachment);
                    }

					updateBottomButtons();
					break;
				case APP_REQUEST_GOOGLE_DRIVE:
                    // The Drive activity returns its choice as a GoogleDriveFileDescriptor under
                    // "LinkDescriptorExtra". The record is stored only if isValid accepts it.
                    GoogleDriveFileDescriptor response = (GoogleDriveFileDescriptor) data.getSerializableExtra("LinkDescriptorExtra");
					final String name = response.getName();
					final String downloadableLink = response.getDownloadableLink();
					final String mimeType = response.getMimeType();
					final String thumbnailLink = response.getThumbnailLink();

                    final OutgoingPostContent.AttachmentRecord attachment = new OutgoingPostContent.AttachmentRecord().setBodyUrl(downloadableLink).setMimeType(mimeType).setName(name);
					if( attachment.isValid())
                        attachmentStore.setAttachment(AttachmentStore.Type.LINK,attachment);

					// The thumbnail is downloaded on a JobManager job at 150x150. The immediate
					// redraw below shows the record without it, and a second redraw follows once
					// the download finishes.
					if( attachment.isValid() && StrUtils.allValid(thumbnailLink))
					{
						new JobManager().submit(new Runnable() {
							@Override
							public void run() {
								Bitmap thumbnail = null;
								try{
								// this call may fail
								thumbnail = BitmapUtils.downloadImage(thumbnailLink, 150, 150 );
								}catch(IOException ioe)
								{
									// On a failed download the Drive icon is used instead, so the
									// record still gets a thumbnail.
									thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.icon_drive);
								}
								final Bitmap finalThumbnail = thumbnail;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										attachment.setThumbnailBitmap(finalThumbnail);
										// Stored again on the UI thread so the store holds the
										// record with its thumbnail before the toolbar is redrawn.
										attachmentStore.setAttachment(AttachmentStore.Type.LINK,attachment);
										updateBottomButtons();
									}
								});

							}
						});
					}
					updateBottomButtons();
					break;
			}
    	}
    	else
	    {
		    switch (requestCode)
		    {
			    case APP_REQUEST_TAKE_PICTURE:
				    photoPath = null;
				    break;

                case APP_REQUEST_SELECT_PICTURE:
                case APP_REQUEST_SELECT_PICTURE_ON_KITKAT:
                {
                    photoPath = null;
                    Log.d(Definitions.LOG_TAG, "Photopicker canceled");
                    break;
                }
		    }
    	}
    }

	/**
	 * Does nothing if the file is null or missing. Otherwise it stores a 150x150 thumbnail record,
	 * named after the file, under ATTACHMENT. setThumbnail then redraws from photoPath rather than
	 * from the argument, so callers set photoPath first, as both callers do.
	 */
	private void attachByPhotoPathAndMime(File file, String mimeType) {
		if( file != null && file.exists() ) {
            Bitmap  thumbnailBitmap = BitmapUtils.loadImageFromFile(file.getAbsolutePath(), 150, 150 );
            OutgoingPostContent.AttachmentRecord attachment = new OutgoingPostContent.AttachmentRecord().setMimeType(mimeType).setThumbnailBitmap(thumbnailBitmap).setName(file.getName());
            attachmentStore.setAttachment(AttachmentStore.Type.ATTACHMENT,attachment);
            setThumbnail();
        }
	}

	/**
	 * Replaces both fields outright with the selector's "ReplyUsersExtra" and "ReplyMentionsExtra"
	 * values.
	 */
	private void parseResponseFromMentionsSelector(Intent data) {
		membersList = (ArrayList<MemberItem>) data.getSerializableExtra("ReplyUsersExtra");
		mentions = (HashMap<String, MentionRecord>) data.getSerializableExtra("ReplyMentionsExtra");
	}

    /**
     * A null bitmap clears the button to a transparent drawable instead of leaving the previous
     * image.
     */
    private void updatePhotoButton(Bitmap bmp)  // This is attachedThumbnail not Attached Link
    {
        if (null == bmp)
            photoButton.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        else
            photoButton.setImageBitmap(bmp);
    }

    /**
     * Loads photoPath scaled to fit 150x150 and rotates it by its EXIF orientation angle. If the
     * EXIF read fails, the angle stays 0 and the picture is shown unrotated. The toolbar is
     * redrawn in both branches.
     */
    private void setThumbnail()
    {
        if (StrUtils.allValid(photoPath)) {
            Bitmap bm = BitmapUtils.LoadBitmapFromFileWithoutVMBudgetError(photoPath, 150, 150, BitmapUtils.ScaleMode.FIT);
            float angle = 0;
            try {
                angle = new ExifUtils(photoPath).getOrientationAngle();
            } catch (Exception ex) {
            }
            bm = BitmapUtils.rotateByAngle(bm, angle);
            updatePhotoButton(bm);
        } else {
            updatePhotoButton(null);
        }

        updateBottomButtons();
    }
    
    /**
     * Returns the "zula" folder under the public Pictures directory; the result of mkdirs is not
     * checked.
     */
    private File getAlbumDir() {
    	File device_pic_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    	File f = new File(device_pic_dir, "zula");
    	f.mkdirs();
	    Log.d(Definitions.LOG_TAG, String.format("dbg: ### album dir: %s",f.getAbsolutePath()));
    	return f;
    }
    
    /**
     * Besides creating the empty target file, this sets photoPath, which the camera result branch
     * depends on.
     */
    private File createImageFile() throws IOException {
    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    	String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
    	File image = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
    	this.photoPath = image.getAbsolutePath();
    	return image;
    }
    
    /**
     * Returns false without launching when there is no usable camera, no activity handles image
     * capture, or the file cannot be created. The file Uri is passed as EXTRA_OUTPUT so the camera
     * writes the full image there.
     */
    private boolean TakePicture() {
    	boolean bSuccess = false;
    	if( PlatformQueryUtils.CanUseCamera(this) && PlatformQueryUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
	    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	try {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createImageFile()));
					startActivityForResult(takePictureIntent, APP_REQUEST_TAKE_PICTURE);
					bSuccess = true;
	    	} catch(IOException ex) {
	    		Log.d(Definitions.LOG_TAG, ex.getMessage());
	    	}
    	}
    	return bSuccess;
    }
    
	/**
	 * Opens a content chooser limited to images; its result arrives under
	 * APP_REQUEST_SELECT_PICTURE.
	 */
	private void SelectFromAlbum() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");

		startActivityForResult(photoPickerIntent, APP_REQUEST_SELECT_PICTURE);
	}
    
    /**
     * Runs the indicator change directly on the main thread, and posts it there from any other
     * thread, because it touches views.
     */
    private void hourglass(final boolean bOn, final String title)
    {
	    if(Looper.getMainLooper() == Looper.myLooper())
	    {
		    hourglassInternal(bOn, title);
	    }
	    else
	    {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
		    	hourglassInternal(bOn, title);
			}
		});
	    }
    }
    
    /**
     * While busy, the text box is disabled and the back, send and title views are hidden, so a
     * second send cannot start. The animated indicator and its caption are shown instead.
     */
    private void hourglassInternal(final boolean bOn, final String title)
    {
	    findViewById(R.id.txtPost).setEnabled(!bOn);
	    findViewById(R.id.btnBack).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
	    findViewById(R.id.btnCreatePost).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
	    findViewById(R.id.lblGroupName).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);

	    ImageView imgActInd = (ImageView)findViewById(R.id.actInd);
	    TextView tv = (TextView)findViewById(R.id.lblActInd);
        if( bOn )
    		{
    		    tv.setVisibility(View.VISIBLE);
    		    tv.setText(title);
    	        // The background is set before it is cast, so loading_animation must be an
    	        // animation drawable or the cast fails.
    	        imgActInd.setBackgroundResource(R.drawable.loading_animation);
    	        AnimationDrawable gyroAnimation = (AnimationDrawable) imgActInd.getBackground(); 
    	        gyroAnimation.start();
    	        imgActInd.setVisibility(View.VISIBLE);
    		}
        else
        	{
        	tv.setVisibility(View.INVISIBLE);
    		imgActInd.setVisibility(View.INVISIBLE);
        	}
    }

	private void showAlert(String txt) { SimpleDialogue.show(this, getString(R.string.app_name), txt);  }

	/**
	 * One dialog row. ArrayAdapter shows its text through toString, and icon is a drawable
	 * resource id.
	 */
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

    /**
     * Shows the photo menu. Row positions 0 to 3 must stay in step with the onClick branches;
     * Cancel (3) has no branch, so choosing it only closes the dialog.
     */
    private void HandleGetPhoto()                   // photo is "Attachment" not a "link". wrong naming!
    {
        photoButton = (ImageView)findViewById(R.id.attachedThumbnail);

	    final Item[] items = {
			    new Item(getString(R.string.take_photo),R.drawable.icon_take_photo),
			    new Item(getString(R.string.select_photo),R.drawable.icon_choose_photo),
			    new Item(getString(R.string.clear_photo),R.drawable.icon_delete),
	            new Item(getString(R.string.cancel),R.drawable.icon_cancel)
	    };

	    ListAdapter adapter = new ArrayAdapter<Item>(
	            this,
	            android.R.layout.select_dialog_item,
			    android.R.id.text1,

			    items){
		    // Adds each row's icon to the left of its text, and applies the purple colour and 5 dp
		    // icon padding.
		    public View getView(int position, View convertView, ViewGroup parent) {
			    View v = super.getView(position, convertView, parent);
			    TextView tv = (TextView)v.findViewById(android.R.id.text1);
			    tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

			        tv.setTextColor(getResources().getColor(R.color.solid_purple));
			        // Rounds dp to pixels: at density 2.0, 5 * 2.0 + 0.5 = 10.5, which truncates
			        // to 10 px.
			        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
			        tv.setCompoundDrawablePadding(dp5);

			    return v;
		    }
	    };

	    new AlertDialog.Builder(this)
	            .setAdapter(adapter, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {
						// Take photo
		                if(item == 0) TakePicture();
			            // Select picture
			            else if(item == 1) SelectFromAlbum();
	                    // Clear Photo Link
	                    else if( item == 2 )
                        {
							photoPath = null;
                            // Removes both record types, so clearing the photo also drops any link
                            // or file.
                            attachmentStore.removeAttachment(AttachmentStore.Type.LINK,AttachmentStore.Type.ATTACHMENT);
	                        setThumbnail();
                            updatePhotoButton(null);
                            updateBottomButtons();
                        }
		            }
	            })
	            .show();
	    // Hides the keyboard so it does not cover the dialog.
	    takeKeyboardDown();
    }

	/**
	 * Shows the link and file menu. Rows 0 to 3 map to web link, Dropbox, Drive and clear, and
	 * Cancel (4) only closes the dialog. Its rows show text without icons.
	 */
	private void HandleGetFileOrLink()
	{
		final Item[] items = {
						new Item(getString(R.string.web_link), R.drawable.icon_web_link),
						new Item(getString(R.string.dropbox_link), R.drawable.icon_dropbox),
						new Item(getString(R.string.google_drive_link), R.drawable.icon_drive),
						new Item(getString(R.string.clear_file), R.drawable.icon_delete),
						new Item(getString(R.string.cancel), R.drawable.icon_cancel)
		};

		ListAdapter adapter = new ArrayAdapter<Item>(
						this,
						android.R.layout.select_dialog_item,
						android.R.id.text1,

						items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				tv.setTextColor(getResources().getColor(R.color.solid_purple));
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;
			}
		};

						new AlertDialog.Builder(this)
										.setAdapter(adapter, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int item) {
												if (item == 0) {
													Intent intent = new Intent(ComposePostActivity.this, AddWebLinkActivity.class);
													startActivityForResult(intent, APP_REQUEST_ADD_WEB_LINK);
												} else if (item == 1) {
													Intent intent = new Intent(ComposePostActivity.this, DropBoxActivity.class);
													startActivityForResult(intent, APP_REQUEST_DROPBOX);
												} else if (item == 2) {
													// The Drive classes live in a secondary dex, which
													// is merged before GoogleDriveActivity is
													// referenced.
													new DexAssetLoader(ComposePostActivity.this).openAndMergeTheSecondaryDex("google_drive_services.dex");
													Intent intent = new Intent(ComposePostActivity.this, GoogleDriveActivity.class);
													startActivityForResult(intent, APP_REQUEST_GOOGLE_DRIVE);
												} else if (item == 3) {
													photoPath = null;
													// Like the photo menu's clear, this drops both the
													// LINK and ATTACHMENT records and photoPath.
													attachmentStore.removeAttachment(AttachmentStore.Type.LINK,AttachmentStore.Type.ATTACHMENT);
													setThumbnail();
													updateBottomButtons();

												}
											}
										})
										.show();
		takeKeyboardDown();
	}

	/**
	 * Empty text blocks sending even when attachments exist; otherwise the post is built and the
	 * whoosh sound plays if that feature flag is on.
	 */
	private void handleCreatePost() {
		EditText tv = (EditText)findViewById(R.id.txtPost);
		String text = tv.getText().toString();
		if (0 == text.length()) {
			showAlert(getString(R.string.please_enter_post_text));
		}
		else {
			prepareJsonToPost(text);

			if(Definitions.features.playWhooshOnEachSend ) {
				playWhoosh();
			}
		}
	}

	private void playWhoosh()
	{
		Sounds.sendSoundRequest(this, "whoosh");
	}

	/**
	 * Builds a semicolon-terminated tag list in a fixed order. For example, text with a poll and a
	 * picture gives "text;poll;photo;". "link;" needs a LINK record with a linkUrl, and "file;"
	 * one with a bodyUrl.
	 */
	private String CalcGAContentString(String text) {
		String ga_contentString = "";

		if (text != null && text.length() > 0)
			ga_contentString += "text;";
		if (poll)
			ga_contentString += "poll;";
		if (!mentions.isEmpty())
			ga_contentString += "mention;";
		if (shout)
			ga_contentString += "shout;";
		String tmp = getWebLink();
		if (StrUtils.allValid(tmp))
			ga_contentString += "link;";
		tmp = getCloudStorageLink();
		if (StrUtils.allValid(tmp))
			ga_contentString += "file;";
		if (attachmentStore.hasAttachment(AttachmentStore.Type.ATTACHMENT))
			ga_contentString += "photo;";

		return ga_contentString;
	}

	/**
	 * Null when there is no LINK record; otherwise it is the linkUrl, which is set by web links.
	 */
	private String getWebLink()
	{
		return attachmentStore.hasAttachment(AttachmentStore.Type.LINK) ? attachmentStore.get(AttachmentStore.Type.LINK).linkUrl : null;
	}

	/**
	 * Null when there is no LINK record; otherwise it is the bodyUrl, which is set by Dropbox and
	 * Drive picks.
	 */
	private String getCloudStorageLink()
	{
		return attachmentStore.hasAttachment(AttachmentStore.Type.LINK) ? attachmentStore.get(AttachmentStore.Type.LINK).bodyUrl : null;
	}

	/**
	 * A poll is marked only by an empty ResponseActionRecord, and the mentions array is set only
	 * when the map is non-empty. The busy indicator stays on through the exit. setResult must come
	 * before collapse, because collapse finishes the activity.
	 */
	private void prepareJsonToPost(String text) {
	    OutgoingPostContent postContent = new OutgoingPostContent();

	    postContent.setText(text);
	    postContent.setShout(shout);
	    if (poll) {
	    	postContent.action = new OutgoingPostContent.ResponseActionRecord();
	    }

	    if (!mentions.isEmpty()) {
	    	postContent.mentions = mentions.values().toArray(new MentionRecord[mentions.size()]);
	    }


		postContent.setAttachments(attachmentStore.allRecords());

	    hourglass(true,getString(R.string.sending_request));
	    GoogleAnalytics.GA_TRACK(this, "user_action", "zula post", CalcGAContentString(text),0L);
	    {
			if( StrUtils.allValid(getCloudStorageLink()))
			{
				GoogleAnalytics.GA_TRACK(this, "user_action", "shared file", "Cloud storage link",0L);
			}

			if( this.photoPath != null )
			GoogleAnalytics.GA_TRACK(this, "user_action", "shared photo", "photo",0L);
		}

		// The built post and photoPath go to ComposersCommon, which creates the intent returned to
		// the parent.
		Intent responseIntent = new ComposersCommon().attachPostOnAReplyIntent(postContent, this.photoPath);
		setResult(RESULT_OK, responseIntent);
    	takeKeyboardDown();
    	collapse(findViewById(R.id.relMyView));
    }
    
    @Override
    public void onPause() {
        super.onPause();
        takeKeyboardDown();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        takeKeyboardUp();
    }
    
    public static String mentionedNamesString(HashMap<String, MentionRecord> mentions) {
    	String 					result = "";
    	String 					delim  = "";
    	ArrayList<String>	 	names  = new ArrayList<String>(); 
    	
    	for(MentionRecord mention: mentions.values()) {
    		names.add(mention.name);
    	}
    	
    	Collections.sort(names);
    	for(String name: names) {
    		result += delim + "@" + name;
    		delim   = ", ";
    	}
    	
    	return result;
    }
    
    /**
     * Redraws every toolbar control from the current fields, so it is called after each state
     * change. The photo button follows photoPath, while the file button follows the LINK record.
     * Off buttons get the opaque light grey 0xFFf8f8f8 background. The method ends by raising the
     * keyboard.
     */
    private void updateBottomButtons() {
        ImageView imgAddMention = (ImageView)findViewById(R.id.imgAddMention);
        imgAddMention.setBackgroundResource(mentions.isEmpty() ? R.drawable.icon_attach_mention : R.drawable.icon_attach_mention_on);
        RelativeLayout buttonFrame = (RelativeLayout)findViewById(R.id.relAddMention);
        if(!mentions.isEmpty())
            buttonFrame.setBackgroundResource(R.drawable.icon_attach_background_on);
        else buttonFrame.setBackgroundColor(0xFFf8f8f8);

        ImageView imgAddPhoto = (ImageView)findViewById(R.id.imgAddPhoto);
        imgAddPhoto.setBackgroundResource((this.photoPath == null ? R.drawable.icon_attach_photo : R.drawable.icon_attach_photo_on));
        buttonFrame = (RelativeLayout)findViewById(R.id.relAddPhoto);
        if(this.photoPath == null)
            buttonFrame.setBackgroundColor(0xFFf8f8f8);
        else buttonFrame.setBackgroundResource(R.drawable.icon_attach_background_on);

        ImageView imgAddFile = (ImageView)findViewById(R.id.imgAddFile);
        imgAddFile.setBackgroundResource(attachmentStore.hasAttachment(AttachmentStore.Type.LINK) ? R.drawable.icon_attach_file_on : R.drawable.icon_attach_file);
        buttonFrame = (RelativeLayout)findViewById(R.id.relAddFile);
        if(attachmentStore.hasAttachment(AttachmentStore.Type.LINK))
            buttonFrame.setBackgroundResource(R.drawable.icon_attach_background_on);
        else buttonFrame.setBackgroundColor(0xFFf8f8f8);

        ImageView imgAddShout = (ImageView)findViewById(R.id.imgAddShout);
        imgAddShout.setBackgroundResource(shout ? R.drawable.icon_attach_shout_on : R.drawable.icon_attach_shout);
        buttonFrame = (RelativeLayout)findViewById(R.id.relAddShout);
        if(shout)
            buttonFrame.setBackgroundResource(R.drawable.icon_attach_background_on);
        else buttonFrame.setBackgroundColor(0xFFf8f8f8);

        ImageView imgAddPoll = (ImageView)findViewById(R.id.imgAddPoll);
        imgAddPoll.setBackgroundResource(poll ? R.drawable.icon_attach_poll_on :  R.drawable.icon_attach_poll);
        buttonFrame = (RelativeLayout)findViewById(R.id.relAddPoll);
        if(poll)
            buttonFrame.setBackgroundResource(R.drawable.icon_attach_background_on);
        else buttonFrame.setBackgroundColor(0xFFf8f8f8);

		TextView mentionsLines = (TextView)findViewById(R.id.lblMentions);
		mentionsLines.setText(mentionedNamesString(mentions));
        mentionsLines.setVisibility(!mentions.isEmpty() ? View.VISIBLE : View.GONE);
        
        EditText txtPost = (EditText)findViewById(R.id.txtPost);
        // Shout mode shows the text in purple at size 22 instead of grey at 14.
        txtPost.setTextColor(this.getResources().getColor(shout ? R.color.solid_purple : R.color.solid_grey));
        txtPost.setTextSize(shout ? 22 : 14);

        RelativeLayout linkLines = (RelativeLayout)findViewById(R.id.attachedThumbnailContainer);
        linkLines.setVisibility(attachmentStore.hasAttachment(AttachmentStore.Type.ATTACHMENT) ? View.VISIBLE : View.GONE);

        // This visibility is set from the LINK record's presence, then overridden by
        // setupTheAttachmentLinkLine according to whether the record is valid.
        linkLines = (RelativeLayout)findViewById(R.id.relAttachedLink);
        linkLines.setVisibility(attachmentStore.hasAttachment(AttachmentStore.Type.LINK) ? View.VISIBLE : View.GONE);
        TextView webLink = (TextView) findViewById(R.id.txtAttachedLink);
        ImageView webThumb = (ImageView) findViewById(R.id.imgAttachedLink);

		final OutgoingPostContent.AttachmentRecord linkRecord = attachmentStore.get(AttachmentStore.Type.LINK);
        setupTheAttachmentLinkLine(linkRecord, webThumb, linkLines, webLink);

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.relPoll);
        layout.setVisibility(poll ? View.VISIBLE : View.GONE);
        
        takeKeyboardUp();
    }

    /**
     * A linkUrl takes priority and shows the web icon with the name. A bodyUrl shows the decoded
     * JPEG thumbnail, or a generic icon when there is none, and sets the name only when it is
     * non-empty, so an empty name leaves the previous text. A null or invalid record hides the
     * line.
     */
    private void setupTheAttachmentLinkLine(OutgoingPostContent.AttachmentRecord linkRecord, ImageView webThumb, RelativeLayout linkLines, TextView webLink) {
        if( linkRecord != null && linkRecord.isValid() ) {
            linkLines.setVisibility(View.VISIBLE);

            if( StrUtils.allValid(linkRecord.linkUrl))
            {
                webThumb.setImageResource(R.drawable.icon_web_link32);
                webLink.setText(linkRecord.name);
            }
            else if( StrUtils.allValid(linkRecord.bodyUrl))
            {
                final byte[] thumbnailJpeg = linkRecord.getThumbnailJpegAsArray();
                if( thumbnailJpeg != null) {
                    webThumb.setImageBitmap(BitmapFactory.decodeByteArray(thumbnailJpeg, 0, thumbnailJpeg.length));
                }
                else
                {
                    webThumb.setImageResource(R.drawable.attach_generic);
                }

                String filename = linkRecord.name;
                if ( StrUtils.allValid(filename))
                {
                    webLink.setText(filename);
                }
            }

        }
        else
        {
            linkLines.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all draft fields, reads the target from the intent, wires the buttons, and then
     * restores any saved state over those defaults. Group mode requires ZULA_REC_EXTRA and
     * one-on-one mode requires USER_REC_EXTRA, since the record for the active mode is
     * dereferenced.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.compose_post);
        membersList.clear();
        mentions.clear();
        shout = false;
        poll = false;
        photoPath = null;
        attachmentStore = new AttachmentStore();
        photoButton = (ImageView)this.findViewById(R.id.attachedThumbnail);
        isOneOnOneMode = getIntent().getBooleanExtra(IS_ONE_ON_ONE_EXTRA, false);
        // One-on-one mode starts with an empty member list; group mode takes the list passed by
        // the caller.
        membersList = isOneOnOneMode ? new ArrayList<MemberItem>() : (ArrayList<MemberItem>) getIntent().getSerializableExtra(ZULA_MEMBERS_EXTRA);
        GroupListItem groupRecord = (GroupListItem)this.getIntent().getSerializableExtra(ZULA_REC_EXTRA);
        MemberItem colleagueData = (MemberItem)this.getIntent().getSerializableExtra(USER_REC_EXTRA);
        streamId = isOneOnOneMode ? colleagueData.userId : groupRecord.group_id;
        String title = isOneOnOneMode ? colleagueData.name : groupRecord.name;
        TextView lblGroupName = ((TextView)findViewById(R.id.lblGroupName));
        lblGroupName.setText(title);

        findViewById(R.id.btnCreatePost).setOnClickListener(new View.OnClickListener() {
			// Create the post and return it to the parent activity
			@Override
			public void onClick(View v) {
				handleCreatePost();
			}
		});

        // Cancels without the discard prompt that the hardware back key shows, and disables the
        // text box while the panel collapses.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    	  takeKeyboardDown();
	    	  setResult(RESULT_CANCELED);
	    	  ComposePostActivity.this.findViewById(R.id.txtPost).setEnabled(false);
	    	  collapse(findViewById(R.id.relMyView));
			}
        });
        
        findViewById(R.id.btnAddMention).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
	    	  // Passes the current mentions and members, so the selector opens with them already
	    	  // chosen.
	    	  SelectMembersActivity.launchMe(ComposePostActivity.this, APP_REQUEST_SELECT_MEMBERS, streamId, mentions, membersList);
			}
        });
        
        findViewById(R.id.btnAddPhoto).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
	    	   // The redraw after this runs as soon as the dialog opens, before any row is chosen;
	    	   // later changes are redrawn by their own handlers.
	    	   HandleGetPhoto();
	    	   updateBottomButtons();
			}
        });
        
        findViewById(R.id.btnAddFile).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
	    	   HandleGetFileOrLink();
	    	   updateBottomButtons();
			}
        });
        
        findViewById(R.id.btnAddShout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    	   // Flips shout, confirms the new state with a centred toast and redraws the toolbar,
	    	   // which also restyles the text.
	    	   shout = !shout;
	    	   Toast toast = Toast.makeText(
	    			   	ComposePostActivity.this, 
	    			   	getString(shout ? R.string.toast_shout_on : R.string.toast_shout_off), 
	    			   	Toast.LENGTH_SHORT);
	    	   toast.setGravity(Gravity.CENTER, 0, 0);
	    	   toast.show();
	    	   updateBottomButtons();
			}
        });
        
        findViewById(R.id.btnAddPoll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		       poll = !poll;
		       Toast toast = Toast.makeText(
		    		   	ComposePostActivity.this, 
		    		   	getString(poll ? R.string.toast_poll_on : R.string.toast_poll_off), 
		    		   	Toast.LENGTH_SHORT);
		       toast.setGravity(Gravity.CENTER, 0, 0);
		       toast.show();
		       updateBottomButtons();
			}
        });
        
        // Runs after the defaults above, so saved state wins on recreation; the redraw then
        // reflects whichever values are in place.
        restoreFromBundle(icicle);
        hourglass(false,"");
		updateBottomButtons();

		EditText text = (EditText) findViewById(R.id.txtPost);
		EditTextUtils.setTextDirectionMethod(text, null);

        // Plays the opening animation, then hides the mention, shout and poll frames when in
        // one-on-one mode.
        expand(findViewById(R.id.relMyView));
        disableButtonsForOneOnOne(isOneOnOneMode);
    }

    private void disableButtonsForOneOnOne(boolean isOneOnOneMode)
    {
        if (isOneOnOneMode)
        {
            // These frames are both disabled and removed from layout (GONE).
            for (int r: new int[]{R.id.relAddMention, R.id.relAddShout, R.id.relAddPoll})
            {
                View v = findViewById(r);
                v.setEnabled(false);
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the soft keyboard through KeyboardUtils, using the text box as the starting view.
     */
    private void takeKeyboardDown()
    {
		KeyboardUtils keyboardUtils = new KeyboardUtils(this);
		keyboardUtils.hideKeyboardFromAllDescends(findViewById(R.id.txtPost));
    }
    
    /**
     * The show request is posted to the text box, so it runs from the view's message queue after
     * pending work, and only when the input method service exists.
     */
    private void takeKeyboardUp()
    {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
			/* The keyboard is shown from a runnable posted to the edit box */
			final EditText et = (EditText)findViewById(R.id.txtPost);

			et.post(new Runnable() {
				@Override
				public void run() {
					imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
				}
			});
		}
    }
    
    /**
     * Grows the view from 0 to the screen height over 400 ms, then switches to WRAP_CONTENT on the
     * last frame. For example, on a 1920 px screen at time 0.5 the height is 960. The text box
     * takes focus right away.
     */
    public void expand(final View v) {
		final int targetHeight = getResources().getDisplayMetrics().heightPixels;
		v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? ViewGroup.LayoutParams.WRAP_CONTENT
	                    : (int)(targetHeight * interpolatedTime);
	            v.requestLayout();
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };
	
	    a.setDuration(400);
	    v.startAnimation(a);
	    EditText et = (EditText)findViewById(R.id.txtPost);  
	    et.requestFocus();
	}
	
	/**
	 * Shrinks the view from its measured height to 0 over 400 ms. For example, 800 px at time 0.25
	 * gives 600. On the last frame it hides the view and finishes the activity unless it is
	 * already finishing, so any result must be set before this is called.
	 */
	public void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();
	
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
	                if( !ComposePostActivity.this.isFinishing() ) {
		                ComposePostActivity.this.finish();
	                }
                }
                else {
                    v.getLayoutParams().height = (int)(initialHeight * (1 - interpolatedTime));
                    v.requestLayout();
                }
             }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(400);
        v.startAnimation(a);
    }
	
	/**
	 * Back is always consumed: it asks before discarding typed text and otherwise closes. Menu is
	 * consumed with no action, and other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			boolean bRaiseDialogue = unsentText();

			if( bRaiseDialogue )
				raiseAbandonDialogue();
			else closeOnBackButton();
		}
		else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				result = true;
			} else if( !super.onKeyDown(keyCode, event)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * True when the box holds any text, including spaces only; matches("") is true only for the
	 * empty string.
	 */
	private boolean unsentText() {
		EditText editBox = (EditText)findViewById(R.id.txtPost);


		return !editBox.getText().toString().matches("");
	}

	/**
	 * OK discards the draft and closes as a cancel; Cancel keeps the draft and raises the keyboard
	 * again.
	 */
	private void raiseAbandonDialogue() {
		AlertDialog.Builder dialogueBuilder = new AlertDialog.Builder(this);
		dialogueBuilder.setTitle(getString(R.string.abandon_edit_dialogue_title));

		dialogueBuilder.setMessage("If you tap OK, your post will be discarded!").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				closeOnBackButton();
			}
		});
		dialogueBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				takeKeyboardUp();
			}
		});

		dialogueBuilder.show();
	}

	/**
	 * Hides the keyboard and sets RESULT_CANCELED before collapse, because collapse finishes the
	 * activity.
	 */
	private void closeOnBackButton() {
		takeKeyboardDown();
		setResult(RESULT_CANCELED);
		collapse(findViewById(R.id.relMyView));
	}
}
