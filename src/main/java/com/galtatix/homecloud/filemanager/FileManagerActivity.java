package com.galtatix.homecloud.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.galtatix.homecloud.Consts;
import com.galtatix.homecloud.RecvingFile;
import com.galtatix.homecloud.Start;
import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.FileNode;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.etc.User;
import com.galtatix.homecloud.etc.UtilityGlobal;
import com.galtatix.homecloud.filemanager.util.FileUtils;
import com.galtatix.homecloud.filemanager.util.MimeTypeParser;
import com.galtatix.homecloud.filemanager.util.MimeTypes;
import com.galtatix.homecloud.network.PreviewRecvingFile;
import com.galtatix.homecloud.network.UtilityNet;
import com.galtatix.homecloud.util.NumberPickerDialog;
import com.galtatix.homecloud.util.PreviewDialog;
import com.galtatix.homecloud.util.WifiManageClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.youmi.android.AdManager;

import org.openintents.distribution.DistributionLibraryListActivity;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Main Activity - handles all kinds of actions on files.
 */
public class FileManagerActivity extends DistributionLibraryListActivity{
	
	public Context mContext;

	/**
	 * Action for intent.
	 */
	public static final String ACTION_SHOW_OTHER_AD = "com.galtatix.homecloud.filemanager.ACTION_SHOWAD";
	public static final String ACTION_SHOW_UPDATE_DIALOG = "com.galtatix.homecloud.filemanager.ACTION_SHOWUPDATE";
	
	 public Handler currentHandler;
	/**
	 * Tag string for logging.
	 */
	private static final String TAG = "FileManagerActivity";
	
	/**
	 * Used for LOCALHOST
	 */
	private static final String LOCALHOST = "LOCALHOST";

	// State
	private static final int STATE_BROWSE = 1; // normal state
	private static final int STATE_PICK_FILE = 2; // pick a file for the calling intent
	private static final int STATE_PICK_DIRECTORY = 3;
	private static final int STATE_MULTI_SELECT = 4;

	// Name of the local storage entry in the root list, replaced by the localized string in onCreate
	private static String LOCAL_ROOT_NAME = "本地";

	private static final String BUNDLE_CURRENT_DIRECTORY = "current_directory";
	private static final String BUNDLE_CONTEXT_FILE = "context_file";
	private static final String BUNDLE_CONTEXT_TEXT = "context_text";
	private static final String BUNDLE_SHOW_DIRECTORY_INPUT = "show_directory_input";
	private static final String BUNDLE_STEPS_BACK = "steps_back";
	private static final String BUNDLE_REMOTE_HOST = "remote host";

	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_NEW_FOLDER = 5;
	private static final int MENU_DELETE = 6;
	private static final int MENU_RENAME = 7;
	private static final int MENU_SEND = 8;
	private static final int MENU_OPEN = 9;
	private static final int MENU_MOVE = 10;
	private static final int MENU_COPY = 11;
	private static final int MENU_HELP = 21;

	private static final int MENU_INCLUDE_IN_MEDIA_SCAN = 12;
	private static final int MENU_EXCLUDE_FROM_MEDIA_SCAN = 13;

	private static final int MENU_SETTINGS = 14;

	private static final int MENU_MULTI_SELECT = 15;

	private static final int MENU_REMOTE_UPLOAD = 16;
	private static final int MENU_REMOTE_DOWNLOAD = 17;

	private static final int MENU_REMOTE_UPLOAD_DIR = 18;

	private static final int MENU_REMOTE_REFRESH = 19;
	private static final int MENU_REMOTE_PREVIEW = 22;

	private static final int MENU_EXIT = 20;

	private static final int MENU_DISTRIBUTION_START = 101;

	private static final int DIALOG_NEW_FOLDER = 1;
	private static final int DIALOG_DELETE = 2;
	private static final int DIALOG_RENAME = 3;
	private static final int DIALOG_MULTI_DELETE = 4;
	private static final int DIALOG_WARN = 5;

	private static final int DIALOG_DISTRIBUTION_START = 100;
	
	public static final int MESSAGE_SHOW_DIRECTORY_CONTENTS = 500;
	public static final int MESSAGE_SET_PROGRESS = 501;
	public static final int MESSAGE_ICON_CHANGED = 502;
	public static final int MESSAGE_APPEND_DIRECTORY_CONTENTS = 503;
	public static final int MESSAGE_SENDFILE_ERROR = 504;
	public static final int MESSAGE_RECVFILE_ERROR = 505;
	public static final int MESSAGE_REFRESH_LIST = 506;
	public static final int MESSAGE_SENDFILE_COMPLETE = 507;
	public static final int MESSAGE_RECVFILE_COMPLETE = 508;
	public static final int MESSAGE_SHOW_AD = 509;
	public static final int MESSAGE_SHOW_UPDATE = 510;

	protected static final int REQUEST_CODE_MOVE = 1;
	protected static final int REQUEST_CODE_COPY = 2;
	private static final int REQUEST_CODE_MULTI_SELECT = 3;
	protected static final int REQUEST_CODE_UPLOAD = 4;
	protected static final int REQUEST_CODE_DOWNLOAD = 5;

	private static final int COPY_BUFFER_SIZE = 1024 * 32;

	private static final String NOMEDIA_FILE = ".nomedia";

	private static final Character FILE_EXTENSION_SEPARATOR = '.';

	static Method formatter_formatFileSize;

	private static boolean multiDelFinish = false;
	
	private IconifiedText[] mDirectoryEntries;
	
	
	private boolean mNoMedia;
	private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
	List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
	List<IconifiedText> mListSdCard = new ArrayList<IconifiedText>();

	private File currentDirectory = new File("");
	private ThumbnailLoader mThumbnailLoader;

	private String mFilterFiletype = ""; // for example "mp3"
	private String mFilterMimetype = null; // for example "audio*"
	private String mSdCardPath = "";
	private TextView mEmptyText;
	private ProgressBar mProgressBar;
	private File mPreviousDirectory;
	private DirectoryScanner mDirectoryScanner;

	private MenuItem mSettingsMenu;
	private MenuItem mExitMenu;
	private MenuItem mNewFolderMenu;
	private MenuItem mMultiSelectMenu;
	private MenuItem mRemoteRefreshMenu;
	private MenuItem mHelpMenu;


	private ImageButton mButtonDirectoryPick;
	private LinearLayout mDirectoryInput;
	private EditText mEditDirectory;
	private LinearLayout mDirectoryButtons;

	private LinearLayout mActionNormal;
	private Button mButtonPick;
	private EditText mEditFilename;
	private LinearLayout mActionMultiselect;
	private Button mButtonMove;
	private Button mButtonCopy;
	private Button mButtonDelete;
	private Button mButtonSend;

	private int mState;
	private boolean mWritableOnly;

	private String mContextText;
	private Drawable mContextIcon;
	private File mContextFile = new File("");

	public static MimeTypes mMimeTypes;
	private File mFiletoSend[];

	private static Start myStart = null;
	
	private String mTargetDevice;

	// Number of steps to go "back" when pressing "up",
	// e.g. when we entered a directory via search.
	private int mStepsBack;

	private static boolean adRun = false;
	private AdView adView;

	// remote host address currently browsing. LOCALHOST means local, null means the root list
	private String remoteHost = null;
	 private static WifiManageClass wifiMgr = null;

	private PowerManager.WakeLock wakeLock;

	String action = null;

	private File mHaveShownErrorMessageForFile = null;

