/*
 * Lets the user edit their own presence status, status message and avatar. onViewCreated fills the
 * views from the application's own-presence and own-avatar managers and registers the fragment as
 * an avatar listener, which onDestroy removes again. The five status rows act as one single choice
 * through checkStatus, and Done sends the chosen status and the message text to changePresence
 * before asking the backstack listener to close the screen. Tapping the avatar offers camera,
 * gallery or clearing; camera and gallery results are both passed through CropImageActivity, and
 * the cropped bitmap is stored on a background thread.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PresenceEditFragment extends Fragment implements View.OnClickListener, OwnAvatarChangedListener {
	/**
	 * Both managers are read from the application singleton when the fragment object is
	 * constructed, so the application instance must already exist at that point.
	 */
	private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance().getOwnAvatarManager();
	private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();

	private ImageView avatar;
	private TextView ownName;
	private TextView ownPresenceTextView;
	private EditText message;

	private CheckedTextView online;
	private CheckedTextView away;
	private CheckedTextView busy;
	private CheckedTextView invisible;
	private CheckedTextView offline;

	private Button done;
	private Button cancel;
	
	private final static int AVATAROPTION_CAMERA = 0;
	private final static int AVATAROPTION_SELECT = 1;
	private final static int AVATAROPTION_CLEAR = 2;
		
	private final static String CAMERA_AVATAR_DIRECTORY = "Pictures";
	
	/**
	 * Set in startAvatarChangeActivity just before the camera starts, and read in onActivityResult
	 * when the camera returns no data URI; it is held only on this instance.
	 */
	private Uri cameraAvatarFileUri;
	
	/**
	 * Camera and gallery share SELECT_PICTURE_REQUEST_CODE, so onActivityResult treats both the
	 * same way and only the crop step gets its own code.
	 */
	private final static int SELECT_PICTURE_REQUEST_CODE = 18171;
	private final static int CROP_REQUEST_CODE = 18173;
	
	public static final String EXTRA_AVATAR = "extra_avatar";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.presence_edit_fragment, container, false);
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

	    // Pairs with removeOwnAvatarChangedListener in onDestroy; while registered, avatar changes
	    // redraw the ImageView through onAvatarChanged.
	    ownAvatarManager.addOwnAvatarChangedListener(this);

	    avatar = (ImageView) view.findViewById(R.id.avatar);
		// Fills the ImageView with the current own avatar; onAvatarChanged calls the same method
		// to refresh it.
		ownAvatarManager.setOwnAvatar(avatar);
		avatar.setOnClickListener(this);

		//own name
	    ClientCommonApplication app = ClientCommonApplication.getInstance();
	    ownName = (TextView) view.findViewById(R.id.my_status_own_name_text_view);
	    UserProfileData userProfileData = app.getUserProfileData();
	    // Profile data can be missing, in which case the name field is left empty.
	    if (userProfileData != null) {
		    ownName.setText(userProfileData.getName());
	    } else {
	    	ownName.setText("");	    	
	    }
	    
	    //own presence
	    ownPresenceTextView = (TextView) view.findViewById(R.id.my_status_own_presence_text_view); 
	    // The header shows the status the manager holds now, with its icon and text from ResUtils,
	    // not the row the user later picks.
	    int status = app.getOwnPresenceManager().getStatus();
	    int statusIcon = ResUtils.getStatusActionResId(status); 
	    ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, 0, 0, 0);
	    ownPresenceTextView.setText(ResUtils.getXMPPStatusText(app, status));

		message = (EditText) view.findViewById(R.id.message);
		message.setText(ownPresenceManager.getMessage());
		
		online = (CheckedTextView) view.findViewById(R.id.online);
		online.setOnClickListener(this);
		// Tablets show this row as available and other devices as mobile; onClick uses the same
		// test to map it to STATUS_ONLINE or STATUS_MOBILE.
		if (ClientCommonApplication.getInstance().isTablet()) {
			online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_status_available, 0, 0, 0);
			online.setText(R.string.available);
		} else {
			online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.action_status_on_mobile, 0, 0, 0);
			online.setText(R.string.mobile);
		}
		
		away = (CheckedTextView) view.findViewById(R.id.away);
		away.setOnClickListener(this);

		busy = (CheckedTextView) view.findViewById(R.id.busy);
		busy.setOnClickListener(this);

		invisible = (CheckedTextView) view.findViewById(R.id.invisible);
		invisible.setOnClickListener(this);
		// The invisible row and its separator are hidden but still wired to clicks, and the row is
		// still checked below if the manager reports invisible.
		invisible.setVisibility(View.GONE);
		view.findViewById(R.id.invisible_separator).setVisibility(View.GONE);
		offline = (CheckedTextView) view.findViewById(R.id.offline);
		offline.setOnClickListener(this);
		
		// The first predicate that holds picks the row; if none holds, no row is checked and Done
		// falls back to its online default.
		if (ownPresenceManager.isOnline()) {
			checkStatus(online);
		} else if (ownPresenceManager.isAway()) {
			checkStatus(away);
		} else if (ownPresenceManager.isBusy()) {
			checkStatus(busy);
		} else if (ownPresenceManager.isInvisible()) {
			checkStatus(invisible);
		} else if (ownPresenceManager.isOffline()) {
			checkStatus(offline);
		}

		done = (Button) view.findViewById(R.id.done);
		done.setOnClickListener(this);

		cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
    }

	@Override
	public void onDestroy() {
	    ownAvatarManager.removeOwnAvatarChangedListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Hides the soft keyboard opened for the message field whenever the fragment pauses.
		ContextUtils.hideSoftInput(getActivity(), message);
		super.onPause();
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both camera and gallery results feed the crop step, and the crop result sets the avatar.
    	// The crop step's RESULT_FAILED shows the failure toast; other results that are not OK are ignored.
    	if (resultCode == Activity.RESULT_OK) {
    		if (requestCode == SELECT_PICTURE_REQUEST_CODE) {
    	        Uri selectedImageUri;
    	        // The camera writes to the file passed as EXTRA_OUTPUT and may return no intent or
    	        // one without data. In that case the URI stored in startAvatarChangeActivity is used.
    	        if ((data == null) || data.getData() == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
    	        	selectedImageUri = cameraAvatarFileUri;
    	        } else {	        	
        	        selectedImageUri = data.getData();
    	        }

    		    Intent cropIntent = new Intent(getActivity(), CropImageActivity.class);
    		    cropIntent.setType("image/*");
    		    cropIntent.setData(selectedImageUri);
    		    startActivityForResult(cropIntent, CROP_REQUEST_CODE);
    		} else if (requestCode == CROP_REQUEST_CODE) {
    			// CropImageActivity returns the bitmap under "cropped_bitmap"; storing it runs on
    			// ChangeAvatarThread rather than the UI thread.
    			Bitmap croppedImage = (Bitmap)data.getParcelableExtra("cropped_bitmap");
    			new ChangeAvatarThread(croppedImage).start();
    		}
    	} else if (resultCode == CropImageActivity.RESULT_FAILED) {
    		BackgroundToast.show(getActivity(), getString(R.string.avatar_update_failed));
    	}
    }
	
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in onViewCreated.
		if (v.equals(avatar)) {
			openImageIntent();
		} else if (v.equals(done)) {
			// Used when no row is checked. It equals the online value: STATUS_ONLINE on tablets and
			// STATUS_MOBILE otherwise, matching the available or mobile label set in onViewCreated.
			int presence = ClientCommonApplication.getInstance().isTablet() ? OwnPresenceManager.STATUS_ONLINE : OwnPresenceManager.STATUS_MOBILE;
			String messageText = message.getText().toString();
			if (online.isChecked()) {
				presence = ClientCommonApplication.getInstance().isTablet() ? OwnPresenceManager.STATUS_ONLINE : OwnPresenceManager.STATUS_MOBILE;
			} else if (away.isChecked()) {
				presence = OwnPresenceManager.STATUS_AWAY;
			} else if (busy.isChecked()) {
				presence = OwnPresenceManager.STATUS_BUSY;
			} else if (invisible.isChecked()) {
				presence = OwnPresenceManager.STATUS_INVISIBLE;
			} else if (offline.isChecked()) {
				presence = OwnPresenceManager.STATUS_OFFLINE;
				// Offline message cannot be changed
				String personalMessage = ownPresenceManager.getMessage(); 
				if (!personalMessage.equals(messageText)) {
					Toast.makeText(getActivity(), R.string.message_offline_change_warning, Toast.LENGTH_SHORT).show();
					messageText = personalMessage;
					message.setText(personalMessage);
				}
			}
			ownPresenceManager.changePresence(presence, messageText);
			
			// Closes only after the change is handed to the manager; with no listener set the
			// fragment stays on screen.
			notifyClose();
		} else if (v.equals(cancel)) {
			notifyClose();
		} else if (v.equals(online) || v.equals(away) || v.equals(busy) || v.equals(invisible) || v.equals(offline)) {
			checkStatus((CheckedTextView) v);
		}
	}

	private void notifyClose() {
		if (mFragmentBackstackListener != null) {
			mFragmentBackstackListener.onFragmentPopBackStack();
		}		
	}
	
    /**
     * Redraws through runOnUiThread because the ImageView may only be touched on the UI thread and
     * the caller's thread is not known here.
     */
    public void onAvatarChanged() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				ownAvatarManager.setOwnAvatar(avatar);
			}
		});
    }

	/**
	 * Clears all five rows before checking v, so after any call at most one row, v, is checked.
	 */
	private void checkStatus(CheckedTextView v) {
		online.setChecked(false);
		away.setChecked(false);
		busy.setChecked(false);
		invisible.setChecked(false);
		offline.setChecked(false);
		v.setChecked(true);
	}
	
    /**
     * Stores a cropped bitmap as the own avatar off the UI thread, showing an updating toast
     * before and an updated toast after through BackgroundToast. The context is taken from the
     * fragment when run starts.
     */
    private class ChangeAvatarThread extends Thread {
    	private Bitmap avatar;
    	
    	public ChangeAvatarThread(Bitmap avatar) {
    		this.avatar = avatar;
    	}
    	
    	public void run() {
    		Context ctx = getActivity();
    		BackgroundToast.show(ctx, ctx.getString(R.string.updating_avatar));
    		
    		ownAvatarManager.setOwnAvatar(avatar);
    		
    		BackgroundToast.show(ctx, ctx.getString(R.string.avatar_updated));
    	}
    }
    
    /**
     * Builds the avatar menu: the camera entry appears only if some activity handles
     * ACTION_IMAGE_CAPTURE and the device reports at least one camera; choosing a photo and
     * clearing are added in every case.
     */
    private void openImageIntent() {
    	ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();     	
    	
        boolean isCameraIntentAvailable = false;
    	PackageManager packageManager = getActivity().getPackageManager();
    	Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
    	if(listCam.size() > 0) {
    		isCameraIntentAvailable = true;
    	}
    	
    	int cameraCount = Camera.getNumberOfCameras();

    	if (cameraCount > 0 && isCameraIntentAvailable) {
    		items.add(new DialogListItem(getString(R.string.avatar_menu_use_camera), AVATAROPTION_CAMERA));
    	}
        
    	items.add(new DialogListItem(getString(R.string.avatar_menu_choose_existing_photo), AVATAROPTION_SELECT));
    	items.add(new DialogListItem(getString(R.string.avatar_menu_clear_profile_photo), AVATAROPTION_CLEAR));
    	
    	if(items.size() == 1) {
    		//We have only one possible option in the menu so no need to show the menu (with one option). Just go right along.
    		startAvatarChangeActivity(items.get(0).getCommand());
        } else {
     
    	    final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);
    	    ListView list = new ListView(getActivity());
    	    list.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
    	    list.setDividerHeight(1);
    	    list.setCacheColorHint(getResources().getColor(R.color.listview_background));
    	    list.setAdapter(adapter);
     
    	    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
    	    builder.setTitle(R.string.change_profile_photo);
    	    builder.setContentView(list);
    	    builder.setCancelable(true);
    	    final ThemedAlertDialog dialog = builder.build();

    	    // The dialog is built before the listener so the listener can dismiss it; each tap
    	    // reads the command stored in the tapped item and starts the matching action.
    	    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	    {
	    	    @Override
	    	    public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id)
	    	    {
	    	    	int action = adapter.getItem(position).getCommand();
	    	    	startAvatarChangeActivity(action);
	    	        dialog.dismiss();
	    	    }
    	    });

    	    dialog.show();
        }   	
    }
    
    /**
     * Camera and gallery start an activity under SELECT_PICTURE_REQUEST_CODE, so their results
     * meet in onActivityResult; clearing acts at once without any activity.
     */
    private void startAvatarChangeActivity(int selectedOption) {
        switch (selectedOption) {
	    case AVATAROPTION_CAMERA: {
	    	Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File root = new File(Environment.getExternalStorageDirectory() + File.separator + 
            		CAMERA_AVATAR_DIRECTORY + File.separator);
            // Creates the Pictures directory under external storage when it is missing before the
            // camera is asked to write there.
            root.mkdirs();
          
            String fname = getUniqueImageFilename();
            final File avatarFile = new File(root, fname);
	        // Stored in the field so onActivityResult can find the photo when the camera returns
	        // no URI.
	        cameraAvatarFileUri = Uri.fromFile(avatarFile); 

	        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraAvatarFileUri);
	
	    	Intent cameraChooserIntent = Intent.createChooser(captureIntent, 
	        		getString(R.string.change_profile_photo));
	    	startActivityForResult(cameraChooserIntent, SELECT_PICTURE_REQUEST_CODE);
        	break;
        }
        case AVATAROPTION_SELECT:{
        	Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

            Intent galleryChooserIntent = Intent.createChooser(galleryIntent, 
            		getString(R.string.change_profile_photo));
        	startActivityForResult(galleryChooserIntent, SELECT_PICTURE_REQUEST_CODE);
        	break;
        }
        case AVATAROPTION_CLEAR:{
        	ClientCommonApplication.getInstance().getOwnAvatarManager().clearOwnAvatar();
        	break;
        }
        }
    } 
    
    private String getUniqueImageFilename() {
    	// The name is "Avatar_" plus the local time as yyyyMMdd_HHmmss plus ".png", so two names
    	// made in the same second are equal.
    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    	return "Avatar_" + timeStamp + ".png";
    }

    /**
     * Set by the host through setFragmentBackstackListener; while null, Done and Cancel do not
     * close the fragment.
     */
    private FragmentBackstackListener mFragmentBackstackListener;
    
    public void setFragmentBackstackListener(FragmentBackstackListener listener) {
    	mFragmentBackstackListener = listener;
    }

}
