/*
 * Lets the user pick a front and a rear image for a 3D background from an expandable list, then
 * hands both to a background bitmap loader. Each child click relaunches this activity with one of
 * four extras. onNewIntent turns that extra into pickMode and opens the gallery or content picker,
 * and both result callbacks feed processPickedImage. That method stores the image for the side
 * pickMode selects, copying images that are not kind 1 into the external cache. Once both sides
 * are set, it runs launchEditor, opens preferences and closes the task. frontImage, rearImage and
 * the two picked flags are instance state, so both picks must land on the same instance.
 */
package com.zalrevio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Choose3dBackgroundActivity extends ComponentActivity implements View.OnClickListener {

	/**
	 * Registered on API 36 and above in onCreate and removed in onDestroy; it routes system back
	 * gestures to onBackPressed so preferences open on the way out.
	 */
	private final OnBackInvokedCallback backCallback = this::onBackPressed;
	private boolean fullVersion = false;
	/**
	 * Appended as-is to the purchase message; it stays empty unless the full version is off and
	 * the launching intent carries fullVersionPrice.
	 */
	private String fullVersionPrice = "";

	private boolean smallScreen = false;

	private ExpandableListView listView;
	private SimpleExpandableListAdapter listAdapter;
	private ArrayList<Map<String, String>> groups;
	private ArrayList<ArrayList<Map<String, String>>> children;

	/**
	 * These keys and view ids pair the single entry of each group and child map with the text1
	 * view of the row layouts; processPickedImage relies on the "groupName" key when it relabels a
	 * group.
	 */
	private String[] groupKeys = new String[]{"groupName"};
	private int[] groupViewIds = new int[]{android.R.id.text1};
	private String[] childKeys = new String[]{"childName"};
	private int[] childViewIds = new int[]{android.R.id.text1};
	private PickedImage  frontImage;
	private PickedImage  rearImage;
	/**
	 * Set by processPickedImage; once both are true the editor is launched and the task closes.
	 */
	private boolean frontPicked = false;
	private boolean rearPicked = false;
	private BackgroundBitmapLoader loaderThread;
	/**
	 * Values 0 and 1 send the next picked image to the front side, and 2 and 3 send it to the
	 * rear; onNewIntent sets it just before a picker opens.
	 */
	private int pickMode;
	/**
	 * Both launchers are registered as field initialisers, before the activity is created, since
	 * the Activity Result API requires registration before the STARTED state.
	 */
	private ActivityResultLauncher<String> contentPicker =
			registerForActivityResult(new ActivityResultContracts.GetContent(),
					uri -> handleContentUri(uri));
	private ActivityResultLauncher<Intent> activityPicker =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					result -> handleActivityResult(result));

	/**
	 * Copies the stream, 8 KiB at a time, into a file of the given name in the external cache dir,
	 * replacing any file already there, and returns null for a null stream. The input stream is
	 * left open for the caller, and an IOException from opening or writing the file reaches the
	 * caller.
	 */
	private File copyStreamToCache(InputStream inputStream, String name) throws IOException {
		if(inputStream != null) {
			byte buf[] = new byte[1024 * 8];
			int len;

			File outFile = cacheFile(name);
			OutputStream out = null;

			out = new FileOutputStream(outFile);

			try {
				while ((len = inputStream.read(buf)) != -1) {
					out.write(buf, 0, len);
				}

				out.flush();
			} finally {
				// Closing in finally releases the file handle even when a read or write fails.
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return outFile;
		}
		return null;
	}

	private File cacheFile(String name) {
		return new File(getExternalCacheDir(), name);
	}

	/**
	 * OK closes this activity and opens WPPreferencesActivity with the s112 flag set; Cancel or a
	 * tap outside only dismisses the dialog.
	 */
	private void showPurchaseDialog(){
		String message = getString(StringIds.fullVersionMessage) + fullVersionPrice;
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(StringIds.fullVersionTitle)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(getApplicationContext(), WPPreferencesActivity.class);
				i.putExtra("s112", true);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				dialog.cancel();
				Choose3dBackgroundActivity.this.finish();
				try {
					startActivity(i);
				} catch (Exception e) {
					Log.e("Choose3dBackgroundActi.", "Error: cannot start preference activity", e);
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void handleContentUri(Uri uri) {
		processPickedImage(uri);
	}

	/**
	 * Only a RESULT_OK result that carries an intent is forwarded, so a cancelled gallery pick
	 * changes nothing.
	 */
	private void handleActivityResult(ActivityResult result) {
		if (result.getResultCode() == RESULT_OK && result.getData() != null) {
			processPickedImage(result.getData().getData());
		}
	}

	/**
	 * The bundle keys match those onNewIntent reads for s04, so the same front and rear images can
	 * come back through requestStoragePermission. When that call returns true, no loader is
	 * created here.
	 */
	private void launchEditor() {
		Bundle args = new Bundle();
		args.putBoolean("s04", true);
		args.putParcelable("s18", frontImage);
		args.putParcelable("s19", rearImage);
		if (WallpaperUtils.requestStoragePermission(this, args)) {
			return;
		}
		Toast.makeText(this, StringIds.backgroundProcessing, Toast.LENGTH_LONG).show();
		startLoaderThread();
	}

	private void startLoaderThread() {
        // The longer screen side in pixels becomes the loader's target size; for example, 1080 x
        // 2400 gives 2400.
        int size = Math.max(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels);
        // A loader that is still alive keeps its place; the user is told the work is busy and no
        // second loader is made.
        if ((loaderThread != null) && loaderThread.getState() != Thread.State.TERMINATED) {
			Toast.makeText(this, StringIds.backgroundBusy, Toast.LENGTH_SHORT).show();
		} else {
			loaderThread = new BackgroundBitmapLoader(this.frontImage, this.rearImage, size, 11);
		}
	}

	/**
	 * Returns the cache path of the copy, or null when the URI has no authority or an IOException
	 * occurs while reading or writing; the input stream is closed in every case.
	 */
	public String copyUriToCache(Uri returnUri, String name) {
		InputStream inputStream = null;
		String returnPath = null;
		if (returnUri.getAuthority() != null)
		{
			try {
				inputStream = getContentResolver().openInputStream(returnUri);

				File cacheFile = copyStreamToCache(inputStream, name);
				returnPath = cacheFile.getPath();
			} catch (IOException e) {
			} finally {
				try{
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return returnPath;
	}

	void pickImageFromContent(){
		contentPicker.launch("image/*");
	}

	/**
	 * The URI is wrapped in an Intent because ImagePickerUtils works on intents; a null result
	 * from it leaves all state untouched.
	 */
	void processPickedImage(Uri selectedImageUri) {
		Intent result = new Intent();
		result.setData(selectedImageUri);
		PickedImage pickedImage = ImagePickerUtils.pickImageFromIntent(this, result);
		if (pickedImage == null) {
			return;
		}
		switch (pickMode) {
			case 0:
			case 1: {
				// Kind 1 images are kept as they are; others are copied to a fixed cache name and
				// stored as kind 1 with the cache path, so a second pick for the same side
				// overwrites the earlier copy. Example: pickMode 2 with a non-kind-1 image gives
				// tempImageRear.jpg, then rearImage = (path, 1).
				if (pickedImage.getKind() == 1) {
					frontImage = pickedImage;
				} else {
					String path = copyUriToCache(Uri.parse(pickedImage.getValue()), "tempImageFront.jpg");
					// A copy that failed leaves the image unchosen.
					if (path == null) return;
					frontImage = new PickedImage(path, 1);
				}
				this.frontPicked = true;
				break;
			}
			case 2:
			case 3: {
				if (pickedImage.getKind() == 1) {
					rearImage = pickedImage;
				} else {
					String path = copyUriToCache(Uri.parse(pickedImage.getValue()), "tempImageRear.jpg");
					if (path == null) return;
					rearImage = new PickedImage(path, 1);
				}
				this.rearPicked = true;
				break;
			}
			default:
		}

		// With both sides set, this starts the loader, returns to preferences and closes this
		// task.
		if (this.frontPicked && this.rearPicked) {
			launchEditor();
			WallpaperUtils.openPreferences(this);
			finishAndRemoveTask();
		} else {
			// mark the group whose image has just been chosen
			int i = (frontPicked) ? 0 : 1;
			Map<String, String> item = new HashMap<>();
			// The label read here is the current one, so picking the same side twice appends the
			// OK text twice.
			item.put("groupName", this.groups.get(i).get("groupName") + " (" + this.getString(android.R.string.ok) + ")");
			this.groups.set(i, item);
			// Setting the adapter again makes the list redraw with the replaced group map.
			this.listView.setAdapter(listAdapter);
			final int index = i;
			// Each call replaces the expand listener, so only the latest marked group is blocked;
			// expanding it collapses it at once, which hides its source options.
			this.listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				public void onGroupExpand(int groupPosition) {
					if (groupPosition == index) {
						listView.collapseGroup(index);
					}
				}
			});
		}
	}

	/**
	 * Uses ACTION_PICK on the MediaStore images URI; any exception while launching is logged and
	 * shown as a short toast instead of crashing.
	 */
	void launchGalleryPicker() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			activityPicker.launch(intent);
		} catch (Exception e) {
			Log.e("Choose3dBackgroundActi.", "Error launching gallery picker", e);
			Toast.makeText(this, "Could not open gallery.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Calls super first, so the default back handling runs before preferences open.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		WallpaperUtils.openPreferences(this);
	}

	/**
	 * Any view this listener is set on returns to preferences and ends the task.
	 */
	@Override
	public void onClick(View v) {
		WallpaperUtils.openPreferences(this);
		finishAndRemoveTask();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same SDK 36 bound as onDestroy, so the callback is only unregistered where it
		// was registered; priority 0 is the default priority.
		if (Build.VERSION.SDK_INT >= 36) {
			this.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, backCallback);
		}
		// requestWindowFeature must come before setContentView; the platform throws if it is
		// called after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(LayoutIds.chooseBackground);
		Intent myintent = getIntent();
		if (myintent != null && myintent.hasExtra("fullVersion")) this.fullVersion = getIntent().getBooleanExtra("fullVersion", false);

		// Measures height in dp: for example, 1600 px at density 3.0 is about 533 dp, which is
		// under 550, so the header image is hidden.
		this.smallScreen = (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density) < 550F;
		if (this.smallScreen) {
			ImageView image = this.findViewById(ViewIds.headerImage);
			if (image != null) {
				image.setVisibility(View.GONE);
			}
		}

		this.groups = new ArrayList<>();
		String[] groupName = new String[]{this.getString(StringIds.frontImageGroup), this.getString(StringIds.rearImageGroup)};
		String[] childName = new String[]{this.getString(StringIds.pickFromGallery), this.getString(StringIds.pickFromFiles)};
		// In locked mode every child label gets the full-version-only suffix, and the price is
		// read for the purchase dialog.
		if (!fullVersion){
			if (getIntent().hasExtra("fullVersionPrice"))
				fullVersionPrice =  getIntent().getStringExtra("fullVersionPrice");
			for (int i = 0; i < 2; i++) {
				childName[i] = childName[i] + " " + this.getString(StringIds.fullVersionOnly);
			}
		}

		for (int index = 0; index < 2; index++) {
			String currentGroupName = groupName[index];
			Map<String, String> groupMap = new HashMap<>();
			groupMap.put("groupName", currentGroupName);
			this.groups.add(groupMap);
		}

		// Each group gets its own list with the same two children, gallery first and files second;
		// the child position drives the switch below.
		this.children = new ArrayList<>();
		ArrayList<Map<String, String>> currentChildrenList = new ArrayList<>();

		for (int childIndex = 0; childIndex < 2; childIndex++) {
			String currentChildName = childName[childIndex];
			Map<String, String> childMap = new HashMap<>();
			childMap.put("childName", currentChildName);
			currentChildrenList.add(childMap);
		}

		this.children.add(currentChildrenList);
		currentChildrenList = new ArrayList<>();

		for (int childIndex = 0; childIndex < 2; childIndex++) {
			String currentChildName = childName[childIndex];
			Map<String, String> childMap = new HashMap<>();
			childMap.put("childName", currentChildName);
			currentChildrenList.add(childMap);
		}

		this.children.add(currentChildrenList);
		this.listAdapter = new SimpleExpandableListAdapter(this, this.groups, LayoutIds.listGroupItem, this.groupKeys, this.groupViewIds, this.children, this.fullVersion ? LayoutIds.listChildItem : LayoutIds.listChildItemLocked, this.childKeys, this.childViewIds);
		this.listView = this.findViewById(ViewIds.backgroundList);
		this.listView.setAdapter(this.listAdapter);
		this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
				// Returning false leaves the click unconsumed by the list view.
				if (!fullVersion){
					showPurchaseDialog();
					return false;
				}

				// Group and child combine into one code: front gallery 0, front files 1, rear
				// gallery 2, rear files 3. For example, rear group 1 with gallery child 0 gives 2
				// and the s13 extra. Each case relaunches this activity with fullVersion true and
				// the matching extra.
				switch (2 * groupPosition + childPosition) {
					case 0:
						Intent frontGalleryIntent = new Intent(getApplicationContext(), Choose3dBackgroundActivity.class);
						frontGalleryIntent.putExtra("fullVersion",true);
						frontGalleryIntent.putExtra("s11", true);
						frontGalleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							startActivity(frontGalleryIntent);
						} catch (Exception e) {
							Log.e("Choose3dBackgroundActi.", "Error start activity intent", e);
						}
						break;
					case 1:
						Intent frontFilesIntent = new Intent(getApplicationContext(), Choose3dBackgroundActivity.class);
						frontFilesIntent.putExtra("fullVersion",true);
						frontFilesIntent.putExtra("s10", true);
						frontFilesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							startActivity(frontFilesIntent);
						} catch (Exception e) {
							Log.e("Choose3dBackgroundActi.", "Error start activity intent", e);
						}
						break;
					case 2:
						Intent rearGalleryIntent = new Intent(getApplicationContext(), Choose3dBackgroundActivity.class);
						rearGalleryIntent.putExtra("fullVersion",true);
						rearGalleryIntent.putExtra("s13", true);
						rearGalleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							startActivity(rearGalleryIntent);
						} catch (Exception e) {
							Log.e("Choose3dBackgroundActi.", "Error start activity intent", e);
						}
						break;
					case 3:
						Intent rearFilesIntent = new Intent(getApplicationContext(), Choose3dBackgroundActivity.class);
						rearFilesIntent.putExtra("fullVersion",true);
						rearFilesIntent.putExtra("s12", true);
						rearFilesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							startActivity(rearFilesIntent);
						} catch (Exception e) {
							Log.e("Choose3dBackgroundActi.", "Error start activity intent", e);
						}
						break;
					default:
						break;
				}
				return false;
			}
		});


		// An initial intent carrying any pick or editor extra is sent again with the task flags,
		// since only onNewIntent acts on those extras.
		if (myintent != null && (myintent.hasExtra("s11") || myintent.hasExtra("s10") || myintent.hasExtra("s13") || myintent.hasExtra("s12") || myintent.hasExtra("s04"))) {
			myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(myintent);
			} catch (Exception e) {
				Log.e("Choose3dBackgroundActi.", "Error start activity intent", e);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Build.VERSION.SDK_INT >= 36) {
			this.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
		}
	}

	/**
	 * Extras are checked in turn, and any whose permission request returns true ends the task at
	 * once. Each pick extra sets pickMode before opening its picker, so the result lands on the
	 * right side.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("s11")) {
			if (WallpaperUtils.requestStoragePermission(this, intent.getExtras())) {
				finishAndRemoveTask();
				return;
			}
			pickMode = 0;
			launchGalleryPicker();
		}

		if (intent.hasExtra("s10")) {
			if (WallpaperUtils.requestStoragePermission(this, intent.getExtras())) {
				finishAndRemoveTask();
				return;
			}
			pickMode = 1;
			pickImageFromContent();
		}

		if (intent.hasExtra("s13")) {
			if (WallpaperUtils.requestStoragePermission(this, intent.getExtras())) {
				finishAndRemoveTask();
				return;
			}
			pickMode = 2;
			launchGalleryPicker();
		}

		if (intent.hasExtra("s12")) {
			if (WallpaperUtils.requestStoragePermission(this, intent.getExtras())) {
				finishAndRemoveTask();
				return;
			}
			pickMode = 3;
			pickImageFromContent();
		}

		// s04 arrives with the images launchEditor packed; launchEditor runs again with them, then
		// this returns to preferences and closes.
		if (intent.hasExtra("s04")) {
			frontImage = intent.getParcelableExtra("s18");
			rearImage = intent.getParcelableExtra("s19");
			launchEditor();
			WallpaperUtils.openPreferences(this);
			finishAndRemoveTask();
		}
	}
}