	/**
	 * Called when this activity is moved to the top of the activity stack. Or
	 * first launched.
	 * 
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mContext = this;
		
		mDistribution.setFirst(MENU_DISTRIBUTION_START, DIALOG_DISTRIBUTION_START);

		LOCAL_ROOT_NAME = getString(R.string.localroot_name);

		if (currentHandler == null){
			currentHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					FileManagerActivity.this.handleMessage(msg);
				}
			};
		}

		// Title bar progress
		this.requestWindowFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.filelist);
		mEmptyText = (TextView) findViewById(R.id.empty_text);
		mProgressBar = (ProgressBar) findViewById(R.id.scan_progress);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setEmptyView(findViewById(R.id.empty));
		getListView().setTextFilterEnabled(true);
		getListView().requestFocus();
		getListView().requestFocusFromTouch();

		// Menu buttons
		mDirectoryButtons = (LinearLayout) findViewById(R.id.directory_buttons);
		mActionNormal = (LinearLayout) findViewById(R.id.action_normal);
		mActionMultiselect = (LinearLayout) findViewById(R.id.action_multiselect);

		mEditFilename = (EditText) findViewById(R.id.filename);
		mButtonPick = (Button) findViewById(R.id.button_pick);
		mButtonPick.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				pickFileOrDirectory();
			}
		});
		mDirectoryInput = null;

		getMimeTypes();
		getSdCardPath();

		mState = STATE_BROWSE;

		Intent intent = getIntent();
		action = intent.getAction();
		File browseto = new File("/");
		if (!TextUtils.isEmpty(mSdCardPath))
			browseto = new File(mSdCardPath);

		mState = STATE_BROWSE;
		mWritableOnly = false;
		
		if (action != null) {
			if (action.equals("org.openintents.action.PICK_FILE")) {
				remoteHost = LOCALHOST;
				mState = STATE_PICK_FILE;
				mFilterFiletype = intent.getStringExtra("FILE_EXTENSION");
				if (mFilterFiletype == null){
					mFilterFiletype = "";
				}

				mFilterMimetype = intent.getType();
				if (mFilterMimetype == null) {
					mFilterMimetype = "";
				}
			} else if (action.equals("org.openintents.action.PICK_DIRECTORY")) {
				mState = STATE_PICK_DIRECTORY;
				mWritableOnly = intent.getBooleanExtra(
						"org.openintents.extra.WRITEABLE_ONLY", false);
				mEditFilename.setVisibility(View.GONE);
				mButtonPick.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				mButtonPick.setBackgroundColor(Color.CYAN);
				remoteHost = LOCALHOST;
			} else if (action.equals("org.openintents.action.MULTI_SELECT")) {
				mState = STATE_MULTI_SELECT;
				mDirectoryButtons.setVisibility(View.GONE);
				mActionNormal.setVisibility(View.GONE);

				String forUpload = intent.getStringExtra("com.galtatix.homecloud.FOR_UPLOAD");

				// Multi selection
				mButtonMove = (Button) findViewById(R.id.button_move);
				mButtonMove.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if (checkSelection()) {
							promptDestinationAndMoveFile();
						}
					}
				});
				mButtonCopy = (Button) findViewById(R.id.button_copy);
				mButtonCopy.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if (checkSelection()) {
							promptDestinationAndCopyFile();
						}
					}
				});
				mButtonDelete = (Button) findViewById(R.id.button_delete);
				mButtonDelete.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if (checkSelection()) {
							showDialog(DIALOG_MULTI_DELETE);
						}
					}
				});
				mButtonSend = (Button) findViewById(R.id.button_send);
				mButtonSend.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {

						if (checkSelection()) {
							List<String> filePathSend = new ArrayList<String>();
							String[] filePath=new String[1];

							// upload each selected file to the chosen remote folder
							for (IconifiedText it : mDirectoryEntries) {
								if (it.isSelected()) {
									File fileToS = FileUtils.getFile(
											currentDirectory, it.getText());
									filePath[0]=fileToS.getAbsolutePath();
									UtilityGlobal.putFiles(GlobalVar.mUploadIP, filePath,
											GlobalVar.mUploadPath);
								}
							}
						}
						finish();
					}
				});

				if (forUpload != null && forUpload.equals("FALSE")) {
					mButtonSend.setVisibility(View.GONE);
				} else {
					mButtonMove.setVisibility(View.GONE);
					mButtonCopy.setVisibility(View.GONE);
					mButtonDelete.setVisibility(View.GONE);
				}

				remoteHost = LOCALHOST;
			}
		}

		if (mState == STATE_BROWSE) {
			mEditFilename.setVisibility(View.GONE);
			mButtonPick.setVisibility(View.GONE);
		}

		if (mState != STATE_MULTI_SELECT) {
			mActionMultiselect.setVisibility(View.GONE);
		}

		File file = FileUtils.getFile(intent.getData());
		if (file != null) {
			File dir = FileUtils.getPathWithoutFilename(file);
			if (dir.isDirectory()) {
				browseto = dir;
			}

			// Only fill in the file name for files, not for directories.
			if (!file.isDirectory()) {
				mEditFilename.setText(file.getName());
			}
		}

		String title = intent.getStringExtra("org.openintents.extra.TITLE");
		if (title != null) {
			setTitle(title);
		} else {
			setTitle(getString(R.string.app_name) + "-"
					+ getString(R.string.app_extra_name));
		}

		String buttontext = intent.getStringExtra("org.openintents.extra.BUTTON_TEXT");
		if (buttontext != null) {
			mButtonPick.setText(buttontext);
		}

		mStepsBack = 0;
		
		
	
		if(action!=null&&action.endsWith(Intent.ACTION_MAIN))
		{
			
			
			IntentFilter filter = new IntentFilter(ACTION_SHOW_OTHER_AD);
			registerReceiver(adReceiver, filter);
			IntentFilter filter1 = new IntentFilter(ACTION_SHOW_UPDATE_DIALOG);
			registerReceiver(adReceiver, filter1);
			IntentFilter filter2 = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			registerReceiver(wifiReceiver, filter2);
			
			//read channel in shared preferences
			SharedPreferences pf = getSharedPreferences("setting", Context.MODE_PRIVATE);
			GlobalVar.CHANNEL  = pf.getInt("channel", 1);
			GlobalConstant.IPMSG_DEFAULT_PORT = GlobalVar.CHANNEL+6519-1;
			
			
			if(myStart == null){
				myStart = new Start(currentHandler);
			}
			
			browseto = new File("/");

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			setLockPatternEnabled(false);

			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					"FileManagerActivity");

			wakeLock.acquire();

			if(GlobalVar.ALL_IP_ADDRESS.size()<=0)
			{
				int show_warn = pf.getInt("show_warn_dialog",1);
				if(show_warn==1)
					showDialog(DIALOG_WARN);
			}
		}

		// on first start
		if (icicle != null) {
			// recall from an icicle saved
			String curDirStr = icicle.getString(BUNDLE_CURRENT_DIRECTORY);
			if (curDirStr != null) {
				File curDir = new File(curDirStr);
				mContextFile = new File(icicle.getString(BUNDLE_CONTEXT_FILE));
				mContextText = icicle.getString(BUNDLE_CONTEXT_TEXT);
				boolean show = icicle.getBoolean(BUNDLE_SHOW_DIRECTORY_INPUT);
				showDirectoryInput(show);
				// restore cleared up temporary navigation data
				mStepsBack = icicle.getInt(BUNDLE_STEPS_BACK);
				remoteHost = icicle.getString(BUNDLE_REMOTE_HOST);
				browseTo(curDir);
			} else {
				browseTo(browseto);
			}
		} else {
			browseTo(browseto);
		}
		
	}
	
	public void setLockPatternEnabled(boolean enabled) {

		setBoolean("lock_pattern_autolock", enabled);
	}
	
	private void setBoolean(String systemSettingKey, boolean enabled) {
		Settings.System.putInt(getContentResolver(),
				systemSettingKey,
				enabled ? 1 : 0);
		}	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mDirectoryScanner != null)
			mDirectoryScanner.cancel = true;
		mDirectoryScanner = null;
		if (mThumbnailLoader != null) {
			mThumbnailLoader.cancel = true;
			mThumbnailLoader = null;
		}
		
		if(action!=null&&action.endsWith(Intent.ACTION_MAIN))
		{
			unregisterReceiver(adReceiver);
			unregisterReceiver(wifiReceiver);
			exit();
		}
	}
	
	/**
	 * Saves instance state. <br>
	 * Invoked by framework on rotation of screen (with current activity being
	 * restarted, otherwise nothing is saved) and also when the app is frozen to
	 * be thrown out of memory.
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (remoteHost != null) {
			//local
			if(remoteHost.endsWith(LOCALHOST)) {
				outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDirectory.getAbsolutePath());
			}
			//remote
			else{
				outState.putString(BUNDLE_CURRENT_DIRECTORY, currentDirectory.getPath());
			}
		}
		outState.putString(BUNDLE_CONTEXT_FILE, mContextFile.getAbsolutePath());
		outState.putString(BUNDLE_CONTEXT_TEXT, mContextText);
		boolean show = isDirectoryInputVisible();
		outState.putBoolean(BUNDLE_SHOW_DIRECTORY_INPUT, show);
		// Number of steps to go "back" when pressing "up",
		// e.g. when we entered a directory via search.
		outState.putInt(BUNDLE_STEPS_BACK, mStepsBack);
		outState.putString(BUNDLE_REMOTE_HOST, remoteHost);
	}

	protected void exitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_message));
		builder.setTitle(getString(R.string.exit_title));
		builder.setPositiveButton(getString(R.string.exit_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								exit();
							}
						});
		builder.setNegativeButton(getString(R.string.exit_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void exit(){
			File previewPath = new File(GlobalVar.PREVIEW_PATH);
			String[] children = previewPath.list();
			if (children != null){
				for (int i=0; i<children.length; i++){
					new File(previewPath, children[i]).delete();
				}
			}
			
			// announce to the network that this user leaves
			Command tmpCom = new Command(GlobalConstant.IPMSG_BR_EXIT);
			tmpCom.setAdditional(GlobalVar.USER_NAME);
			UtilityNet.broadcastUdpPacket_user(tmpCom);
		
			SharedPreferences pf = getSharedPreferences("setting", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed=pf.edit();
			ed.putInt("channel", GlobalVar.CHANNEL);
			ed.commit();
			
			if(wifiMgr!=null){
				wifiMgr.unLockWifi();
			}
			if  ( wakeLock!=null){
				wakeLock.release();
			}
			System.exit(0);
		
		
	}
	
	
	/**
	 * This is the central message handler to process the messages from other
	 * threads as well as from GUI, to update the UI view
	 * 
	 * @param msg
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_SHOW_DIRECTORY_CONTENTS:
			DirectoryContents dc = (DirectoryContents)msg.obj;
			showDirectoryContents(dc);
			break;
		case MESSAGE_SET_PROGRESS:
			if(currentPathforProgress == null){
				currentPathforProgress = (String) msg.obj;
			}
			if(currentPathforProgress.endsWith((String) msg.obj)){
			if (msg.arg2 == 2){
				FileManagerActivity.this.setTitle(getString(R.string.file_recv)+" "+ msg.obj);
			} else {
				FileManagerActivity.this.setTitle(getString(R.string.file_send)+" "+ msg.obj);
			}
			FileManagerActivity.this.setProgress(msg.arg1, 100);
		 	}
			break;
		case MESSAGE_ICON_CHANGED:
			notifyIconChanged((IconifiedText)msg.obj);
			break;
		case MESSAGE_APPEND_DIRECTORY_CONTENTS:
			appendDirectoryContents((DirectoryContents)msg.obj);
			break;
		case MESSAGE_SENDFILE_ERROR:
			Toast.makeText(FileManagerActivity.this, getString(R.string.error_send_file, msg.obj), Toast.LENGTH_LONG).show();
			break;
		case MESSAGE_RECVFILE_ERROR:
			Toast.makeText(FileManagerActivity.this, getString(R.string.error_recv_file, msg.obj), Toast.LENGTH_LONG).show();
			break;
		case MESSAGE_REFRESH_LIST:
			refreshList();
			break;
		case MESSAGE_SENDFILE_COMPLETE:
			Toast.makeText(FileManagerActivity.this, getString(R.string.info_send_complete, msg.obj), Toast.LENGTH_LONG).show();
			break;
		case MESSAGE_RECVFILE_COMPLETE: {
			Toast.makeText(FileManagerActivity.this, getString(R.string.info_recv_complete, msg.obj), Toast.LENGTH_LONG).show();

			String recvFilePath = (String) msg.obj;
			if (recvFilePath != null) {

				if (remoteHost != null && remoteHost.equals(LOCALHOST)) {
					int idx = recvFilePath.lastIndexOf('/');

					if (idx > 0) {
						recvFilePath = recvFilePath.substring(0, idx);
						if (currentDirectory.getAbsolutePath().equalsIgnoreCase(recvFilePath)) {
							refreshList();
						}
					}
				}
			}
		}
		break;
		case MESSAGE_SHOW_AD:
			showOtherAd();
			break;
		case Consts.EVENT_FRESHUSER:
			// user list changed
			refreshUsers();
			break;
		case Consts.EVENT_ADDITEMS: {
			// file list from a remote host: "host:path\u0007items"
			String str = null;
			String targetHost = null;
			String targetPath = null;
			String fileListStr;

			str = (String) msg.obj;

			if (str != null) {
				int idxHost = str.indexOf(':');
				if (idxHost >= 0) {
					targetHost = str.substring(0, idxHost);

					if (targetHost.equals(remoteHost)) {
						fileListStr = str.substring(idxHost + 1);
						int sepIdx = fileListStr.indexOf(7);
						if (sepIdx >= 0) {
							targetPath = fileListStr.substring(0, sepIdx);
							if (targetPath != null && targetPath.equals(currentDirectory.getPath())) {
								fileListStr = fileListStr.substring(sepIdx + 1);
								addItems(fileListStr);
							}
						}
					}
				}
			}
		}
		break;
		case Consts.EVENT_SENDFILES: 
		{
			// a remote host offers files for download
			String destIP = GlobalVar.mFileList2Download.getIp();
			String destName = GlobalVar.getUser(destIP).getName();
			ArrayList<FileNode> files = GlobalVar.mFileList2Download.getFiles();

			if (files.size() == 1 && GlobalVar.mPreviewFile != null) {
				FileNode preFileNode = files.get(0);
				String preFilePath = preFileNode.getFileName();

				if (preFilePath.endsWith(GlobalVar.mPreviewFile)) {
					//preview
					previewFile();
					break;
				} 
			}
			
			if (mContextText != null && files.get(0).getFileName().contains(mContextText)) {
				promptDestinationAndDownloadFile();
			} else {
				// Yes or No dialog, if Yes, prompt destination for download file
				new AlertDialog.Builder(this).setTitle(getString(R.string.sendfile_request)).setMessage(getString(R.string.sendfile_message, destName)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						promptDestinationAndDownloadFile();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// CANCEL
						GlobalVar.mFileList2Download = null;
					}
				}).create().show();
			}
		}
		break;
			default:
			break;
		}
	}

	
	
	
	
	// --- dialogs ---
	PreviewDialog mPreviewDialog = null;
	private void previewFile() {
		if (GlobalVar.mFileList2Download != null) {
			if (mPreviewDialog == null) {
				mPreviewDialog = new PreviewDialog(this, null, 0, 1, 100, R.string.title_preview_buffering);
			}
			mPreviewDialog.setTitle(getString(R.string.title_preview_buffering) + " " + GlobalVar.mFileList2Download.getFiles().get(0).getFileName());
			mPreviewDialog.setProgress(0);
			mPreviewDialog.show();
			mPreviewDialog.setProgress(0);

			FileNode fnode = GlobalVar.mFileList2Download.getFiles().get(0);

			String previewFileName = fnode.getFileName();
			File previewPath = new File(GlobalVar.PREVIEW_PATH);
			String[] children = previewPath.list();
			if (children != null) {
				for (int i=0; i<children.length; i++){
					if (!children[i].equals(previewFileName)){
						new File(previewPath, children[i]).delete();
					}
				}
			}

			new PreviewRecvingFile(this, GlobalVar.mFileList2Download,
					GlobalVar.mFileList2Download.getFiles().size(),
					GlobalVar.PREVIEW_PATH, currentHandler, true, mPreviewDialog);
		}

		GlobalVar.mFileList2Download = null;
	}

	private void showOtherAd() {
		if (!adRun) {
			String lang = Locale.getDefault().getLanguage();
			if (lang != null && lang.equalsIgnoreCase("zh")) {
				AdManager.init("YOUMI_APP_ID", "YOUMI_APP_SECRET", 20, false);
				net.youmi.android.AdView adView = new net.youmi.android.AdView(this);
				LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
				LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.addView(adView, params);
			} else {
				adView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
				LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
				layout.addView(adView);
				adView.loadAd(new AdRequest());
			}
			
			adRun = true;
		}
	}
	
	/**
	 * Called when a file or folder icon has changed. Refreshes listview.
	 * 
	 * @param text
	 *            IconifiedText object referring to the object that has changed.
	 */
	private void notifyIconChanged(IconifiedText text) {
		if (getListAdapter() != null)
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	/**
	 * Sets Progress bar different values.
	 * 
	 * @param progress
	 *            integer progress value, between 0 and max_progress
	 * @param max_progress
	 *            maximum progress.
	 */
	
	private String currentPathforProgress = null;
	private void setProgress(int progress, int max_progress) {
		// Title bar progress
		setProgress(progress*100);
		if (progress >= 100) {
			currentPathforProgress = null;
			setTitle(getString(R.string.app_name)+"-"+getString(R.string.app_extra_name));
		}
		else {
			setProgressBarVisibility(true);
		}
	}

	/**
	 * Show directory contents on directory scan completed. Adds the objects to
	 * listview, hides the progress bar, then highlights the previously visited
	 * directory using setSelection(position).
	 * 
	 * @param dc
	 *            contents passed on from the scanner. Contains the lists of
	 *            IconifiedText objects.
	 */
	private void showDirectoryContents(DirectoryContents dc) {

		mDirectoryScanner = null;

		mListSdCard = dc.listSdCard;
		mListDir = dc.listDir;
		mListFile = dc.listFile;

		mNoMedia = dc.noMedia;
		directoryEntries.clear();
		addAllElements(directoryEntries, mListSdCard);
		addAllElements(directoryEntries, mListDir);
		addAllElements(directoryEntries, mListFile);
		
		mDirectoryEntries = directoryEntries
				.toArray(new IconifiedText[0]);

		IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
		
		itla.setListItems(directoryEntries,
				getListView().hasTextFilter());
		setListAdapter(itla);
		getListView().setTextFilterEnabled(true);
		selectInList(mPreviousDirectory);
		refreshDirectoryPanel();

		setProgressBarIndeterminateVisibility(false);
		mProgressBar.setVisibility(View.GONE);
		mEmptyText.setVisibility(View.VISIBLE);

		mThumbnailLoader = new ThumbnailLoader(currentDirectory, mListFile,
				currentHandler, this, mMimeTypes);
		mThumbnailLoader.start();
	}

	public void addListItem(List<IconifiedText> listToAddTo, List<IconifiedText> listFromAddFrom) {
	}
	
	/**
	 * Merges further contents into the current lists, sorts them by name and
	 * shows the result.
	 * 
	 * @param dc
	 */
	private synchronized void appendDirectoryContents(DirectoryContents dc) {
		if (mListSdCard == null) {
			mListSdCard = dc.listSdCard;
		} else {
			mListSdCard.addAll(dc.listSdCard);
		}
		
		if (mListDir == null) {
			mListDir = dc.listDir;
		} else {
			addAllElements(mListDir, dc.listDir);
		}

		if (mListFile == null) {
			mListFile = dc.listFile;
		} else {
			addAllElements(mListFile, dc.listFile);
		}

		mNoMedia = dc.noMedia;
		
		directoryEntries.clear();
		Comparator<IconifiedText> comparator = new Comparator<IconifiedText>(){
			public int compare(IconifiedText object1, IconifiedText object2) {
				return object1.getText().toLowerCase().compareTo(object2.getText().toLowerCase());
			}
		};
		Collections.sort(mListDir, comparator); 
		Collections.sort(mListFile, comparator); 
		
		addAllElements(directoryEntries, mListSdCard);
		addAllElements(directoryEntries, mListDir);
		addAllElements(directoryEntries, mListFile);
		
		mDirectoryEntries = directoryEntries.toArray(new IconifiedText[0]);

		IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
		
		itla.setListItems(directoryEntries,
				getListView().hasTextFilter());
		setListAdapter(itla);
		getListView().setTextFilterEnabled(true);
		selectInList(mPreviousDirectory);
		refreshDirectoryPanel();

		mEmptyText.setVisibility(View.VISIBLE);
	}

	private void onCreateDirectoryInput() {
		mDirectoryInput = (LinearLayout) findViewById(R.id.directory_input);

		mEditDirectory = (EditText) findViewById(R.id.directory_text);
		mButtonDirectoryPick = (ImageButton) findViewById(R.id.button_directory_pick);
		mButtonDirectoryPick.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				goToDirectoryInEditText();
			}
		});
	}

	private void goToDirectoryInEditText() {
		// goto directory
		File browseto = new File(mEditDirectory.getText().toString());
		if (browseto.equals(currentDirectory)) {
			// no need to browse again.
			showDirectoryInput(false);
		} else if (mHaveShownErrorMessageForFile != null
				&& mHaveShownErrorMessageForFile.equals(browseto)) {
			mHaveShownErrorMessageForFile = null;
			showDirectoryInput(false);
		} else {
			if (!browseto.exists()) {
				mHaveShownErrorMessageForFile = browseto;
			}
			browseTo(browseto);
		}
	}

	private void showDirectoryInput(boolean show) {
		if (show && mDirectoryInput == null) {
			onCreateDirectoryInput();
		}
		if (mDirectoryInput != null) {
			mDirectoryInput.setVisibility(show ? View.VISIBLE : View.GONE);
			mDirectoryButtons.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		refreshDirectoryPanel();
	}

	private void refreshDirectoryPanel() {
		if (isDirectoryInputVisible()) {
			String path = currentDirectory.getAbsolutePath();
			mEditDirectory.setText(path);
			mEditDirectory.setSelection(path.length());
		} else {
			setDirectoryButtons();
		}
	}

	private boolean isDirectoryInputVisible() {
		return ((mDirectoryInput != null) && (mDirectoryInput.getVisibility() == View.VISIBLE));
	}	

	private void pickFileOrDirectory() {
		File file = null;
		if (mState == STATE_PICK_FILE) {
			String filename = mEditFilename.getText().toString();
			file = FileUtils.getFile(currentDirectory.getAbsolutePath(), filename);

			if (!file.isFile() || !file.exists()) {
				return;
			}
		} else if (mState == STATE_PICK_DIRECTORY) {
			file = currentDirectory;
		}
		if (!file.getAbsolutePath().equals("/")){
			Intent intent = getIntent();
			intent.setData(FileUtils.getUri(file));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void getMimeTypes() {
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			Log.e(TAG, "PreselectedChannelsActivity: XmlPullParserException",e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
	}
	private void upOneLevel() {
		if (mStepsBack > 0) {
			mStepsBack--;
		}
		
		if (currentDirectory.getParent() != null){
			browseTo(currentDirectory.getParentFile());
		}
	}

	private void jumpTo(File aDirectory) {
		mStepsBack = 0;
		browseTo(aDirectory);
	}
	private void browseTo(final File aDirectory){

		if (aDirectory.getAbsolutePath().equals("/") && remoteHost == null)
		{
			// Open the root of virtual filesystem. This is not a real path, it shows sdcard and  devices
			// We should stop any background threads, clean the directory, then create the root folder like structure
			if (mDirectoryScanner != null) {
				mDirectoryScanner.cancel = true;
			}
			
			if (mThumbnailLoader != null) {
				mThumbnailLoader.cancel = true;
				mThumbnailLoader = null;
			}

			directoryEntries.clear();
			mListDir.clear();
			mListFile.clear();
			mListSdCard.clear();
			
			mEmptyText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			setListAdapter(null);
			
			List<IconifiedText> listSdCard = new ArrayList<IconifiedText>(3);
			List<IconifiedText> listDir = new ArrayList<IconifiedText>(10);
			List<IconifiedText> listFile = new ArrayList<IconifiedText>(10);
			Drawable sdIcon = getResources().getDrawable(R.drawable.icon_sdcard);
			Drawable dirIcon = getResources().getDrawable(R.drawable.ic_launcher_folder);
			
			listSdCard.add(new IconifiedText(LOCAL_ROOT_NAME, "", sdIcon));
			if(action.endsWith(Intent.ACTION_MAIN))
			{
				Vector<String> userList = GlobalVar.getUserList();
				String uIp;
				String uName;
						for (int i = 0; i < userList.size(); i++) {
							uIp = userList.elementAt(i);
							uName = GlobalVar.getUser(uIp).getName();
							listDir.add(new IconifiedText(uName, uIp, dirIcon));
						}
			}
			
			DirectoryContents dc = new DirectoryContents();
			dc.listDir = listDir;
			dc.listFile = listFile;
			dc.listSdCard = listSdCard;
			dc.noMedia = true;

			currentDirectory = aDirectory;
			Message msg = currentHandler.obtainMessage(MESSAGE_SHOW_DIRECTORY_CONTENTS);
			msg.obj = dc;
			msg.sendToTarget();
		}
		
		else 
		{
			if (remoteHost != null) {
				if(remoteHost.equals(LOCALHOST) ){
					if (aDirectory.isDirectory()) {
						if (aDirectory.equals(currentDirectory)) {
							showDirectoryInput(true);
						} else {
							mPreviousDirectory = currentDirectory;
							currentDirectory = aDirectory;
							refreshList();
						}
					} else if (mState == STATE_BROWSE || mState == STATE_PICK_DIRECTORY) {
						openFile(aDirectory);
					} else if (mState == STATE_PICK_FILE) {
						mEditFilename.setText(aDirectory.getName());
					}
				} else {
					mPreviousDirectory = currentDirectory;
					currentDirectory = aDirectory;
					refreshRemoteList();
				}
			}
		}
	}
	
	private void openFile(File aFile) {
		if (!aFile.exists()) {
			Toast.makeText(this, R.string.error_file_does_not_exists,
					Toast.LENGTH_SHORT).show();
		} else {
			/* Open file. */
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Set the data and type. Get the URI and MIME type of the file.
			Uri data = FileUtils.getUri(aFile);
			String type = mMimeTypes.getMimeType(aFile.getName());
			intent.setDataAndType(data, type);

			// Find out whether we should set a result.
			Intent originalIntent = getIntent();
			if (originalIntent != null && originalIntent.getAction() != null
					&& originalIntent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
				// This is a request for a file. Return it.
				intent.setData(Uri.parse("content://org.openintents.filemanager" + aFile));
				setResult(RESULT_OK, intent);
				finish();
			} else {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No application can handle this request.
					Toast
							.makeText(this, R.string.application_not_available,
									Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Clears the file list and requests the contents of the current directory
	 * from the remote host. The answer arrives later as a message and is
	 * appended to the list.
	 */
	private void refreshRemoteList(){
		
		if (mState == STATE_PICK_DIRECTORY) {
		}
		
		if (mDirectoryScanner != null) {
			mDirectoryScanner.cancel = true;
		}
		if (mThumbnailLoader != null) {
			mThumbnailLoader.cancel = true;
			mThumbnailLoader = null;
		}

		directoryEntries.clear();
		directoryEntries.trimToSize();
		mListDir.clear();
		mListFile.clear();
		mListSdCard.clear();

		mEmptyText.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		setListAdapter(null);
	
		// request the file list of the current directory
		Command command = new Command(268435488);
		command.setIp(remoteHost);
		command.setAdditional(currentDirectory.getAbsolutePath());
		UtilityNet.sendUdpPacket(command);
	}
	/**
	 * Refreshes the file list. Gets the list of all files, directories and file
	 * types from current directory, then shows it through the list
	 * adapter.<br>
	 * Only files of the specified types (mFilename & mMimetype) are shown.
	 * 
	 */
	private void refreshList(){
		boolean pickDirectory = false;

		if (mState == STATE_PICK_DIRECTORY) {
			pickDirectory = true;
		}
		
		if (mDirectoryScanner != null) {
			mDirectoryScanner.cancel = true;
		}
		if (mThumbnailLoader != null) {
			mThumbnailLoader.cancel = true;
			mThumbnailLoader = null;
		}

		directoryEntries.clear();
		mListDir.clear();
		mListFile.clear();
		mListSdCard.clear();

		mEmptyText.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		setListAdapter(null);
	
		
		mDirectoryScanner = new DirectoryScanner(currentDirectory, this,
				currentHandler, mMimeTypes, mFilterFiletype, mFilterMimetype, mSdCardPath,
				mWritableOnly, pickDirectory);	
		
		mDirectoryScanner.start();
	}

	private void selectInList(File selectFile){
		if (selectFile != null) {
			String filename = selectFile.getName();
			IconifiedTextListAdapter la = (IconifiedTextListAdapter) getListAdapter();
			int count = la.getCount();
			for (int i = 0; i < count; i++) {
				IconifiedText it = (IconifiedText) la.getItem(i);
				if (it.getText().equals(filename)) {
					getListView().setSelection(i);
					break;
				}	
			}
		}
	}

	private void addAllElements(List<IconifiedText> addTo,
			List<IconifiedText> addFrom) {
		int size = addFrom.size();
		for (int i = 0; i < size; i++) {
			if (!addTo.contains(addFrom.get(i))) {
				addTo.add(addFrom.get(i));
			}
		}
	}
	
	

	/**
	 * Sets the buttons at the top of the screen which contain the current
	 * selected directory for easy navigation. Also adds on click listeners to
	 * directory buttons to handle going to a directory when button pressed. If
	 * directory contains other directory (subdirectory), method adds add button
	 * to access the subdirectories.
	 */
	private void setDirectoryButtons() {
		
		Button ib;
		
		String curPath = "";
		try {
			if (remoteHost == null) {
				curPath = "/";
			} else if (remoteHost.endsWith(LOCALHOST)) {
				curPath = currentDirectory.getAbsolutePath()
						.substring(mSdCardPath.length());
			} else {
				curPath = currentDirectory.getAbsolutePath();
			}
		} catch (Exception e){
			curPath = mSdCardPath;
		}
		String[] parts = curPath.split("/");

		mDirectoryButtons.removeAllViews();
		int WC = LayoutParams.WRAP_CONTENT;
		
		ImageButton ib1 = new ImageButton(this);
		ib1.setImageResource(R.drawable.ic_launcher_home_small);
		ib1.setLayoutParams(new LayoutParams(WC, WC));
		ib1.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				remoteHost = null;
				jumpTo(new File("/"));
			}
		});
		mDirectoryButtons.addView(ib1);


		// for every part of the text path, create a button.
		String dir = "";
		if(remoteHost != null){
			if(remoteHost.endsWith(LOCALHOST)){
				ib1 = new ImageButton(this);
				ib1.setImageResource(R.drawable.icon_sdcard_small);
				ib1.setLayoutParams(new LayoutParams(WC, WC));
				ib1.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						jumpTo(new File(mSdCardPath));
					}
				});
				mDirectoryButtons.addView(ib1);
				dir = mSdCardPath;
			} else {
				ib = new Button(this);
				ib.setLayoutParams(new LayoutParams(WC, WC));
				User u = GlobalVar.getUser(remoteHost);
				if (u != null){
					String uName = u.getName();
					ib.setText(uName);
					ib.setTag("/");
					ib.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							jumpTo(new File("/"));
						}
					});
					mDirectoryButtons.addView(ib);	
				}
			}
		}
		
		for (int i = 1; i < parts.length; i++) {
			dir += "/" + parts[i];

			if (dir.equals(mSdCardPath)) {
				ib1 = new ImageButton(this);
				ib1.setImageResource(R.drawable.icon_sdcard_small);
				ib1.setLayoutParams(new LayoutParams(WC, WC));
				ib1.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						jumpTo(new File(mSdCardPath));
					}
				});
				mDirectoryButtons.addView(ib1);
			} else {
				ib = new Button(this);
				ib.setLayoutParams(new LayoutParams(WC, WC));
				ib.setText(parts[i]);
				ib.setTag(dir);
				ib.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						String dir = (String) view.getTag();
						jumpTo(new File(dir));
					}
				});
				mDirectoryButtons.addView(ib);				
			}
		}

		checkButtonLayout();
	}
	/**
	 * Checks whether or not the current row can fit all the directory buttons
	 * in one horizontal row.<br>
	 * If the buttons can all fit, nothing changes. Otherwise a "back" button
	 * is added in front and directory buttons are removed from the left until
	 * the row fits.
	 */
	private void checkButtonLayout() {		
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mDirectoryButtons.measure(spec, spec);

		int requiredwidth = mDirectoryButtons.getMeasuredWidth();
		int width = getWindowManager().getDefaultDisplay().getWidth();

		if (requiredwidth <= width) {
			// everything fits.
		} else {
			int WC = LayoutParams.WRAP_CONTENT;

			// Add "back" button
			ImageButton ib = new ImageButton(this);
			ib.setImageResource(R.drawable.ic_menu_back_small);
			ib.setLayoutParams(new LayoutParams(WC, WC));
			ib.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					upOneLevel();
				}
			});
			mDirectoryButtons.addView(ib, 0);
			ib.measure(spec, spec);
			requiredwidth += ib.getMeasuredWidth();

			// Remove directories until everything fits.
			while (requiredwidth > width && mDirectoryButtons.getChildCount() > 2) {
				View view = mDirectoryButtons.getChildAt(1);
				requiredwidth -= view.getMeasuredWidth();
				mDirectoryButtons.removeViewAt(1);
			}
		}
	}

	/**
	 * open directory or file when clicked
	 */
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) getListAdapter();
		if (adapter != null) {
			IconifiedText text = (IconifiedText) adapter.getItem(position);
			if (mState == STATE_MULTI_SELECT) {
				text.setSelected(!text.isSelected());
				adapter.notifyDataSetChanged();
			} else {
				String file = text.getText();
				String curdir = currentDirectory.getAbsolutePath();

				if(curdir.equals("/") && remoteHost == null)	{
					
					// goto sdcard or remote host
					if(file.equals(LOCAL_ROOT_NAME)){
						remoteHost = LOCALHOST;
						jumpTo(new File(mSdCardPath));
					} else {
						remoteHost = text.getInfo();
						jumpTo(new File("/"));
					}
					
				} else {
					if (remoteHost.equals(LOCALHOST)) {// local
						File clickedFile = FileUtils.getFile(curdir, file);
						if (clickedFile != null) {
							if (clickedFile.isDirectory()) {
								mStepsBack++;
							}
							browseTo(clickedFile);
						}
					} else { // remote
						File clickedFile = FileUtils.getFile(curdir, file);
						boolean bFound = false;

						Iterator<IconifiedText> iter = mListDir.iterator();
						while (iter.hasNext()) {
							IconifiedText dirItem = iter.next();
							if (dirItem.getText().equals(file)) {
								// it is directory
								bFound = true;
								break;
							}
						}

						if (clickedFile != null) {
							if (bFound) {
								mStepsBack++;
								browseTo(clickedFile);
							} else {
								// request the file for preview
								Command command = new Command(4128);
								command.setIp(remoteHost);
								command.setAdditional(currentDirectory + "/"
										+ file);

								GlobalVar.mPreviewFile = file;
								GlobalVar.lastPreviewPath = currentDirectory + "/" + file;
								GlobalVar.getOffsetDone = false;

								UtilityNet.sendUdpPacket(command);
							}
						}
					}
				}
			}
		}
	}

	private void getSdCardPath() {
		mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		GlobalVar.ROOT_PATH = mSdCardPath;
		GlobalVar.PREVIEW_PATH = mSdCardPath + "/Homecloud/";
		File previewPath = new File(GlobalVar.PREVIEW_PATH);
		previewPath.mkdir();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = false;

		if (action == null || !action.equals("org.openintents.action.MULTI_SELECT")) {

			if (action != null && action.equals(Intent.ACTION_MAIN)) {
				if(remoteHost == null){
					mRemoteRefreshMenu = menu.add(0, MENU_REMOTE_REFRESH, 0, R.string.menu_remote_scan).setIcon(R.drawable.ic_menu_refresh);
				} else {
					mRemoteRefreshMenu = menu.add(0, MENU_REMOTE_REFRESH, 0, R.string.menu_remote_refresh).setIcon(R.drawable.ic_menu_refresh);
				}
				mNewFolderMenu = menu.add(Menu.NONE, MENU_NEW_FOLDER, Menu.NONE,
						R.string.menu_new_folder).setIcon(android.R.drawable.ic_menu_add)
						.setShortcut('0', 'f');
				if (mState == STATE_BROWSE) {
					mMultiSelectMenu = menu.add(0, MENU_MULTI_SELECT, 0,
							R.string.menu_multi_select).setIcon(R.drawable.ic_menu_select_items)
							.setShortcut('1', 'm');
				}
				mSettingsMenu = menu.add(0, MENU_SETTINGS, 0,
						R.string.settings).setIcon(android.R.drawable.ic_menu_preferences)
						.setShortcut('9', 's');
				mHelpMenu=menu.add(0, MENU_HELP, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
				supRetVal = super.onCreateOptionsMenu(menu);
				mExitMenu = menu.add(0, MENU_EXIT, 0,
						R.string.menu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}

			if (action != null && action.equals("org.openintents.action.PICK_FILE")) {
				mMultiSelectMenu = menu.add(0, MENU_MULTI_SELECT, 0,
						R.string.menu_multi_select).setIcon(R.drawable.ic_menu_select_items)
						.setShortcut('1', 'm');
			}

			supRetVal = true;

		}
		return supRetVal;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retVal=true;
		if (action != null && action.equals(Intent.ACTION_MAIN)) {
			super.onPrepareOptionsMenu(menu);
			if (remoteHost != null && remoteHost.endsWith(LOCALHOST)) {
				
				
				mRemoteRefreshMenu.setVisible(false);
				mExitMenu.setVisible(false);
				mNewFolderMenu.setVisible(true);
				if (mMultiSelectMenu != null){
					mMultiSelectMenu.setVisible(true);
				}
				PreferenceActivity.getMediaScanFromPreference(this);
			} else{
				if(remoteHost==null){
					mRemoteRefreshMenu.setTitle(R.string.menu_remote_scan);
				}else{
					mRemoteRefreshMenu.setTitle(R.string.menu_remote_refresh);
				}
					mRemoteRefreshMenu.setVisible(true);
					mExitMenu.setVisible(true);
					mNewFolderMenu.setVisible(false);
					if (mMultiSelectMenu != null){
				mMultiSelectMenu.setVisible(false);
			}
			}

		} else if (action != null && action.equals("org.openintents.action.PICK_FILE")) {
			if (mMultiSelectMenu != null) {
				mMultiSelectMenu.setVisible(true);
			}
		}else{
			retVal=false;
		}
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean supRetVal = true;
		switch (item.getItemId()) {
		case MENU_NEW_FOLDER:
			showDialog(DIALOG_NEW_FOLDER);
			break;
		case MENU_INCLUDE_IN_MEDIA_SCAN:
			includeInMediaScan();
			break;
		case MENU_EXCLUDE_FROM_MEDIA_SCAN:
			excludeFromMediaScan();
			break;
		case MENU_SETTINGS:
			new NumberPickerDialog(this, mChannelListener, GlobalVar.CHANNEL, 1, 5,R.string.title_number_input).show();
			break;
		case MENU_MULTI_SELECT:
			promptMultiSelect();
			if (action != null && action.equals("org.openintents.action.PICK_FILE")) {
				finish();
			}
			break;
		case MENU_REMOTE_REFRESH:
			// In the root list, log in again to find the other devices
			if (remoteHost == null) {
				if(GlobalVar.ALL_IP_ADDRESS.size()==0)
				{
					UtilityNet.getMyIps();
				}
				if(myStart != null) {
					myStart.login();
				}
				
			} else if (!remoteHost.endsWith(LOCALHOST)){
				refreshRemoteList();
			}
			break;
		case FileManagerActivity.MENU_EXIT:
			exitDialog();
			break;
		case FileManagerActivity.MENU_HELP:
			String url=null;
			
			String lang = Locale.getDefault().getLanguage();
			if (lang == null || !lang.equalsIgnoreCase("zh")) {
				url="http://help.example/app/help/android_help_en.htm";
			
			} else {
				url="http://help.example/app/help/android_help.htm";
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri= Uri.parse(url);
			intent.setData(uri);
			startActivity(intent);
			break;
		default:
			supRetVal=super.onOptionsItemSelected(item);
			break;
		}
		return supRetVal;
	}

	private void showSettings() {
		Intent intent = new Intent(this, PreferenceActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		if(action!=null&&action.endsWith(Intent.ACTION_MAIN))
		{
		IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) getListAdapter();
		if (adapter != null) {
			IconifiedText it = (IconifiedText) adapter.getItem(info.position);
			menu.setHeaderTitle(it.getText());
			menu.setHeaderIcon(it.getIcon());

			File file = FileUtils.getFile(currentDirectory, it.getText());
			if (remoteHost == null) {
				if (!it.getText().endsWith(LOCAL_ROOT_NAME)) {
					menu.add(0, MENU_REMOTE_UPLOAD, 0, R.string.menu_remote_upload);
					menu.add(0, MENU_REMOTE_UPLOAD_DIR, 0, R.string.menu_remote_upload_dir);
				}
			} else if (remoteHost.endsWith(LOCALHOST)) {
				if (!file.isDirectory() && mState == STATE_PICK_FILE) {
					menu.add(0, MENU_OPEN, 0, R.string.menu_open);
				}
				menu.add(0, MENU_SEND, 0, R.string.menu_send);
				menu.add(0, MENU_MOVE, 0, R.string.menu_move);
				if (!file.isDirectory()) {
					menu.add(0, MENU_COPY, 0, R.string.menu_copy);
				}
				menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
				menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
			} else { // remote
				if(it != null){
					if (it.mIsDir){
						menu.add(0, MENU_REMOTE_UPLOAD, 0, R.string.menu_remote_upload);
						menu.add(0, MENU_REMOTE_UPLOAD_DIR, 0, R.string.menu_remote_upload_dir);
					}
				}

				if (it != null && !it.mIsDir){
					menu.add(0, MENU_REMOTE_PREVIEW, 0, R.string.menu_remote_preview);
				}

				menu.add(0, MENU_REMOTE_DOWNLOAD, 0, R.string.menu_remote_download);
			}
		}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean supRetVal = false;
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) getListAdapter();
		if (adapter != null) {
			IconifiedText ic = (IconifiedText) adapter.getItem(menuInfo.position);
			mContextText = ic.getText();
			mContextIcon = ic.getIcon();
			mContextFile = FileUtils.getFile(currentDirectory, ic.getText());

			switch (item.getItemId()) {
			case MENU_DELETE: {
				showDialog(DIALOG_DELETE);
				supRetVal = true;

				break;
			}
			case MENU_RENAME: {
				showDialog(DIALOG_RENAME);
				supRetVal = true;
				break;
			}
			case MENU_SEND: {
				File[] t = { mContextFile };
				sendFile(t);
				supRetVal = true;
				break;
			}
			case MENU_OPEN: {
				openFile(mContextFile);
				supRetVal = true;
				break;
			}
			case MENU_MOVE: {
				promptDestinationAndMoveFile();
				supRetVal = true;
				break;
			}
			case MENU_COPY: {
				promptDestinationAndCopyFile();
				supRetVal = true;
				break;
			}
			case MENU_REMOTE_UPLOAD: {
				promptDestinationAndUploadFile();
				supRetVal = true;
				break;
			}
			case MENU_REMOTE_DOWNLOAD: {
				Command command = new Command(4128);
				command.setIp(remoteHost);
				command.setAdditional(currentDirectory+"/" + mContextText);
				UtilityNet.sendUdpPacket(command);
				supRetVal = true;
				break;
			}

			case MENU_REMOTE_UPLOAD_DIR:{
				promptDestinationAndUploadDir();
				supRetVal = true;
				break;
			}
			
			case MENU_REMOTE_PREVIEW: {
				Command command = new Command(4128);
				command.setIp(remoteHost);
				command.setAdditional(currentDirectory+"/" + mContextText);
				
				GlobalVar.mPreviewFile = mContextText;
				GlobalVar.lastPreviewPath = currentDirectory + "/" + mContextText;
				GlobalVar.getOffsetDone = false;
				
				UtilityNet.sendUdpPacket(command);
				supRetVal = true;
				break;
			}

		}
	}
	return supRetVal;
}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MULTI_DELETE: {
			String contentText = null;
			int count = 0;
			
			for (IconifiedText it : mDirectoryEntries) {
				if (it.isSelected()) {
					contentText = it.getText();
					count ++;
				}
			}
			if (count == 1) {
				contentText = getString(R.string.really_delete, contentText);
			} else {
				contentText = getString(R.string.really_delete_multiselect, count);
			}
			dialog = new AlertDialog.Builder(this)
			.setTitle(contentText)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteMultiFile();
							Intent intent = getIntent();
							setResult(RESULT_OK, intent);
							finish();
						}
					}
			).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// ignore action
				}
			}
			).create();
		}
		break;
		case DIALOG_DELETE: {
			dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.really_delete, mContextText))
			.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteFileOrFolder(mContextFile);
						}
					}
			).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// ignore action
				}
			}
			).create();
		}
		break;
		case DIALOG_NEW_FOLDER: {
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_folder, null);
			
			final EditText et = (EditText)view.findViewById(R.id.foldername);
			et.setText("");

			dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.create_new_folder).setView(view).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							createNewFolder(et.getText().toString());
						}
					}
			).setNegativeButton(
					android.R.string.cancel,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}
			).create();
		}
		break;
		case DIALOG_RENAME: {
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_new_folder, null);
				
			final EditText et = (EditText)view.findViewById(R.id.foldername);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.menu_rename).setView(view).setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// ok action
							renameFileOrFolder(mContextFile, et
									.getText().toString());
						}
					}).setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// ignore, just dismiss
						}
					}).create();
		}
		break;
		case DIALOG_WARN:{
			LayoutInflater factory = LayoutInflater.from(this);
			View view = factory.inflate(R.layout.warn_dialog, null);
			TextView textview = (TextView)view.findViewById(R.id.warn_text1);
			textview.setText(R.string.warn_dialog_text);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.warn_checkBox1);

			checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

						public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
							SharedPreferences pf = getSharedPreferences("setting", Context.MODE_PRIVATE);
							SharedPreferences.Editor ed=pf.edit();
							if(checkBox.isChecked()){
								ed.putInt("show_warn_dialog",0);
								ed.commit();
							}else{
								ed.putInt("show_warn_dialog",1);
								ed.commit();
							}
						}});
			
			dialog = new AlertDialog.Builder(this).setTitle(R.string.warn_dialog_title).setView(view).setPositiveButton(
					R.string.warn_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// to wifi settings
							Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
							FileManagerActivity.this.startActivity(intent);
						}
					}).setNegativeButton(R.string.warn_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// ignore, just dismiss
						}
					}).create();
		} break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_NEW_FOLDER: {
				EditText et = (EditText) dialog.findViewById(R.id.foldername);
				et.setText("");
				break;
		}
		case DIALOG_DELETE:
			// set new text according to selection.
			((AlertDialog) dialog).setTitle(getString(R.string.really_delete, mContextText));
			break;
		case DIALOG_RENAME:
			TextView tv;
			EditText et;
			et = (EditText) dialog.findViewById(R.id.foldername);
			et.setText(mContextText);
			 tv = (TextView) dialog.findViewById(R.id.foldernametext);
			if (mContextFile.isDirectory()) {
				tv.setText(R.string.file_name);
			} else {
				tv.setText(R.string.file_name);
			}
			((AlertDialog) dialog).setIcon(mContextIcon);
			
			break;
		}
	}
	
	
	private void includeInMediaScan() {
		File file = FileUtils.getFile(currentDirectory, NOMEDIA_FILE);
		if (file.delete()) {
			Toast.makeText(this,
					getString(R.string.media_scan_included),
					Toast.LENGTH_LONG).show();
			mNoMedia = false;
		} else {
			Toast.makeText(this,
					getString(R.string.error_generic),
					Toast.LENGTH_LONG).show();				
		}
	}
	
	private void excludeFromMediaScan() {
		File file = FileUtils.getFile(currentDirectory, NOMEDIA_FILE);			
		try {
			if (file.createNewFile()) {
				mNoMedia = true;
				Toast.makeText(this,
						getString(R.string.media_scan_excluded),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this,
						getString(R.string.error_media_scan),
						Toast.LENGTH_LONG).show();
			}
		} catch (IOException e) {
			Toast.makeText(this,
					getString(R.string.error_generic) + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean checkSelection(){
		boolean succ = false;
		for (IconifiedText it : mDirectoryEntries) {
			if (it.isSelected()) {
				succ = true;
				break;
			}
		}
		if (!succ) {
			Toast.makeText(this, R.string.error_selection, Toast.LENGTH_SHORT).show();
		}

		return succ;
	}

	/**
	 * Calls another file manager to choose a writable destination directory
	 * for moving.
	 */
	private void promptDestinationAndMoveFile() {
		Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY");
		intent.setData(FileUtils.getUri(currentDirectory));
		intent.putExtra("org.openintents.extra.TITLE", getString(R.string.move_title));
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.move_button));
		intent.putExtra("org.openintents.extra.WRITEABLE_ONLY", true);
		startActivityForResult(intent, REQUEST_CODE_MOVE);
	}

	/**
	 * See promptDestinationAndMoveFile().
	 */
	private void promptDestinationAndCopyFile() {
		Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY");
		intent.setData(FileUtils.getUri(currentDirectory));
		intent.putExtra("org.openintents.extra.TITLE", getString(R.string.copy_title));
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.copy_button));
		intent.putExtra("org.openintents.extra.WRITEABLE_ONLY", true);
		startActivityForResult(intent, REQUEST_CODE_COPY);
	}
	
	private void promptDestinationAndDownloadFile() {
		Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY");
		intent.setData(FileUtils.getUri(new File(mSdCardPath)));
		intent.putExtra("org.openintents.extra.TITLE", getString(R.string.download_title));
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.download_button));
		intent.putExtra("org.openintents.extra.WRITEABLE_ONLY", true);
		startActivityForResult(intent, REQUEST_CODE_DOWNLOAD);
	}
	
	private void promptDestinationAndUploadFile() {
		Intent intent = new Intent("org.openintents.action.PICK_FILE");
		intent.setData(FileUtils.getUri(new File(mSdCardPath)));
		intent.putExtra("org.openintents.extra.TITLE", getString(R.string.upload_title));
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.upload_button));
		intent.putExtra("org.openintents.extra.WRITEABLE_ONLY", false);
		
		if (remoteHost == null) {
			GlobalVar.mUploadIP = GlobalVar.getUserbyName(mContextText).getIp();
			GlobalVar.mUploadPath = "/";
		} else {
			GlobalVar.mUploadIP = remoteHost;
			GlobalVar.mUploadPath = currentDirectory+"/" + mContextText;
		}
		
		startActivityForResult(intent, REQUEST_CODE_UPLOAD);
	}
	
	private void promptDestinationAndUploadDir() {
		Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY");
		intent.setData(FileUtils.getUri(new File(mSdCardPath)));
		intent.putExtra("org.openintents.extra.TITLE", getString(R.string.upload_title));
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.upload_button));
		intent.putExtra("org.openintents.extra.WRITEABLE_ONLY", false);
		startActivityForResult(intent, REQUEST_CODE_UPLOAD);
	}
	
	/**
	 * Call an activity which lets us pick multiple files.
	 */
	private void promptMultiSelect(){
		Intent intent = new Intent("org.openintents.action.MULTI_SELECT");
		intent.setData(FileUtils.getUri(currentDirectory));
		intent.putExtra("org.openintents.extra.TITLE", getString(R.string.multiselect_title));

		String forUpload = "FALSE";
		if (action != null && action.equals("org.openintents.action.PICK_FILE")){
			forUpload = "TRUE";
		}
		intent.putExtra("com.galtatix.homecloud.FOR_UPLOAD", forUpload);
		startActivityForResult(intent, REQUEST_CODE_MULTI_SELECT);
	}

	/**
	 * Creates a new folder in the current directory.
	 * 
	 * @param foldername
	 *            name of the folder
	 */
	private void createNewFolder(String foldername) {

		if (!TextUtils.isEmpty(foldername)) {
			File file = FileUtils.getFile(currentDirectory, foldername);
			if (file.mkdirs()) {
				browseTo(file);
			} else {
				Toast.makeText(this, R.string.error_creating_new_folder, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean recursiveDelete(File file, boolean toastOnError){
		File[] files = file.listFiles();
		if (files != null) {
			for (int x=0; x<files.length; x++) {
				File childFile = files[x];
				if (childFile.isDirectory()) {
					if (!recursiveDelete(childFile, toastOnError)){
						return false;
					}
				} else {
					if (!childFile.delete()) {
						if (toastOnError){
							Toast.makeText(this,
									getString(R.string.error_deleting_child_file,
											childFile.getAbsolutePath()),
											Toast.LENGTH_LONG).show();
						}
						return false;
					}
				}
			}
			
			if (!file.delete()) {
				if (toastOnError){
					Toast.makeText(this,
							getString(R.string.error_deleting_folder,
									file.getAbsolutePath()),
									Toast.LENGTH_LONG).show();
				}
				return false;
			}
			return true;
		} else {
			if (toastOnError){
				Toast.makeText(this,
						getString(R.string.error_deleting_folder,
								file.getAbsolutePath()),
								Toast.LENGTH_LONG).show();
			}
			return false;
		}

	}
	
	private void deleteFileOrFolder(File file) {
		RecursiveDeleteTask deleteTask = new RecursiveDeleteTask();
		deleteTask.execute(file);
	}
	
	private void deleteMultiFile() {
		int res = 0;
		// Collect file to delete
		LinkedList<File> files = new LinkedList<File>();
		for (IconifiedText it : mDirectoryEntries) {
			if (it.isSelected()) {
				File file = FileUtils.getFile(currentDirectory, it.getText());
				files.add(file);

				if (file.isDirectory()) {
					if (!recursiveDelete(file, true)) {
						res = R.string.error_deleting_folder;
						break;
					}
				} else {
					if (!file.delete()) {
						res = R.string.error_deleting_file;
						break;
					}
				}
			}
		}
		
		if (res == 0) {
			refreshList();
			res = R.string.file_deleted;
		}
		Toast.makeText(this, getString(res, files.getLast()), Toast.LENGTH_SHORT).show();
	}

	private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
		private FileManagerActivity activity;
		private static final int success = 0;
		private static final int err_deleting_folder = 1;
		private static final int err_deleting_child_file = 2;
		private static final int err_deleting_file = 3;
		
		private File errorFile;

		public RecursiveDeleteTask() {
			this.activity = FileManagerActivity.this;
		}
		
		@Override
		protected void onPreExecute() {

		}
	    
	    private int recursiveDelete(File file) {
	    	File[] files;
	    	
	    	if (file.isDirectory()) {
				files = file.listFiles();
				if (files != null) {
					for (File childFile : file.listFiles()) {
						if (childFile.isDirectory()) {
							int result = recursiveDelete(childFile);
							if (result > success) {
								return result;
							}
						} else {
							if (!childFile.delete()) {
								errorFile = childFile;
								return err_deleting_child_file;
							}
						}
					}
				}
	    	}
			
			if (!file.delete()) {
				errorFile = file;
				return file.isFile()? err_deleting_file : err_deleting_folder;
			}
			
			return success;
	    }
	    
	    @SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Object... params) {
	    	Object obj = params[0];
	    	if (obj instanceof List) {
	    		List<File> files = (List<File>) obj;
	    		
	    		for (File file : files) {
	    			int result = recursiveDelete(file);
	    			if (result > success) {
	    				return result;
	    			}
	    		}
	    		
	    		return success;
	    	} else {
	    		return recursiveDelete((File) obj);
	    	}
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
			switch (result) {
			case success:
				activity.refreshList();
				Toast.makeText(activity, R.string.folder_deleted, Toast.LENGTH_SHORT).show();
				break;
			case err_deleting_folder:
				Toast.makeText(activity, getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
				break;
			case err_deleting_child_file:
				Toast.makeText(activity, getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
				break;
			case err_deleting_file:
				Toast.makeText(activity, getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
				break;
			}
	    }
	}
	
	/**
	 * Rename selected File/Folder to the given new name
	 * 
	 * @param file
	 *            file selected
	 * @param newFileName
	 *            new name of file/folder
	 */
	private void renameFileOrFolder(File file, String newFileName) {
		if (newFileName != null && newFileName.length() > 0 && newFileName.lastIndexOf('.') < 0) {
			newFileName += FileUtils.getExtension(file.getName());
		}
		File newFile = FileUtils.getFile(currentDirectory, newFileName);
		rename(file, newFile);
	}

	private void rename(File oldFile, File newFile) {
		int res;
		if (oldFile.renameTo(newFile)) {
			refreshList();
			if (newFile.isDirectory()) {
				res = R.string.folder_renamed;
			} else {
				res = R.string.file_renamed;
			}
		} else {
			if (newFile.isDirectory()) {
				res = R.string.error_renaming_folder;
			} else {
				res = R.string.error_renaming_file;
			}
		}

		Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
	}

	private File createUniqueCopyName(Context context, File path, String fileName) {
		File file = FileUtils.getFile(path, fileName);

		if (file.exists()) {
			File newFile;

			// Check if there is an extension
			int lastDotIndex = fileName.lastIndexOf(FILE_EXTENSION_SEPARATOR);
			String extension = "";
			if (lastDotIndex > 0) {
				extension = fileName.substring(lastDotIndex);
				fileName = fileName.substring(0, lastDotIndex);
			}
			newFile = FileUtils.getFile(path, context.getString(R.string.copied_file_name, fileName).concat(extension));

			if (newFile.exists()) {
				int n = 2;
				while (n < 500) {
					newFile = FileUtils.getFile(path, context.getString(R.string.copied_file_name_2, n, fileName).concat(extension));
					if (!newFile.exists()) {
						return newFile;
					}
					n++;
				}
				// no free name found
				return null;
			} else {
				return newFile;
			}
		}

		return file;
	}

	private boolean copy(File oldFile, File newFile) {
		try (FileInputStream input = new FileInputStream(oldFile);
				FileOutputStream output = new FileOutputStream(newFile)) {
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int bytes;
			
			while ((bytes = input.read(buffer)) > 0) {
				output.write(buffer, 0, bytes);
			}
			
			output.close();
			input.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param fileToSend
	 *            file to send.
	 */
	private void sendFile(File[] fileToSend) {
		mFiletoSend = fileToSend;
		mTargetDevice = null;
		
		Vector<String> userList = GlobalVar.getUserList();
		if(userList != null){
			CharSequence[] items = new CharSequence[userList.size()];
			String uIp;
			String uName;
	
			// names of the known devices
			for (int i = 0; i < userList.size(); i++) {
				uIp = userList.elementAt(i);
				uName = GlobalVar.getUser(uIp).getName(); 
				items[i] = uName;
			}
	
			//Get the builder
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pick a device");
			//Create the button
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (mTargetDevice != null && mFiletoSend != null) {
						String[] files = new String[mFiletoSend.length];
						for(int i=0; i<mFiletoSend.length; i++){
							files[i]=mFiletoSend[i].getAbsolutePath();
						}
						String destIP = GlobalVar.getUserbyName(mTargetDevice).getIp();
						UtilityGlobal.sendFiles(destIP, files);
					}
	
					if (action == null || action.equals("org.openintents.action.MULTI_SELECT")){
						Intent intent = getIntent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
	
			builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					if (action == null || action.equals("org.openintents.action.MULTI_SELECT")){
						Intent intent = getIntent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
	
			// list of devices to choose from
			builder.setSingleChoiceItems(items,  -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mTargetDevice = items[item].toString();
	
				}
			});  
	
			//Create the dialog
			AlertDialog alert = builder.create();
			//Show the dialog
			alert.show();
		}
	}

	/**
	 * Back key returns you to previous folder unless at initial folder (set in
	 * extras when tree view is called) If already at initial folder, fires the
	 * exit dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mState == STATE_MULTI_SELECT && keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			finish();
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mStepsBack > 0){
				upOneLevel();
				return true;
			} 
			if(remoteHost != null) {
				remoteHost = null;
				jumpTo(new File("/"));	
				return true;
			}
			if (event.getRepeatCount() == 0 && action.endsWith(Intent.ACTION_MAIN)) {
				exitDialog();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int res;
		switch (requestCode) {
		case REQUEST_CODE_MOVE:
			// code that performs a move function
			if (resultCode == RESULT_OK && data != null) {
				File oldFile = mContextFile;
				File newFile = FileUtils.getFile(data.getData());
				if (newFile != null){
					res = 0;

					if (mState != STATE_MULTI_SELECT) {
						newFile = FileUtils.getFile(newFile, oldFile.getName());

						if (oldFile.renameTo(newFile)) {
							refreshList();
							if (newFile.isDirectory()) {
								res = R.string.folder_moved;
							} else {
								res = R.string.file_moved;
							}
						} else {
							if (newFile.isDirectory()) {
								res = R.string.error_moving_folder;
							} else {
								res = R.string.error_moving_file;
							}
						}
						Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
					} else {
						for (IconifiedText it : mDirectoryEntries) {
							if (it.isSelected()) {
								oldFile = FileUtils.getFile(currentDirectory, it.getText());
								File f = FileUtils.getFile(newFile, oldFile.getName());
								if (!oldFile.renameTo(f)) {
									refreshList();
									if (newFile.isDirectory()) {
										res = R.string.error_moving_folder;
									} else {
										res = R.string.error_moving_file;
									}
									break;
								}
							}
						}
						if (res == 0) {
							refreshList();
							res = R.string.file_moved;
						}
						Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
						Intent intent = getIntent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
			break;
		case REQUEST_CODE_COPY:
			// code that performs a copy function
			if (resultCode == RESULT_OK && data != null) {
				File oldFile = mContextFile;
				File newFile = FileUtils.getFile(data.getData());
				if (newFile != null) {
					if (mState != STATE_MULTI_SELECT) {
						newFile = createUniqueCopyName(this, newFile, oldFile.getName());

						if (newFile != null) {
							if (copy(oldFile, newFile)) {
								res = R.string.file_copied;
								refreshList();
							} else {
								res = R.string.error_copying_file;
							}
							Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
						}
					} else {
						res = 0;
						for (IconifiedText it : mDirectoryEntries) {
							if (it.isSelected()) {
								oldFile = FileUtils.getFile(currentDirectory, it.getText());
								File f = createUniqueCopyName(this, newFile, oldFile.getName());
								if (newFile != null) {
									if (!copy(oldFile, f)) {
										res = R.string.error_copying_file;
										break;
									}
								}
							}
						}
						if (res == 0) {
							res = R.string.file_copied;
							refreshList();
						}
						Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
						Intent intent = getIntent();
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
			break;
		case REQUEST_CODE_MULTI_SELECT:
			if (resultCode == RESULT_OK && data != null) {
				refreshList();
			}
			break;
		
		case REQUEST_CODE_UPLOAD:
			if (resultCode == RESULT_OK && data != null) {
				
				File oldFile = FileUtils.getFile(data.getData());
				if (oldFile != null){
					String[] files = new String[] {oldFile.getAbsolutePath()}; 
					
					if (remoteHost == null) {
						User user = GlobalVar.getUserbyName(mContextText);
						UtilityGlobal.putFiles(user.getIp(), files, "/");
					} else {
						UtilityGlobal.putFiles(remoteHost, files, currentDirectory+"/" + mContextText);
					}
				}
			}
			break;

		case REQUEST_CODE_DOWNLOAD:
			if (resultCode == RESULT_OK && data != null) {
				File newFile = FileUtils.getFile(data.getData());
				GlobalVar.mLastCopyTo = newFile.getAbsolutePath();

				if (GlobalVar.mFileList2Download != null) {
					new RecvingFile(GlobalVar.mFileList2Download, GlobalVar.mFileList2Download.getFiles().size(), GlobalVar.mLastCopyTo, currentHandler, true);
				}
				GlobalVar.mFileList2Download = null;
			} else {
				GlobalVar.mFileList2Download = null;
			}
		}

	}

	
	
	NumberPickerDialog.OnNumberSetListener mChannelListener =
		new NumberPickerDialog.OnNumberSetListener() {
		
			public void onNumberSet(int channel) {
				 GlobalVar.CHANNEL = channel;
				 
				 if (channel < 1 || channel > 5)
					 GlobalVar.CHANNEL = 1;
				if(myStart!=null){
					myStart.exit();
				}
				GlobalConstant.IPMSG_DEFAULT_PORT = GlobalVar.CHANNEL+6519-1;
				//create a new Start object to take the new channel
				myStart = new Start(currentHandler);
			}
		};
		
		
	public void refreshUsers(){
		if (currentDirectory.getAbsolutePath().equals("/") && remoteHost == null) {
			browseTo(new File("/"));
		}
	}
	
	private BroadcastReceiver adReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.equals(ACTION_SHOW_OTHER_AD)) {
				showOtherAd();
			}else if(intentAction.equals(ACTION_SHOW_UPDATE_DIALOG)){
				mDistribution.showUpdateDialog();
			}
		}
	};
	
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo netinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if (netinfo != null && netinfo.getState() == NetworkInfo.State.CONNECTED) {
					if (GlobalVar.ALL_IP_ADDRESS.size() == 0){
						UtilityNet.getMyIps();
					}

					if(myStart != null){
						myStart.login();
					}
				}

				if (netinfo != null && netinfo.getState() == NetworkInfo.State.DISCONNECTED) {
					GlobalVar.clearUsers();
					UtilityNet.getMyIps();

					if(myStart != null){
						myStart.login();
					}
					browseTo(new File("/"));
				}
			}
		}
	};

	
	public synchronized void addItems(String itemStr) {
		DirectoryContents dc=null;
		List<IconifiedText> listSdCard = new ArrayList<IconifiedText>(3);
		List<IconifiedText> listDir = new ArrayList<IconifiedText>(10);
		List<IconifiedText> listFile = new ArrayList<IconifiedText>(10);
		Drawable fileIcon = mContext.getResources().getDrawable(R.drawable.icon_file);
		Drawable dirIcon = mContext.getResources().getDrawable(R.drawable.ic_launcher_folder);
		String oneFile="";
		String[] fileAttr;
		IconifiedText it;
		long fileLen;
		String size, ext;

		// entries are separated by the BEL character
		String[] fileList = itemStr.split("\u0007");
				
		for (int i = 0; i < fileList.length; i++){
			oneFile=fileList[i].trim();
										
			fileAttr=oneFile.split(":");
			if (fileAttr.length == 5){
				
				int fileType;
				try {
					fileType = Integer.parseInt(fileAttr[4]);
				} catch (NumberFormatException e) {
					continue;
				}

				if (fileType == GlobalConstant.IPMSG_DIRECTORY){
					it = new IconifiedText(fileAttr[1], "", dirIcon);
					it.mIsDir = true;
					listDir.add(it);
				} else {
					try {
						fileLen = Long.parseLong(fileAttr[2], 16);
					} catch (NumberFormatException e) {
						continue;
					}
	
					try {
						size = (String)DirectoryScanner.formatter_formatFileSize.invoke(null, this, fileLen);
					} catch (Exception e) {
						size = Long.toString(fileLen / 1024);
						size += " KB";
					}
	
					if (fileAttr[1].lastIndexOf('.') > 0){
						ext = fileAttr[1].substring(fileAttr[1].lastIndexOf('.') + 1);
						size += " - " + ext;
					}
					listFile.add(new IconifiedText(fileAttr[1], size, fileIcon));
				}
			}
		}
		
		dc = new DirectoryContents();
		dc.listDir = listDir;
		dc.listFile = listFile;
		dc.listSdCard = listSdCard;
		dc.noMedia = true;
		appendDirectoryContents(dc);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(remoteHost != null && !remoteHost.endsWith(LOCALHOST)) {
			if(mListDir != null)
				mListDir.clear();
			if(mListFile != null)
				mListFile.clear();
			if(mListSdCard != null)
				mListSdCard.clear();
			refreshRemoteList();
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (remoteHost == null) { //Scan for new devices on the LAN

			if(GlobalVar.ALL_IP_ADDRESS.size()==0) {
				UtilityNet.getMyIps();
			}

			if(myStart != null) {
				myStart.login();
			}
		} else if (!remoteHost.endsWith(LOCALHOST)){ //Refresh the list of files and folders for the specific IP device
			refreshRemoteList();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
