/*
 * Runs a touch remote for a massage chair over Bluetooth. onCreate ties every XButton to a
 * protocol message id, a pop-over choice or a local setting, and the shared xButtonDelegate turns
 * a press into a three-byte frame written through BluetoothChatService. The chair's reported state
 * arrives in mChatService.recievedState, and each MyTimer tick (message 8 on mHandler) redraws
 * buttons, masks, hints and the remaining time from it, plays buzzer sounds and follows a program
 * transfer. Connection changes arrive as message 1, and the lifecycle methods stop idle sessions,
 * restart the timer and arrange reconnects. Settings and the last device go through
 * DatabaseHelper, while the chair's 3D and program-image flags go to shared preferences.
 */
package prirefen.userpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AndroidUserPadV3Activity extends Activity{
	// Debugging
    private static final String TAG = "AndroidUserPadV3";
    /**
     * When D is true, the lifecycle methods and the connection-state handler write log lines under
     * TAG. The button and dialog debug lines use their own tag and do not depend on it.
     */
    private static final boolean D = true;
    /**
     * Counts debug refreshes. It is raised on each tick where timeCount is a multiple of 4 and
     * printed first in the debug text, so a number that stops moving shows that those ticks have
     * stopped.
     */
    private int idx = 0;
    private static final boolean bEnableUpdate = false;
    /**
     * Default target for bluetoothConnect. loadData replaces it with the saved address, and a pick
     * from the paired-device list replaces it again before the connect starts.
     */
    private String deviceAddress = "D4:20:6D:01:3E:B6";
    /**
     * Shown in every connection status line. Like deviceAddress, it is restored by loadData and
     * stored by connectionSaveCurrent when message 4 arrives.
     */
    private String connectedDeviceName = "device";
    // Member fields
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created by setupChat once Bluetooth is on. It stays null when there is no adapter or the
     * enable request has not returned yet, and each tick returns early while it is null. getState
     * is read as 3 for connected and 0 or 1 for idle; the state messages also report 2 for
     * connecting.
     */
    private BluetoothChatService mChatService = null;
    DisplayMetrics dMetrics;
    
    /**
     * True from a connecting-state message until the next connected or not-connected message.
     * While it is set, a pick in the device list does not start a second connect, and each tick
     * keeps the connecting status on screen.
     */
    private boolean blueToothConnecting = false;
    /**
     * A static lock held for the whole of each mHandler message. Any other code that synchronizes
     * on it therefore waits until the tick or state change being handled has finished.
     */
    public static final Object mhandlerLocker = new Object(); 
    private SoundManager soundManager = new SoundManager();
    int backgroundDrawableId = 0;
    /**
     * clickSound, beepSound, voiceSound and allwaysOn default to 1 (on). loadData overwrites the
     * first, second and fourth from the database before onCreate applies them. Each stored value
     * is 0 or 1, as written by its settings toggle.
     */
    int clickSound = 1;
    int beepSound = 1;
    int voiceSound = 1;
    int allwaysOn = 1;
    String chairSerialNumber;
    // Layout Views
    RelativeLayout deviceListPopupWindow;
    private DatabaseHelper databaseHelper;
    private SharedPreferences pf;
    private static final String PREFER_XML_NAME = "massage.prefer.xml";
    private static final String PERFER_3D_SETTING = "Enable3D";
    private static final String PERFER_IS_NEW_PROC = "IsNewProc";
    boolean isStoped=false;
    /**
     * Mirrors the last connection-state message: set on state 3 and cleared on 0 or 1, on exit and
     * in onDestroy. onResume also sets it when the service is already connected. The hint logic
     * and the program dialog read it.
     */
    private boolean isConnected = false;
    /**
     * Set when a screen switch starts and cleared by the fade-in listener when the fade ends. Any
     * show*Layout call made while it is set does nothing, so rapid taps cannot stack screen
     * changes.
     */
    private boolean isShowing = false;
    /**
     * Set by onResume after it stops an idle session. The tick then calls bluetoothConnect once
     * runningPast exceeds 10 and clears the flag, so the reconnect happens once.
     */
    private boolean reConnect = false;
    /**
     * Set when a volume key is pressed or the exit dialog is cancelled. The next tick copies the
     * music stream volume into the sound manager and clears it.
     */
    private boolean soundAdujsted = false;
    /**
     * True from a successful startProgram until the tick sees downloadProgramIsRun turn false, or
     * until the user cancels. While it is true, each tick only updates the progress dialog and
     * skips the rest of its work.
     */
    private boolean programming = false;
    private ProgressDialog mProgressDialog;
    private static final int DIALOG_YES_NO_MESSAGE = 1;
    private static final int PROGRAM_YES_NO_MESSAGE = 2;
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_PROGRAM_SUCCESS = 4;
    private static final int DIALOG_PROGRAM_FAILED = 5;
    /**
     * Scale of the progress dialog. The tick passes ProgramManager.getProgress to it unchanged, so
     * that value is expected to lie between 0 and 100.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * The number of userOperationTimePast units after a non-hold button press during which the
     * tick does not redraw the controls from the chair's report.
     */
    private static final int userOperationInterval = 3;
	/**
	 * The fadeIn and fadeOut animations last 300 ms and set their view's visibility when they end.
	 * dismissAnim lasts 800 ms and hides the device list. The two text animations fade the hint in
	 * over 1800 ms and out over 800 ms.
	 */
	AlphaAnimation fadeInAnim;
	AlphaAnimation fadeOutAnim;
	AlphaAnimation dismissAnim;
	AlphaAnimation textFadeInAnim;
	AlphaAnimation textFadeOutAnim;
    /**
     * Recreated by initTimer in onCreate and again in each onResume. Its counters (runningPast,
     * popTextShowPast, soundPlayPast, userOperationTimePast and timeCount) are read and reset
     * here, and the tick messages arrive on the handler it is given.
     */
    public MyTimer myTimer;
    /**
     * The screen currently shown or fading in: one of the menu, auto, manual, setting and about
     * layouts, or null before the first switch. onKeyDown and the tick compare it with those
     * layouts to decide where the back key goes and whether to leave a masked screen.
     */
    View currentView;
    /**
     * The view whose fade-in is running. While it is non-null, showView starts no other fade; the
     * fade-in listener clears it.
     */
    View currentfadeInAnimView;
    View currentfadeOutAnimView;
    View stoplayout;
    
    private String currentLan;
    /**
     * Constant false, so onCreate hides the music toggle. mMediaPlayer is created only from that
     * toggle's click handler.
     */
    private static final boolean mEnableMusic = false;
    private MediaPlayer mMediaPlayer = null;
    /**
     * The storage search in onCreate leaves this at the last path it tried. hasFile records
     * whether that path existed, and the program dialog sends the file only in that case.
     */
    File updateFile = null;
    boolean hasFile = false;
    /**
     * Both flags start from shared preferences and are replaced on the tick when the chair reports
     * different values. bIs3DMassageChair shows or hides the 3D buttons and their mask; bIsNewProc
     * picks which of two image sets the program buttons use.
     */
    private boolean bIs3DMassageChair = true;
    private boolean bIsNewProc = false;
    /**
     * The inflated pop_layout content. It is created once, together with popOutView, and both are
     * passed to every PopOverController.
     */
    private static ViewGroup popLayout;
    private RelativeLayout popOutView;
	/**
	 * Always true here, so bIs3DMassageChair alone decides whether the 3D buttons and their mask
	 * appear.
	 */
	private final boolean bCan3D = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if(D) Log.e(TAG, "+ onCreate +");
        super.onCreate(savedInstanceState);
        Resources resources = this.getResources();
		dMetrics = resources.getDisplayMetrics();
		// Replaces the density with a value in proportion to screen height before the layout is
		// inflated. For example, 800 px gives 800 × 0.00204 = 1.632. The pop-over setup and
		// showDevicelistWindow set it again with their own factors.
		dMetrics.density = (float)(dMetrics.heightPixels * 0.00204);
		setContentView(R.layout.main);
        // Looks for an update image named after each of three candidates, trying /sdcard before
        // /mnt/flash for each name. The first existing file ends the search, and its name becomes
        // chairSerialNumber. If none exists, hasFile stays false and updateFile keeps the last
        // path tried.
        List<String> chairSerialList = new ArrayList<String>();
        chairSerialList.add("RT8600");
        chairSerialList.add("RT8600S");
        chairSerialList.add("MassageChair");
        for(String chairSerial:chairSerialList){
        	String dir1 = "/sdcard/" + chairSerial + ".bin";
        	String dir2 = "/mnt/flash/" + chairSerial + ".bin";
            this.updateFile = new File(dir1);
            if((this.updateFile != null) && (this.updateFile.exists())){
            	this.hasFile = true;
                this.chairSerialNumber = chairSerial;
                break;
            }
            this.updateFile = new File(dir2);
            if((this.updateFile != null) && (this.updateFile.exists())){
            	this.hasFile = true;
            	this.chairSerialNumber = chairSerial;
                break;
            }
        }
        // The serial label is filled only when a file was found, so it shows which image the
        // program dialog would send.
        if(this.hasFile){
        	((TextView)this.findViewById(R.id.chairSerialNumber)).setText(this.chairSerialNumber);
        }
		// The timer starts ticking here. The tick returns early until onStart or onActivityResult
		// creates the chat service.
		initTimer();
        databaseHelper = new DatabaseHelper(this);
        pf = getSharedPreferences(PREFER_XML_NAME, MODE_PRIVATE);
        // The preference values from the last run choose the 3D layout and the program-button
        // images before the chair has reported anything. The tick corrects both later if the chair
        // reports otherwise.
        this.bIsNewProc = pf.getBoolean(PERFER_IS_NEW_PROC, false);
        this.bIs3DMassageChair = pf.getBoolean(PERFER_3D_SETTING, false);
        // The 3D mask (power_mask_view1) is shown or hidden together with the 3D buttons. Its
        // touch listener below swallows touches until the tick hides it.
        if(this.bCan3D && this.bIs3DMassageChair){
            findViewById(R.id.mode_3d_button).setVisibility(View.VISIBLE);
            findViewById(R.id.strength_3d_button).setVisibility(View.VISIBLE);
            findViewById(R.id.power_mask_view1).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.mode_3d_button).setVisibility(View.GONE);
            findViewById(R.id.strength_3d_button).setVisibility(View.GONE);
            findViewById(R.id.power_mask_view1).setVisibility(View.GONE);
        }
        // Loads the four prompt sounds on a background thread so start-up does not wait for
        // decoding. Keys 3 to 6 in soundIdArray are the ids playSound takes; the buzzer logic on
        // the tick plays 3, 4 and 5. A load failure is ignored and leaves the remaining keys
        // unset.
        new Thread(){
	       	public void run(){
	       		AndroidUserPadV3Activity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	       		Context context = AndroidUserPadV3Activity.this;
	       		AndroidUserPadV3Activity.this.soundManager.init(context);
	       		SparseArray<Integer> soundIdArray = AndroidUserPadV3Activity.this.soundManager.soundIdArray;
	       		SoundPool mSoundPool = AndroidUserPadV3Activity.this.soundManager.mSoundPool;
	       		try{
		       		soundIdArray.put(3, mSoundPool.load(context, R.raw.b1, 1));
		       		soundIdArray.put(4, mSoundPool.load(context, R.raw.b2, 1));
		       		soundIdArray.put(5, mSoundPool.load(context, R.raw.b3, 1));
		       		soundIdArray.put(6, mSoundPool.load(context, R.raw.b4, 1));
	       		}
	       		catch (Exception e){
	       		}
	       	}
	    }.start();
		// loadData has to run before the settings below are applied. The sound manager flags and
		// the keep-screen-on window flag then follow the stored values, where any nonzero value
		// counts as on.
		loadData();
	    if (clickSound == 0) {
			soundManager.setSoundEnable(false);
		} else {
			soundManager.setSoundEnable(true);
		}
		if (beepSound == 0) {
			soundManager.setBeepEnable(false);
		} else {
			soundManager.setBeepEnable(true);
		}
		if (allwaysOn != 0) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		textFadeInAnim = new AlphaAnimation(0.0f,1.0f);
		textFadeInAnim.setDuration(1800);
		textFadeOutAnim = new AlphaAnimation(1.0f,0.0f);
		textFadeOutAnim.setDuration(800);
     	fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setDuration(300);
        // When a screen's fade-in ends, the view is made visible for good and isShowing is
        // released. Only then can the next show*Layout call switch screens.
        fadeInAnim.setAnimationListener(new AnimationListener()
        {
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				currentfadeInAnimView.setVisibility(View.VISIBLE);
				currentfadeInAnimView = null;
				isShowing = false;
			}
		});
        fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setDuration(300);
        // The listener hides currentfadeOutAnimView and clears it, so that field has to name the
        // fading view whenever this animation is started.
        fadeOutAnim.setAnimationListener(new AnimationListener()
        {
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				currentfadeOutAnimView.setVisibility(View.INVISIBLE);
				currentfadeOutAnimView = null;
			}
		});
        
        dismissAnim = new AlphaAnimation(1.0f, 0.0f);
        dismissAnim.setDuration(800);
        // The device list is hidden only when this 800 ms fade ends, so after a connection it
        // stays visible while it fades.
        dismissAnim.setAnimationListener(new AnimationListener()
        {
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				deviceListPopupWindow.setVisibility(View.INVISIBLE);
			}
		});
        // Builds the single pop-over overlay: a full-size RelativeLayout added to mask_view,
        // hidden at first, holding pop_layout. Its touch listener consumes every touch, so while a
        // pop-over is visible nothing beneath it reacts. The null check keeps a second overlay
        // from being added if onCreate runs again on the same instance.
        if(popOutView==null){
        	// Sets the density to 0.0021 per pixel of height for this inflation; for example, 800
        	// px gives 1.68.
        	dMetrics.density = (float)(dMetrics.heightPixels * 0.0021);
        	LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        	popLayout = (ViewGroup)mLayoutInflater.inflate(R.layout.pop_layout, null);
        	popOutView = new RelativeLayout(this);
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.MATCH_PARENT,
    				RelativeLayout.LayoutParams.MATCH_PARENT);
    		popOutView.setLayoutParams(params);
    		((ViewGroup)findViewById(R.id.mask_view)).addView(popOutView);
    		popOutView.setVisibility(View.INVISIBLE);
			popOutView.addView(popLayout);
			popOutView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					return true;
				}
			});
        }
        Display display = getWindowManager().getDefaultDisplay();
        // Every XButton reaches the activity through this delegate. sendMessage builds and writes
        // a command, popOverClick decides whether a pop-over may open, and playSound gives the
        // click.
        xButtonDelegate = new XButtonDelegate(){

			@Override
			public void sendMessage(XButton sender) {
				Log.d("d", "sendMessage " + sender.messageId);
				// No frame is built while disconnected. In that case checkConnect shows the status
				// line and opens the device list.
				if(checkConnect()){
					// type 5 buttons repeat while held
					if(sender.xButtonType != 5)
						myTimer.userOperationTimePast = 0;
					// Only these commands may be sent while the chair is off
					if((sender.messageId != 1)
					&& (sender.messageId != 104)
					&& (sender.messageId != 105)
					&& (sender.messageId != 106)
					&& (sender.messageId != 107)
					&& (sender.messageId != 100)
					&& (sender.messageId != 101)
					&& (sender.messageId != 102)
					&& (sender.messageId != 103)
					&& (sender.messageId != 96)
					&& (sender.messageId != 97)
					&& (sender.messageId != 98)
					&& (sender.messageId != 99)
					&& (sender.messageId != 112)
					&& (sender.messageId != 59)
					&& (sender.messageId != 60)
					&& (sender.messageId != 61)
					&& (mChatService.recievedState.nChairRunState == 0)){
						// Any other id pressed at run state 0 only shows the power-on hint. The
						// ids on the list belong to the power, seat-movement, leg-movement and
						// zero-gravity buttons set up below.
						showStatus(getString(R.string.try_power_on));
						return;
					}
		            // The frame is the header 0x83, the message id, and a 7-bit check made by
		            // inverting the sum of the first two signed bytes. For id 1, 0x83 as a byte is
		            // -125, so -125 + 1 = -124, ~(-124) = 123, and the frame is 83 01 7B. For id
		            // 112, the sum is -13, ~(-13) = 12, and the frame is 83 70 0C.
		            byte[] outBuffer = new byte[3];
		    		outBuffer[0] = (byte)0x83;
		            try{
		            	outBuffer[1] = (byte)sender.messageId;// P1
		    			outBuffer[2] = (byte)((~(outBuffer[0] + outBuffer[1])) & 0x7f);// checksum Low
		            }
		            catch (Exception e){
		            	// If building the frame fails, an empty array is passed on, and
		            	// sendMessage writes nothing for it.
		            	outBuffer = new byte[0];
		            }
					AndroidUserPadV3Activity.this.sendMessage(outBuffer);
	            }
			}

			@Override
			public int popOverClick(XButton sender) {
				// Each flag matches a dimming rule applied on the tick. The pop-over opens (return
				// 0) only when the chair is connected and no flag is set.
				boolean bTimeBlocked = false;
				boolean bVelocityBlocked = false;
				boolean bKneadSettingBlocked = false;
				boolean bAirbagStrengthBlocked = false;
				boolean bExtendBlocked = false;
				boolean bLegBlocked = false;
				// The time setting cannot open until the chair has left run states 0 and 1.
				if((sender.getId() == R.id.s_time_setting_button) && (mChatService.recievedState.nChairRunState <= 1))
					bTimeBlocked = true;
				if((sender.getId() == R.id.m_velocity_button) && ((mChatService.recievedState.nMaunalSubMode == 5)
				|| (mChatService.recievedState.nMaunalSubMode == 6)))
					bVelocityBlocked = true;
				// The width, speed and position buttons are refused at run state 2, when the back
				// sub mode is not 7, or when no manual technique is selected (sub mode 0).
				boolean bIsKneadSettingButton = ((sender.getId() == R.id.m_extend_button)
				|| (sender.getId() == R.id.m_velocity_button)
				|| (sender.getId() == R.id.m_part_button));
				if(bIsKneadSettingButton && ((mChatService.recievedState.nChairRunState == 2)
				|| (mChatService.recievedState.nBackSubRunMode != 7)
				|| (mChatService.recievedState.nMaunalSubMode == 0)))
					bKneadSettingBlocked = true;
				// The airbag strength pop-over needs a nonzero airBagPart.
				if((mChatService.recievedState.airBagPart == 0) && (sender.getId() == R.id.m_airbag_strength_button))
					bAirbagStrengthBlocked = true;
				boolean bIsExtendDimmedMode = ((mChatService.recievedState.nMaunalSubMode == 1)
				|| (mChatService.recievedState.nMaunalSubMode == 3)
				|| (mChatService.recievedState.nMaunalSubMode == 6)
				|| (mChatService.recievedState.nMaunalSubMode == 7));
				if((sender.getId() == R.id.m_extend_button) && (bIsExtendDimmedMode))
					bExtendBlocked = true;
	            // A chair reporting bHasNoLegExtend = 1 refuses the leg stretch and shrink buttons
	            // here as well as dimming them on the tick.
	            if ((mChatService.recievedState.bHasNoLegExtend == 1) && ((sender.getId() == R.id.m_leg_strech_button)
	            		|| (sender.getId() == R.id.m_leg_shrink_button)))
	                bLegBlocked = true;
	            // 0: pop-over allowed, 1: blocked
	            if(checkConnect()
	            && (!bTimeBlocked)
	            && (!bVelocityBlocked)
	            && (!bKneadSettingBlocked)
	            && (!bAirbagStrengthBlocked)
	            && (!bExtendBlocked)
	            && (!bLegBlocked)
	            )
	            	return 0;
	            else
	            	return 1;
			}

			@Override
			public void playSound() {
				soundManager.playClick();
			}
        };
		XButton.delegate = xButtonDelegate;
        TextView tv = (TextView)findViewById(R.id.textView_about);
        tv.setText(Html.fromHtml(getResources().getString(R.string.about_info)));
		
        // The auto and manual screens open only when the chair is connected and not at run state
        // 0. Otherwise the status line shows the power-on hint and the screen stays as it is.
        XButton auto_button = (XButton)findViewById(R.id.auto_button);
        auto_button.xButtonType = 7;
        auto_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if(checkConnect()){
					if (mChatService.recievedState.nChairRunState == 0)
						showStatus(getString(R.string.try_power_on));
					else
						showAutoLayout();
				}
			}
		});
        XButton manual_button = (XButton)findViewById(R.id.manual_button);
        manual_button.xButtonType = 7;
        manual_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if(checkConnect()){
					if (mChatService.recievedState.nChairRunState == 0)
						showStatus(getString(R.string.try_power_on));
					else
						showManualLayout();
				}
			}
		});
        XButton setting_button = (XButton)findViewById(R.id.setting_button);
        setting_button.xButtonType = 7;
        setting_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showSettingLayout();
			}
		});
        XButton about_button = (XButton)findViewById(R.id.about_button);
        about_button.xButtonType = 7;
        about_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showAboutLayout();
			}
		});
        // Both power masks consume every touch. While the tick keeps them visible, the controls
        // beneath them cannot be pressed.
        findViewById(R.id.power_mask_view).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
			    return true;
			 }
		});
        findViewById(R.id.power_mask_view1).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
			    return true;
			 }
		});
        // Each of the four back buttons returns to the menu screen, the same destination onKeyDown
        // uses for keys pressed outside the menu.
        XButton a_back_button = (XButton)findViewById(R.id.a_back_button);
        a_back_button.xButtonType = 7;
        a_back_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showMenuLayout();
			}
		});
        XButton m_back_button = (XButton)findViewById(R.id.m_back_button);
        m_back_button.xButtonType = 7;
        m_back_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showMenuLayout();
			}
		});
        XButton s_back_button = (XButton)findViewById(R.id.s_back_button);
        s_back_button.xButtonType = 7;
        s_back_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showMenuLayout();
			}
		});
        XButton ab_back_button = (XButton)findViewById(R.id.ab_back_button);
        ab_back_button.xButtonType = 7;
        ab_back_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showMenuLayout();
			}
		});
        // Each toggle flips its value between 0 and 1 with (value + 1) % 2, applies it at once and
        // stores it as the text 0 or 1. The row is inserted the first time and updated after that,
        // so each key keeps one row for loadData to read.
        XButton s_click_sound_button = (XButton)findViewById(R.id.s_click_sound_button);
        s_click_sound_button.xButtonType = 7;
        s_click_sound_button.setImageGroup(R.drawable.a4d001, R.drawable.a4d002);
        s_click_sound_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				XButton xButton = (XButton)v;
				xButton.setValueForState((xButton.value + 1) % 2);
				soundManager.setSoundEnable(xButton.value == 1);
				String value = "0";
				if (xButton.value == 1) {
					value = "1";
				}

				if (databaseHelper.getCount("clickSound") <= 0) {
					databaseHelper.insertSingle("clickSound", value);
				} else {
					databaseHelper.updateSingle("clickSound", value);
				}
			}
		});
        // The stored value sets the toggle's first image, matching the flag already given to the
        // sound manager above.
        s_click_sound_button.setValueForState(clickSound);
        XButton s_prompt_button = (XButton)findViewById(R.id.s_prompt_button);
        s_prompt_button.xButtonType = 7;
        s_prompt_button.setImageGroup(R.drawable.a4e001, R.drawable.a4e002);
        s_prompt_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				XButton xButton = (XButton)v;
				xButton.setValueForState((xButton.value + 1) % 2);
				soundManager.setBeepEnable(xButton.value == 1);
				String value = "0";
				if (xButton.value == 1) {
					value = "1";
				}

				if (databaseHelper.getCount("beepSound") <= 0) {
					databaseHelper.insertSingle("beepSound", value);
				} else {
					databaseHelper.updateSingle("beepSound", value);
				}
			}
		});
        s_prompt_button.setValueForState(beepSound);
        XButton s_bluetooth_button = (XButton)findViewById(R.id.s_bluetooth_button);
        s_bluetooth_button.xButtonType = 7;
        s_bluetooth_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showDevicelistWindow();
			}
		});
        
        // Besides storing the value, this toggle sets or clears FLAG_KEEP_SCREEN_ON immediately,
        // using the same insert-or-update storage as the sound toggles.
        XButton allways_on_button = (XButton)findViewById(R.id.allways_on_button);
        allways_on_button.xButtonType = 7;
        allways_on_button.setImageGroup(R.drawable.a5f001, R.drawable.a5f002);
        allways_on_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				XButton xButton = (XButton)v;
				xButton.setValueForState((xButton.value + 1) % 2);
				String value = "0";
				if(xButton.value == 1){
					value = "1";
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				if (databaseHelper.getCount("allwaysOn") <= 0){
					databaseHelper.insertSingle("allwaysOn",value);
				} 
				else{
					databaseHelper.updateSingle("allwaysOn",value);
				}
			}
		});
        allways_on_button.setValueForState(allwaysOn);
        // The player is created on first use and set to loop. Turning the toggle off pauses the
        // player rather than releasing it, so the next press resumes it; onDestroy releases it.
        XButton music_play_button = (XButton)findViewById(R.id.music_play_button);
        music_play_button.xButtonType = 7;
        music_play_button.setImageGroup(R.drawable.a5f003, R.drawable.a5f004);
        music_play_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				XButton xButton = (XButton)v;
				xButton.setValueForState((xButton.value + 1) % 2);
				if(xButton.value == 1){
					if(mMediaPlayer == null){
						mMediaPlayer = MediaPlayer.create(AndroidUserPadV3Activity.this, R.raw.star);
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.setLooping(true);
					}
					mMediaPlayer.start();
				}
				else{
					if(mMediaPlayer != null){
						mMediaPlayer.pause();
					}
				}
			}
		});
        if(!mEnableMusic){
        	music_play_button.setVisibility(View.INVISIBLE);
        }
        XButton h_about_button = (XButton)findViewById(R.id.h_about_button);
        h_about_button.xButtonType = 7;
        h_about_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// The intent first names the stock browser activity explicitly.
				Intent it=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.chair-maker.example"));
				it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				try{
					startActivity(it);
				}
				catch (ActivityNotFoundException e){
					// That browser is not installed: the page opens in the one the device has, if any.
					it.setComponent(null);
					try{
						startActivity(it);
					}
					catch (ActivityNotFoundException none){
					}
				}
			}
		});
        // Single-command buttons (type 6) send their messageId. The program buttons use ids 16 to
        // 21 on both the main and the auto screens, so the two copies send the same command and
        // the tick lights both from nBackSubRunMode.
        XButton power_button = (XButton)findViewById(R.id.power_button);
        power_button.setImageGroup(R.drawable.a1a001, R.drawable.a1a002);
        power_button.xButtonType = 6;
        power_button.messageId = 1;
        XButton recover_button = (XButton)findViewById(R.id.recover_button);
        // bIsNewProc picks between two image sets for each program button, the …101/…102 pair or
        // the …001/…002 pair. The tick swaps in the same pairs when the chair's reported flag
        // changes.
        if(this.bIsNewProc){
            recover_button.setImageGroup(R.drawable.a1f101, R.drawable.a1f102);
        }
        else{
            recover_button.setImageGroup(R.drawable.a1f001, R.drawable.a1f002);
        }
        recover_button.xButtonType = 6;
        recover_button.messageId = 16;
        XButton strech_button = (XButton)findViewById(R.id.strech_button);
        if(this.bIsNewProc){
            strech_button.setImageGroup(R.drawable.a1g101, R.drawable.a1g102);
        }
        else{
            strech_button.setImageGroup(R.drawable.a1g001, R.drawable.a1g002);
        }
        strech_button.xButtonType = 6;
        strech_button.messageId = 17;
        XButton relax_button = (XButton)findViewById(R.id.relax_button);
        if(this.bIsNewProc){
            relax_button.setImageGroup(R.drawable.a1h101, R.drawable.a1h102);
        }
        else{
            relax_button.setImageGroup(R.drawable.a1h001, R.drawable.a1h002);
        }
        relax_button.xButtonType = 6;
        relax_button.messageId = 18;
        XButton pain_recover_button = (XButton)findViewById(R.id.pain_recover_button);
        if(this.bIsNewProc){
            pain_recover_button.setImageGroup(R.drawable.a1i101, R.drawable.a1i102);
        }
        else{
            pain_recover_button.setImageGroup(R.drawable.a1i001, R.drawable.a1i002);
        }
        pain_recover_button.xButtonType = 6;
        pain_recover_button.messageId = 19;
        XButton upper_body_auto_button = (XButton)findViewById(R.id.upper_body_auto_button);
        if(this.bIsNewProc){
            upper_body_auto_button.setImageGroup(R.drawable.a1j101, R.drawable.a1j102);
        }
        else{
            upper_body_auto_button.setImageGroup(R.drawable.a1j001, R.drawable.a1j002);
        }
        upper_body_auto_button.xButtonType = 6;
        upper_body_auto_button.messageId = 20;
        XButton lower_body_auto_button = (XButton)findViewById(R.id.lower_body_auto_button);
        if(this.bIsNewProc){
            lower_body_auto_button.setImageGroup(R.drawable.a1k101, R.drawable.a1k102);
        }
        else{
            lower_body_auto_button.setImageGroup(R.drawable.a1k001, R.drawable.a1k002);
        }
        lower_body_auto_button.xButtonType = 6;
        lower_body_auto_button.messageId = 21;
        // Hold buttons (type 5) carry two ids, firstMessageId and secondMessageId. Every id from
        // 96 to 107 is on the list that sendMessage lets through with the chair at run state 0.
        XButton moveButton = (XButton)findViewById(R.id.shoulder_up_button);
        moveButton.xButtonType = 5;
        moveButton.firstMessageId = 96;
        moveButton.secondMessageId = 97;
        moveButton = (XButton)findViewById(R.id.shoulder_down_button);
        moveButton.xButtonType = 5;
        moveButton.firstMessageId = 98;
        moveButton.secondMessageId = 99;
        moveButton = (XButton)findViewById(R.id.back_up_button);
        moveButton.xButtonType = 5;
        moveButton.firstMessageId = 100;
        moveButton.secondMessageId = 101;
        moveButton = (XButton)findViewById(R.id.back_down_button);
        moveButton.xButtonType = 5;
        moveButton.firstMessageId = 102;
        moveButton.secondMessageId = 103;
        moveButton = (XButton)findViewById(R.id.leg_up_button);
        moveButton.xButtonType = 5;
        moveButton.firstMessageId = 104;
        moveButton.secondMessageId = 105;
        moveButton = (XButton)findViewById(R.id.leg_down_button);
        moveButton.xButtonType = 5;
        moveButton.firstMessageId = 106;
        moveButton.secondMessageId = 107;
        XButton a_recover_button = (XButton)findViewById(R.id.a_recover_button);
        if(this.bIsNewProc){
            a_recover_button.setImageGroup(R.drawable.a2b101, R.drawable.a2b102);
        }
        else{
            a_recover_button.setImageGroup(R.drawable.a2b001, R.drawable.a2b002);
        }
        a_recover_button.xButtonType = 6;
        a_recover_button.messageId = 16;
        XButton a_strech_button = (XButton)findViewById(R.id.a_strech_button);
        if(this.bIsNewProc){
            a_strech_button.setImageGroup(R.drawable.a2c101, R.drawable.a2c102);
        }
        else{
            a_strech_button.setImageGroup(R.drawable.a2c001, R.drawable.a2c002);
        }
        a_strech_button.xButtonType = 6;
        a_strech_button.messageId = 17;
        XButton a_relax_button = (XButton)findViewById(R.id.a_relax_button);
        if(this.bIsNewProc){
            a_relax_button.setImageGroup(R.drawable.a2d101, R.drawable.a2d102);
        }
        else{
            a_relax_button.setImageGroup(R.drawable.a2d001, R.drawable.a2d002);
        }
        a_relax_button.xButtonType = 6;
        a_relax_button.messageId = 18;
        XButton a_pain_recover_button = (XButton)findViewById(R.id.a_pain_recover_button);
        if(this.bIsNewProc){
            a_pain_recover_button.setImageGroup(R.drawable.a2e101, R.drawable.a2e102);
        }
        else{
            a_pain_recover_button.setImageGroup(R.drawable.a2e001, R.drawable.a2e002);
        }
        a_pain_recover_button.xButtonType = 6;
        a_pain_recover_button.messageId = 19;
        XButton a_upper_body_auto_button = (XButton)findViewById(R.id.a_upper_body_auto_button);
        if(this.bIsNewProc){
            a_upper_body_auto_button.setImageGroup(R.drawable.a2f101, R.drawable.a2f102);
        }
        else{
            a_upper_body_auto_button.setImageGroup(R.drawable.a2f001, R.drawable.a2f002);
        }
        a_upper_body_auto_button.xButtonType = 6;
        a_upper_body_auto_button.messageId = 20;
        XButton a_lower_body_auto_button = (XButton)findViewById(R.id.a_lower_body_auto_button);
        if(this.bIsNewProc){
            a_lower_body_auto_button.setImageGroup(R.drawable.a2g101, R.drawable.a2g102);
        }
        else{
            a_lower_body_auto_button.setImageGroup(R.drawable.a2g001, R.drawable.a2g002);
        }
        a_lower_body_auto_button.xButtonType = 6;
        a_lower_body_auto_button.messageId = 21;
        // Airbag auto and heat are single commands. The tick sets their shown state from
        // airbagAuto and bKeyWaistHeat.
        XButton a_airbag_auto_button = (XButton)findViewById(R.id.a_airbag_auto_button);
        a_airbag_auto_button.setImageGroup(R.drawable.a2k001, R.drawable.a2k002);
        a_airbag_auto_button.xButtonType = 6;
        a_airbag_auto_button.messageId = 68;
        XButton a_heat_button = (XButton)findViewById(R.id.a_heat_button);
        a_heat_button.setImageGroup(R.drawable.a2m001, R.drawable.a2m002);
        a_heat_button.xButtonType = 6;
        a_heat_button.messageId = 39;
        // The six manual technique buttons send ids 32 to 38, leaving out 37. The tick lights at
        // most one of them from nMaunalSubMode.
        XButton m_knead_button = (XButton)findViewById(R.id.m_knead_button);
        m_knead_button.setImageGroup(R.drawable.a3b001, R.drawable.a3b002);
        m_knead_button.xButtonType = 6;
        m_knead_button.messageId = 32;
        XButton m_tap_button = (XButton)findViewById(R.id.m_tap_button);
        m_tap_button.setImageGroup(R.drawable.a3c001, R.drawable.a3c002);
        m_tap_button.xButtonType = 6;
        m_tap_button.messageId = 35;
        XButton m_knock_button = (XButton)findViewById(R.id.m_knock_button);
        m_knock_button.setImageGroup(R.drawable.a3d001, R.drawable.a3d002);
        m_knock_button.xButtonType = 6;
        m_knock_button.messageId = 33;
        XButton m_shiatu_button = (XButton)findViewById(R.id.m_shiatu_button);
        m_shiatu_button.setImageGroup(R.drawable.a3e001, R.drawable.a3e002);
        m_shiatu_button.xButtonType = 6;
        m_shiatu_button.messageId = 34;
        XButton m_knead_knock_button = (XButton)findViewById(R.id.m_knead_knock_button);
        m_knead_knock_button.setImageGroup(R.drawable.a3f001, R.drawable.a3f002);
        m_knead_knock_button.xButtonType = 6;
        m_knead_knock_button.messageId = 36;
        XButton m_music_button = (XButton)findViewById(R.id.m_music_button);
        m_music_button.setImageGroup(R.drawable.a3g001, R.drawable.a3g002);
        m_music_button.xButtonType = 6;
        m_music_button.messageId = 38;
        XButton m_heat_button = (XButton)findViewById(R.id.m_heat_button);
        m_heat_button.setImageGroup(R.drawable.a3n001, R.drawable.a3n002);
        m_heat_button.xButtonType = 6;
        m_heat_button.messageId = 39;
        // Leg stretch and shrink are hold buttons with two ids each, 108/109 and 110/111.
        XButton legButton = (XButton)findViewById(R.id.m_leg_strech_button);
        legButton.xButtonType = 5;
        legButton.firstMessageId = 108;
		legButton.secondMessageId = 109;
        legButton = (XButton)findViewById(R.id.m_leg_shrink_button);
        legButton.xButtonType = 5;
        legButton.firstMessageId = 110;
		legButton.secondMessageId = 111;
		// Every pop-over below is confined to a rectangle the width of the screen and
		// contentHeight tall. Each shares screen_view, popOutView, popLayout and main_view.
		int contentHeight = (int)getResources().getDimension(R.dimen.contentHeight);
	    XButton menu_zero_button = (XButton)findViewById(R.id.menu_zero_button);
        menu_zero_button.xButtonType = 6;
        menu_zero_button.messageId = 112;
        menu_zero_button.setBackgroundResource(R.drawable.a1n001);
        menu_zero_button.setImageGroup(R.drawable.a1n001, R.drawable.a1n002);
        // The three zero buttons on the menu, auto and manual screens each send 112 when pressed
        // and offer ids 59, 60 and 61 in their pop-over. The tick sets all three from zeroLocate.
        menu_zero_button.popOverController = new PopOverController(AndroidUserPadV3Activity.this, (RelativeLayout)findViewById(R.id.screen_view),
		menu_zero_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		menu_zero_button.setButtonGroupImages(R.drawable.a1n003, R.drawable.a1n004, R.drawable.a1n005, R.drawable.a1n006, R.drawable.a1n007, R.drawable.a1n008);
        menu_zero_button.setMessageGroup(59, 60, 61);
        XButton a_airbag_strength_button = (XButton)findViewById(R.id.a_airbag_strength_button);
        // The seven state images follow airBagStrength directly, for values 0 to 6. The message
        // group lists seven ids, with the last one given twice.
        a_airbag_strength_button.xButtonType = 2;
        a_airbag_strength_button.setBackgroundResource(R.drawable.a2j001);
        a_airbag_strength_button.setImageGroup(R.drawable.a2j001, R.drawable.a2j021, R.drawable.a2j022, R.drawable.a2j023, R.drawable.a2j024, R.drawable.a2j025, R.drawable.a2j026);
        a_airbag_strength_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
					a_airbag_strength_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		a_airbag_strength_button.setButtonGroupImages(R.drawable.a2j005, R.drawable.a2j006, R.drawable.a2j007, R.drawable.a2j008,
				R.drawable.a2j009, R.drawable.a2j010, R.drawable.a2j011, R.drawable.a2j012, R.drawable.a2j013, R.drawable.a2j014,
				R.drawable.a2j015, R.drawable.a2j016);
        a_airbag_strength_button.setMessageGroup(74, 69, 70,
        		71, 72, 73, 73);
        // The roller's messageId starts at 55. The tick switches it to 53 while the roller is off
        // and back to 55 while it is on; the four state images follow nRollerPWM.
        XButton a_roller_button = (XButton)findViewById(R.id.a_roller_button);
        a_roller_button.xButtonType = 2;
        a_roller_button.setBackgroundResource(R.drawable.a2l001);
        a_roller_button.setImageGroup(R.drawable.a2l001, R.drawable.a2l021, R.drawable.a2l022, R.drawable.a2l023);
        a_roller_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		a_roller_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		a_roller_button.setButtonGroupImages(R.drawable.a2l005, R.drawable.a2l006, R.drawable.a2l007, R.drawable.a2l008,
				R.drawable.a2l009, R.drawable.a2l010, R.drawable.a2l011, R.drawable.a2l012);
        a_roller_button.setMessageGroup(55, 52, 53, 54);
        a_roller_button.messageId = 55;
        XButton a_zero_button = (XButton)findViewById(R.id.a_zero_button);
        a_zero_button.xButtonType = 6;
        a_zero_button.messageId = 112;
        a_zero_button.setBackgroundResource(R.drawable.a2n001);
        a_zero_button.setImageGroup(R.drawable.a2n001, R.drawable.a2n002);
        a_zero_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
		a_zero_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		a_zero_button.setButtonGroupImages(R.drawable.a1n003, R.drawable.a1n004, R.drawable.a1n005, R.drawable.a1n006, R.drawable.a1n007, R.drawable.a1n008);
        a_zero_button.setMessageGroup(59, 60, 61);
        // The 3D mode button shows n3DSkillMode - 1, so a reported mode 1 selects the first of its
        // three images.
        XButton a_3D_button = (XButton)findViewById(R.id.mode_3d_button);
        a_3D_button.xButtonType = 2;
        a_3D_button.setBackgroundResource(R.drawable.a5h0001);
        a_3D_button.setImageGroup(R.drawable.a5j0001, R.drawable.a5k0001, R.drawable.a5l0001);
        a_3D_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		a_3D_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		a_3D_button.setButtonGroupImages(R.drawable.a5j0001, R.drawable.a5j0002, R.drawable.a5k0001, R.drawable.a5k0002,
				R.drawable.a5l0001, R.drawable.a5l0002);
        a_3D_button.setMessageGroup(57, 58, 59);
        // The 3D strength button shows n3DModeStrength - 1, giving values 0 to 4 for its five
        // images.
        XButton a_3D_strength_button = (XButton)findViewById(R.id.strength_3d_button);
        a_3D_strength_button.setBackgroundResource(R.drawable.a6a0001);
        a_3D_strength_button.xButtonType = 2;
        a_3D_strength_button.setImageGroup(R.drawable.a6a0001, R.drawable.a6b0001, R.drawable.a6c0001, R.drawable.a6d0001, R.drawable.a6e0001);
        a_3D_strength_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		a_3D_strength_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		a_3D_strength_button.setButtonGroupImages(R.drawable.a6a0001, R.drawable.a6a0002, R.drawable.a6b0001, R.drawable.a6b0002,
				R.drawable.a6c0001, R.drawable.a6c0002, R.drawable.a6d0001, R.drawable.a6d0002, R.drawable.a6e0001, R.drawable.a6e0002);
        a_3D_strength_button.setMessageGroup(88, 89, 90, 91, 92);
        // The width button shows 3 - nKeyKneadWidth, so reported widths 1, 2 and 3 map to values
        // 2, 1 and 0.
        XButton m_extend_button = (XButton)findViewById(R.id.m_extend_button);
        m_extend_button.xButtonType = 2;
        m_extend_button.setBackgroundResource(R.drawable.a3i021);
        m_extend_button.setImageGroup(R.drawable.a3i021, R.drawable.a3i022, R.drawable.a3i023);
        m_extend_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		m_extend_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		m_extend_button.setButtonGroupImages(R.drawable.a3i005, R.drawable.a3i006, R.drawable.a3i007, R.drawable.a3i008,
				R.drawable.a3i009, R.drawable.a3i010);
        m_extend_button.setMessageGroup(45, 44, 43);
        // The position button shows nKeyBackLocate - 1, so reported positions 1 to 3 map to values
        // 0 to 2.
        XButton m_part_button = (XButton)findViewById(R.id.m_part_button);
        m_part_button.xButtonType = 2;
        m_part_button.setBackgroundResource(R.drawable.a3j021);
        m_part_button.setImageGroup(R.drawable.a3j021, R.drawable.a3j022, R.drawable.a3j023);
        m_part_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		m_part_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		m_part_button.setButtonGroupImages(R.drawable.a3j005, R.drawable.a3j006, R.drawable.a3j007, R.drawable.a3j008,
				R.drawable.a3j009, R.drawable.a3j010);
        m_part_button.setMessageGroup(42, 40, 41);
        // The speed button shows nCurKneadKnockSpeed - 1, so speeds 1 to 6 map to its six images.
        XButton m_velocity_button = (XButton)findViewById(R.id.m_velocity_button);
        m_velocity_button.xButtonType = 2;
        m_velocity_button.setBackgroundResource(R.drawable.a3k021);
        m_velocity_button.setImageGroup(R.drawable.a3k021, R.drawable.a3k022, R.drawable.a3k023, R.drawable.a3k024, R.drawable.a3k025, R.drawable.a3k026);
        m_velocity_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		m_velocity_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		m_velocity_button.setButtonGroupImages(R.drawable.a3k005, R.drawable.a3k006, R.drawable.a3k007, R.drawable.a3k008,
				R.drawable.a3k009, R.drawable.a3k010, R.drawable.a3k011, R.drawable.a3k012, R.drawable.a3k013, R.drawable.a3k014,
				R.drawable.a3k015, R.drawable.a3k016);
        m_velocity_button.setMessageGroup(46, 47, 48, 49, 50, 51);
        XButton m_roller_button = (XButton)findViewById(R.id.m_roller_button);
        m_roller_button.xButtonType = 2;
        m_roller_button.setBackgroundResource(R.drawable.a3l001);
        m_roller_button.setImageGroup(R.drawable.a3l001, R.drawable.a3l0021, R.drawable.a3l0022, R.drawable.a3l0023);
        m_roller_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		m_roller_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		m_roller_button.setButtonGroupImages(R.drawable.a3l005, R.drawable.a3l006, R.drawable.a3l007, R.drawable.a3l008,
				R.drawable.a3l009, R.drawable.a3l010, R.drawable.a3l011, R.drawable.a3l012);
        m_roller_button.setMessageGroup(55, 52, 53, 54);
        m_roller_button.messageId = 55;
        XButton m_airbag_strength_button = (XButton)findViewById(R.id.m_airbag_strength_button);
        m_airbag_strength_button.xButtonType = 2;
        m_airbag_strength_button.setBackgroundResource(R.drawable.a3m001);
        m_airbag_strength_button.setImageGroup(R.drawable.a3m001, R.drawable.a3m021, R.drawable.a3m022, R.drawable.a3m023, R.drawable.a3m024, R.drawable.a3m025, R.drawable.a3m026);
        m_airbag_strength_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		m_airbag_strength_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		m_airbag_strength_button.setButtonGroupImages(R.drawable.a2j005, R.drawable.a2j006, R.drawable.a2j007, R.drawable.a2j008,
				R.drawable.a2j009, R.drawable.a2j010, R.drawable.a2j011, R.drawable.a2j012, R.drawable.a2j013, R.drawable.a2j014,
				R.drawable.a2j015, R.drawable.a2j016);
        m_airbag_strength_button.setMessageGroup(74, 69, 70,
        		71, 72, 73, 73);
        // The tick reads entries 0 to 4 of this button's buttonGroup, in the order hand/shoulder,
        // back/waist, seat, leg and auto, and only when the group holds more than four entries.
        XButton m_airpart_button = (XButton)findViewById(R.id.m_airpart_button);
        m_airpart_button.xButtonType = 2;
        m_airpart_button.setBackgroundResource(R.drawable.a3p001);
        m_airpart_button.setImageGroup(R.drawable.a3p001, R.drawable.a3p002);
        m_airpart_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		m_airpart_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		m_airpart_button.setButtonGroupImages(R.drawable.a3p011, R.drawable.a3p012, R.drawable.a3p013, R.drawable.a3p014,
				R.drawable.a3p015, R.drawable.a3p016, R.drawable.a3p017, R.drawable.a3p018);
        m_airpart_button.setMessageGroup(65, 67, 64, 68);
        XButton manual_zero_button = (XButton)findViewById(R.id.manual_zero_button);
        manual_zero_button.xButtonType = 6;
        manual_zero_button.messageId = 112;
        manual_zero_button.setBackgroundResource(R.drawable.a3r001);
        manual_zero_button.setImageGroup(R.drawable.a3r001, R.drawable.a3r002);
        manual_zero_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		manual_zero_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		manual_zero_button.setButtonGroupImages(R.drawable.a1n003, R.drawable.a1n004, R.drawable.a1n005, R.drawable.a1n006, R.drawable.a1n007, R.drawable.a1n008);
        manual_zero_button.setMessageGroup(59, 60, 61);
    	// popOverClick blocks this button, and the tick forces its value to 0, while the chair is
    	// at run state 0 or 1. It is set to 1 once the chair is connected and running.
    	XButton s_time_setting_button = (XButton)findViewById(R.id.s_time_setting_button);
        s_time_setting_button.xButtonType = 2;
        s_time_setting_button.setBackgroundResource(R.drawable.a4f003);
        s_time_setting_button.setImageGroup(R.drawable.a4f003, R.drawable.a4f004);
        s_time_setting_button.popOverController = new PopOverController(this, (RelativeLayout)findViewById(R.id.screen_view),
        		s_time_setting_button, new Rect(0, 0, display.getWidth(), contentHeight), popOutView, popLayout, (ViewGroup)findViewById(R.id.main_view));
		s_time_setting_button.setButtonGroupImages(R.drawable.a4f005, R.drawable.a4f006, R.drawable.a4f007, R.drawable.a4f008,
				R.drawable.a4f009, R.drawable.a4f010);
        s_time_setting_button.setMessageGroup(80, 81, 82);
        // ProgramManager is a shared instance and is given mHandler here. The button only opens
        // the confirmation dialog; the transfer itself starts from that dialog's OK handler.
        XButton program_button = (XButton)findViewById(R.id.program_button);
        program_button.xButtonType = 7;
        ProgramManager programManager = ProgramManager.getInstance();
        programManager.mHandler = mHandler;
        program_button.setXButtonOnClickListener(new XButtonOnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showDialog(PROGRAM_YES_NO_MESSAGE);
			}
		});
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter the activity keeps running with no chat service. Each tick then
            // returns early, and the shoulder overlay gets no touch blocker.
            Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
        }
        else{
	        // The shoulder overlay consumes touches. The tick hides it only while shoulder
	        // adjustment is allowed.
	        findViewById(R.id.shoulder_adjust_view).setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent e) {
				    return true;
				 }
			});
        }
    }
    /**
     * When Bluetooth is off, asks the user to enable it with request code 2; onActivityResult then
     * creates the session or finishes. When it is on, an existing idle session (state 0 or 1) is
     * stopped and a missing one is created. A session that is connecting or connected is left
     * alone.
     */
    @Override
	public void onStart() {
        super.onStart();
        if(D) Log.e(TAG, "onStart ");
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 2);
        // Otherwise, setup the chat session
        } else {
            if (mChatService != null){
            	if(mChatService.getState() == 0
            	|| mChatService.getState() == 1){
	            	mChatService.stop();
            	}
            }
            else{
            	setupChat();
            }
        }
    }
    /**
     * Returns to the menu screen; used by onKeyDown for keys pressed outside the menu.
     */
    public void back(){
    	showMenuLayout();
    }
    /**
     * Volume keys return false so the system still changes the volume, and soundAdujsted makes the
     * next tick copy the new level into the sound manager. Menu is consumed without effect. Every
     * other key, not only Back, is consumed and handled by the logic below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		|| (keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
			soundAdujsted = true;
			return false;
		}
		if(keyCode == KeyEvent.KEYCODE_MENU){
			return true;
		}
		// On the menu screen, or before any screen was chosen, the key closes any pop-over and the
		// device list and then asks whether to exit. When the open pop-over was a visible 3D one,
		// closing it is all that happens.
		if((currentView == null) || (currentView == findViewById(R.id.menu_layout))){
			boolean needDialog = true;
			if(PopOverController.currentPop != null){
				int id = PopOverController.currentPop.senderButton.getId();
				if(PopOverController.currentPop.isShowing && ((id == R.id.mode_3d_button) || (id == R.id.strength_3d_button)))
					needDialog = false;
				PopOverController.currentPop.dismissPopOverView(false);
			}
			if(deviceListPopupWindow != null){
				deviceListPopupWindow.setVisibility(View.INVISIBLE);
			}
			if(needDialog){
				showDialog(DIALOG_YES_NO_MESSAGE);
			}
		}else{
			// On any other screen the key closes an open pop-over, plays the click and returns to
			// the menu.
			if(PopOverController.currentPop != null){
				PopOverController.currentPop.dismissPopOverView(false);
			}
			playClickSound();
			back();
		}
		return true;
    }
    /**
     * Runs at the start of every tick. Only after a volume key or a cancelled exit dialog does it
     * read the music stream volume and pass that level to the sound manager.
     */
    private void adjustSound(){
		if(soundAdujsted){
			soundAdujsted = false;
			AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			soundManager.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
    }
    /**
     * Each show*Layout method does nothing while a fade is running or when its screen is already
     * current. Otherwise it marks the target current, starts its fade-in and hides the other four
     * screens at once.
     */
    private void showMenuLayout(){
		if(!isShowing){
	    	View thisView = findViewById(R.id.menu_layout);
	    	if(currentView != thisView){
		    	isShowing = true;
		    	currentView = thisView;
		    	showView(currentView);
		        findViewById(R.id.auto_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.manual_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.setting_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.about_layout).setVisibility(View.INVISIBLE);
		        showManualLayout();
	    	}
		}
    }
    /**
     * Same pattern as showMenuLayout, for the auto screen. The second showView call finds the fade
     * already running and leaves it alone.
     */
    private void showAutoLayout(){
		if(!isShowing){
	    	View thisView = findViewById(R.id.auto_layout);
	    	if(currentView != thisView){
		    	isShowing = true;
		    	currentView = thisView;
		    	showView(currentView);
		        findViewById(R.id.menu_layout).setVisibility(View.INVISIBLE);
		    	showView(findViewById(R.id.auto_layout));
		        findViewById(R.id.manual_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.setting_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.about_layout).setVisibility(View.INVISIBLE);
	    	}
		}
    }
    private void showManualLayout(){
		if(!isShowing){
	    	View thisView = findViewById(R.id.manual_layout);
	    	if(currentView != thisView){
		    	isShowing = true;
		    	currentView = thisView;
		    	showView(currentView);
		        findViewById(R.id.menu_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.auto_layout).setVisibility(View.INVISIBLE);
		    	showView(findViewById(R.id.manual_layout));
		        findViewById(R.id.setting_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.about_layout).setVisibility(View.INVISIBLE);
	    	}
		}
    }
    private void showSettingLayout(){
		if(!isShowing){
	    	View thisView = findViewById(R.id.setting_layout);
	    	if(currentView != thisView){
		    	isShowing = true;
		    	currentView = thisView;
		    	showView(currentView);
		        findViewById(R.id.menu_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.auto_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.manual_layout).setVisibility(View.INVISIBLE);
		    	showView(findViewById(R.id.setting_layout));
		        findViewById(R.id.about_layout).setVisibility(View.INVISIBLE);
	    	}
		}
    }
    private void showAboutLayout(){
		if(!isShowing){
	    	View thisView = findViewById(R.id.about_layout);
	    	if(currentView != thisView){
		    	isShowing = true;
		    	currentView = thisView;
		    	showView(currentView);
		        findViewById(R.id.menu_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.auto_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.manual_layout).setVisibility(View.INVISIBLE);
		        findViewById(R.id.setting_layout).setVisibility(View.INVISIBLE);
		    	showView(findViewById(R.id.about_layout));
	    	}
		}
    }
    /**
     * Starts the 300 ms fade-in only when no other fade-in is running. The listener later makes
     * the view visible and clears both currentfadeInAnimView and isShowing.
     */
    private void showView(View view){
		if(currentfadeInAnimView == null){
			currentfadeInAnimView = view;
			view.startAnimation(fadeInAnim);
		}
    }
	/**
	 * Request code 2 is the enable-Bluetooth request from onStart. On RESULT_OK the session is
	 * created; any other result finishes the activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        case 2:
            // When the request to enable Bluetooth returns
        	try{
	            if (resultCode == Activity.RESULT_OK) {
	                // Bluetooth is now enabled, so set up a session
	                setupChat();
	            } else {
	                // User did not enable Bluetooth or an error occurred
	                Log.d(TAG, "BT not enabled");
	                finish();
	            }
        	}
        	catch (Exception e){
        		
        	}
        }
    }
    
    /**
     * Stops the session and any program transfer, then releases the sound pool and the music
     * player. The transfer is cancelled only when a session exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(D) Log.e(TAG, "--- ON DESTROY ---");
		// Stop the Bluetooth chat services
        if (mChatService != null){
        	mChatService.stop();
        	ProgramManager.getInstance().cancelProgram();
        }
        isConnected = false;
        if (soundManager != null)
            soundManager.release();
        if(mMediaPlayer != null){
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
    }
    /**
     * Creates the session with mHandler as its message target; onResume assigns that target again
     * on each resume.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");
        mChatService = new BluetoothChatService(this, mHandler);
    }
    /**
     * Each row holds a device name, a newline and the device address, and the click listener
     * splits it again by position.
     */
    ArrayAdapter<String> mPairedDevicesArrayAdapter;
    /**
     * Connects to the device picked from the paired list
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // A paired-device row ends with the 17-character address, so the last 17 characters give
        // the address and everything before them gives the name, including the newline. For a
        // 3-letter name the row has 3 + 1 + 17 = 21 characters, and the name part is the first 4.
        // Rows shorter than 17 characters are ignored.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        	String info = ((TextView) v).getText().toString();
        	if(info.length() >= 17){
	            connectedDeviceName = info.substring(0, info.length() - 17);
	            deviceAddress = info.substring(info.length() - 17);
				// When already connected, a pick stores the new name and address and only stops
				// the current session; picking again after the not-connected message connects to
				// it.
				if (isConnected) {
					mChatService.stop();
				} else {
					showStatus(connectedDeviceName + " " + getString(R.string.status_connecting));
					if(!blueToothConnecting)
						bluetoothConnect();
				}
        	}
        }
    };
	/**
	 * Refills the list from the bonded devices each time it opens and builds the popup only on the
	 * first call; later calls just make it visible. Without an adapter the list is cleared and
	 * stays empty.
	 */
	private void showDevicelistWindow() {
		// Sets the density to 0.00204 per pixel of height, the same factor as at the start of
		// onCreate.
		dMetrics.density = (float)(dMetrics.heightPixels * 0.00204);
		if(mPairedDevicesArrayAdapter==null){
			mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		}
		mPairedDevicesArrayAdapter.clear();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			// If there are paired devices, add each one to the ArrayAdapter
			if (pairedDevices != null && pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					mPairedDevicesArrayAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				}
			} else {
				String noDevices = getResources().getText(R.string.none_paired)
						.toString();
				mPairedDevicesArrayAdapter.add(noDevices);
			}
		}
		if (deviceListPopupWindow != null) {
			deviceListPopupWindow.setVisibility(View.VISIBLE);
		} else {
			// Sizes derive from half the screen. For a 1280 × 800 display with a margin of 20,
			// width 640 and height 400 give a 600 × 360 list, a 600 × 80 title, a 213 × 100 cancel
			// button and a 640 × 580 frame (400 × 29 / 20), which holds the 540-pixel column.
			ListView pairedListView = new ListView(this);
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth() / 2;
			int height = display.getHeight() / 2;
			int marginSize = (int) getResources().getDimension(
					R.dimen.windowBoundSize);
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
					width - marginSize * 2, height - marginSize * 2);
			pairedListView.setLayoutParams(lParams);
			pairedListView.setAdapter(mPairedDevicesArrayAdapter);
			pairedListView.setOnItemClickListener(mDeviceClickListener);
			pairedListView.setCacheColorHint(Color.TRANSPARENT);
			pairedListView.setBackgroundColor(Color.TRANSPARENT);
			TextView textView = new TextView(this);
			textView.setLayoutParams(new ViewGroup.LayoutParams(
							width - marginSize * 2,
							height / 5));
			textView.setGravity(Gravity.CENTER);
			textView.setText(getString(R.string.paired_devices));
			// With a Russian locale the title keeps its default text size; every other language
			// uses the middle dimension.
			String currentLan = Locale.getDefault().getLanguage();
			if (!currentLan.equals("ru"))
				textView.setTextSize(getResources().getDimension(R.dimen.middle));
			textView.setTextColor(getResources().getColor(R.color.black));
			textView.setBackgroundResource(R.drawable.white);
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setGravity(Gravity.CENTER);
			linearLayout.setBackgroundResource(R.drawable.light_blue);
			Button button = new Button(this);
			button.setText(getString(R.string.alert_dialog_cancel));
			button.setLayoutParams(new ViewGroup.LayoutParams(width / 3, height / 4));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					playClickSound();
					deviceListPopupWindow.setVisibility(View.INVISIBLE);
				}
			});

			linearLayout.addView(textView);
			linearLayout.addView(pairedListView);
			linearLayout.addView(button);
			RelativeLayout boundLayout = new RelativeLayout(this);
			boundLayout.setLayoutParams(new RelativeLayout.LayoutParams(width,
					height * 29 / 20));
			boundLayout.setBackgroundColor(Color.WHITE);
			boundLayout.setGravity(Gravity.CENTER);
			boundLayout.addView(linearLayout);
			RelativeLayout backViewGroup = new RelativeLayout(this);
			backViewGroup.setGravity(Gravity.CENTER);
			backViewGroup.setBackgroundResource(R.drawable.deep_mask);
			backViewGroup.addView(boundLayout);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			backViewGroup.setLayoutParams(params);

			// Added to mask_view next to the pop-over overlay. Its touch listener consumes
			// touches, so the screen beneath cannot be used while the list is open.
			deviceListPopupWindow = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);
			deviceListPopupWindow.setLayoutParams(layoutParams);
			((ViewGroup)findViewById(R.id.mask_view)).addView(deviceListPopupWindow);
			deviceListPopupWindow.setVisibility(View.VISIBLE);
			deviceListPopupWindow.setGravity(Gravity.CENTER);
			deviceListPopupWindow.addView(backViewGroup);
			
			deviceListPopupWindow.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent e) {
				    return true;
				 }
			});
		}
	}
	/**
	 * Static, so XButton.delegate refers to the delegate built by the most recent onCreate.
	 */
	static XButtonDelegate xButtonDelegate;	
////////////////////////////////// Message Handler /////////////////////////////////////////
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	synchronized(mhandlerLocker)
            {
	            switch (msg.what) {
	            case 1: // connection state changed
	                if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
	                switch (msg.arg1) {
	                // On connect, the device list fades out if it is open, and isConnected is set
	                // last.
	                case 3: // connected
	                	blueToothConnecting = false;
	                    showStatus(connectedDeviceName+" "+getString(R.string.status_connected));
	    			    if (deviceListPopupWindow != null) {
	    			    	if (deviceListPopupWindow.getVisibility() == View.VISIBLE)
	    			    		deviceListPopupWindow.startAnimation(dismissAnim);
	    			    }
	    			    isConnected = true;
	                    break;
	                // The connecting state is repeated on the status line by every tick until a
	                // connected or not-connected state arrives.
	                case 2: // connecting
	                	showStatus(connectedDeviceName+" "+getString(R.string.status_connecting));
	    			    blueToothConnecting = true;
	                    break;
	                // States 0 and 1 both count as not connected. The masks are dropped here, and
	                // the next tick puts them back together with the can-connect hint.
	                case 1:
	                case 0: // not connected
	                	blueToothConnecting = false;
	                    findViewById(R.id.power_mask_view).setVisibility(View.INVISIBLE);
	                    if(bCan3D && bIs3DMassageChair)
	                    	findViewById(R.id.power_mask_view1).setVisibility(View.INVISIBLE);
	                    showStatus(connectedDeviceName+" "+getString(R.string.status_not_connected));
	    			    isConnected = false;
	                    break;
	                }
	                break;
	            // obj must be a String; only the value toast shows the unable-to-connect status.
	            case 5: // unable to connect
	            	String str = (String)msg.obj;
	            	if(str.equals("toast"))
	            		showStatus(getString(R.string.unable_to_connect));
	                break;
	            // Stores the name and address picked in the device list, so the next start uses
	            // them as the default target.
	            case 4: // save the connected device
	            	connectionSaveCurrent();
	                break;
	            // A tick runs in this order: volume sync, reconnect, status timeout, transfer
	            // progress, buzzer, hint and masks, then on every fourth count the preference
	            // check, the debug text and, when the user has been idle long enough, a full
	            // redraw of the controls.
	            case 8: // timer tick
	            	adjustSound();
	    			if(mChatService == null)
	    				break;
	    		    // runningPast has to exceed 10 before the reconnect requested by onResume is
	    		    // attempted.
	    		    if ((myTimer.runningPast > 10) && reConnect) {
	    		    	reConnect = false;
	    		    	bluetoothConnect();
	    		    }
	                if(blueToothConnecting)
	                	showStatus(connectedDeviceName+" "+getString(R.string.status_connecting));
	                // The status line hides once popTextShowPast passes 10 when connected, or 30
	                // when not; showStatus resets that counter.
	                if(isConnected){
	        			if(myTimer.popTextShowPast > 10)
	        				findViewById(R.id.connect_view).setVisibility(View.INVISIBLE);
	                }
	                else{
	        			if(myTimer.popTextShowPast > 30)
	        				findViewById(R.id.connect_view).setVisibility(View.INVISIBLE);
	                }
	                // recievedState is the chair's last report. currentState is the local copy
	                // whose buzzer request this tick consumes and clears, and whose run state and
	                // zeroLocate it updates.
	                BluetoothTransfer recievedState = mChatService.recievedState;
	                BluetoothTransfer currentState = mChatService.currentState;
	                // While a transfer runs, the tick only moves the progress bar and skips
	                // everything below. When downloadProgramIsRun turns false, it shows the
	                // success or failure dialog and closes the progress dialog.
	                if(programming){
	                	ProgramManager programManager = ProgramManager.getInstance();
	                	int progress = programManager.getProgress();
	                	programming = programManager.downloadProgramIsRun;
	                	if(mProgressDialog != null)
	                		mProgressDialog.setProgress(progress);
	                	if(!programming){
	                		if(programManager.success)
	                			showDialog(DIALOG_PROGRAM_SUCCESS);
	                		else
	                			showDialog(DIALOG_PROGRAM_FAILED);
                			mProgressDialog.dismiss();
	                	}
	                	break;
	                }
	    			// Set on every tick that reaches this point, that is, on every tick outside a
	    			// transfer.
	    			mChatService.readFlg = true;
	                // Buzzer
	                if (currentState.nBuzzerMode != 0) {
	                    switch (currentState.nBuzzerMode) {
	                        case 1:
	                            // Mode 1 plays sound 3 twice: the first at once, the second after
	                            // more than beepShortInterval ticks. After the second play, or if it
	                            // has not happened after beepLongInterval, the counter is reset and
	                            // the mode cleared.
	                            if (soundManager.soundPlayCount < 1) {
	                            	soundManager.playSound(3);
	                            	soundManager.soundPlayCount++;
	                            	myTimer.soundPlayPast = 0;
	                            }
	                            else if ((soundManager.soundPlayCount < 2) && (myTimer.soundPlayPast > MyTimer.beepShortInterval)) {
	                            	soundManager.playSound(3);
	                            	soundManager.soundPlayCount = 0;
	                            	myTimer.soundPlayPast = 0;
		                            currentState.nBuzzerMode = 0;
	                            }
	                            else if (myTimer.soundPlayPast > MyTimer.beepLongInterval) {
	                            	soundManager.soundPlayCount = 0;
		                            currentState.nBuzzerMode = 0;
	                            }
	                            break;
	                        // Mode 2 follows the same two-play pattern as mode 1, using sound 4.
	                        case 2:
	                            if (soundManager.soundPlayCount < 1) {
	                            	soundManager.playSound(4);
	                            	soundManager.soundPlayCount++;
	                            	myTimer.soundPlayPast = 0;
	                            }
	                            else if ((soundManager.soundPlayCount < 2) && (myTimer.soundPlayPast > MyTimer.beepShortInterval)) {
	                            	soundManager.playSound(4);
	                            	soundManager.soundPlayCount = 0;
	                            	myTimer.soundPlayPast = 0;
		                            currentState.nBuzzerMode = 0;
	                            }
	                            else if (myTimer.soundPlayPast > MyTimer.beepLongInterval) {
	                            	soundManager.soundPlayCount = 0;
		                            currentState.nBuzzerMode = 0;
	                            }
	                            break;
	                        // Mode 3 plays sound 5 once and clears the request on the same tick.
	                        case 3:
                            	soundManager.playSound(5);
                            	myTimer.soundPlayPast = 0;
	                            currentState.nBuzzerMode = 0;
	                            break;
	                    }
	                }
	                // We have to set the hint view visible or not
	                boolean showHintFlag = false;
	                if (!isConnected)
	                {
	        			((TextView) findViewById(R.id.hint_text)).setText(getResources().getString(R.string.can_connect));
	        			showHintFlag = true;
	                }
	                else if (recievedState.nChairRunState == 0)
	                {
	        			((TextView) findViewById(R.id.hint_text)).setText(getResources().getString(R.string.hint_start));
						((XButton)findViewById(R.id.s_time_setting_button)).setValueForState(0);
	        			showHintFlag = true;
	                }
	                else if (recievedState.nChairRunState == 1)
	                {
	        			((TextView) findViewById(R.id.hint_text)).setText(getResources().getString(R.string.hint_settle));
						((XButton)findViewById(R.id.s_time_setting_button)).setValueForState(0);
	        			showHintFlag = true;
	                }
					else if(isConnected){
						((XButton)findViewById(R.id.s_time_setting_button)).setValueForState(1);
					}
					else{
						((XButton)findViewById(R.id.s_time_setting_button)).setValueForState(0);
					}
	                if (showHintFlag)
	                {
	                	// An open auto or manual screen is replaced by the menu, after any
	                	// pop-over is closed, so masked controls do not stay on screen.
	                	if((currentView == findViewById(R.id.auto_layout))
	                	|| (currentView == findViewById(R.id.manual_layout))){
		    				if(PopOverController.currentPop != null){
		    					PopOverController.currentPop.dismissPopOverView(false);
		    				}
	                		showMenuLayout();
	                	}
		    	        findViewById(R.id.power_mask_view).setVisibility(View.VISIBLE);
		    	        if(bCan3D && bIs3DMassageChair)
		    	        	findViewById(R.id.power_mask_view1).setVisibility(View.VISIBLE);
	        			// The hint fades in when timeCount equals 10 and fades out when it equals
	        			// 0, so it blinks in step with the timer's count.
	        			if (myTimer.timeCount == 10) {
		    			    findViewById(R.id.hint_text).setVisibility(View.VISIBLE);
		    			    findViewById(R.id.hint_text).startAnimation(textFadeInAnim);
	        			}
	        			if (myTimer.timeCount == 0) {
		    			    findViewById(R.id.hint_text).setVisibility(View.INVISIBLE);
		    			    findViewById(R.id.hint_text).startAnimation(textFadeOutAnim);
	        			}
	                }
	                else
	                {
	    			    findViewById(R.id.power_mask_view).setVisibility(View.INVISIBLE);
		    	        if(bCan3D && bIs3DMassageChair)
		    	        	findViewById(R.id.power_mask_view1).setVisibility(View.INVISIBLE);
	                }
	                // On every fourth count, the chair's reported 3D and program-image flags are
	                // compared with the stored preferences. Any difference is saved at once and
	                // the screen is rebuilt, so the next start opens with the right layout.
	                if(myTimer.timeCount % 4 == 0){
	                    idx++;
	                    boolean isNewProcSet = pf.getBoolean(PERFER_IS_NEW_PROC, false);
	                    boolean isNewProcNow = (recievedState.bIsNewProc != 0);
	                    boolean is3DSet = pf.getBoolean(PERFER_3D_SETTING, false);
	                    boolean is3DNow = (recievedState.bIs3D != 0);
	                    if(is3DSet != is3DNow){
		    				SharedPreferences.Editor editor = pf.edit();
		    				editor.putBoolean(PERFER_3D_SETTING, is3DNow);
		    				editor.commit();
	                        if(is3DNow){
	                            findViewById(R.id.mode_3d_button).setVisibility(View.VISIBLE);
	                            findViewById(R.id.strength_3d_button).setVisibility(View.VISIBLE);
	                            // The 3D mask comes back only when the chair is already beyond run
	                            // state 1.
	                            if(recievedState.nChairRunState > 1)
	                                findViewById(R.id.power_mask_view1).setVisibility(View.VISIBLE);
	                        }
	                        else{
	                            findViewById(R.id.mode_3d_button).setVisibility(View.GONE);
	                            findViewById(R.id.strength_3d_button).setVisibility(View.GONE);
	                            findViewById(R.id.power_mask_view1).setVisibility(View.GONE);
	                        }
	                        bIs3DMassageChair = is3DNow;
	                    }
	                    if(isNewProcSet != isNewProcNow)
	                    {
	                    	//changed
	                        SharedPreferences.Editor editor = pf.edit();
		    				editor.putBoolean(PERFER_IS_NEW_PROC, isNewProcNow);
		    				editor.commit();
	                        // Each of the twelve program buttons has its old image group removed
	                        // before the new pair is set, and then each is asked to redraw.
	                        bIsNewProc = isNewProcNow;
	                        ((XButton)findViewById(R.id.recover_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.strech_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.relax_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.pain_recover_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.upper_body_auto_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.lower_body_auto_button)).removeImageGroup();

	                        ((XButton)findViewById(R.id.a_recover_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.a_strech_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.a_relax_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.a_pain_recover_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.a_upper_body_auto_button)).removeImageGroup();
	                        ((XButton)findViewById(R.id.a_lower_body_auto_button)).removeImageGroup();
	                        if(bIsNewProc)
	                        {
		                        ((XButton)findViewById(R.id.recover_button)).setImageGroup(R.drawable.a1f101, R.drawable.a1f102);
		                        ((XButton)findViewById(R.id.strech_button)).setImageGroup(R.drawable.a1g101, R.drawable.a1g102);
		                        ((XButton)findViewById(R.id.relax_button)).setImageGroup(R.drawable.a1h101, R.drawable.a1h102);
		                        ((XButton)findViewById(R.id.pain_recover_button)).setImageGroup(R.drawable.a1i101, R.drawable.a1i102);
		                        ((XButton)findViewById(R.id.upper_body_auto_button)).setImageGroup(R.drawable.a1j101, R.drawable.a1j102);
		                        ((XButton)findViewById(R.id.lower_body_auto_button)).setImageGroup(R.drawable.a1k101, R.drawable.a1k102);
		                        ((XButton)findViewById(R.id.a_recover_button)).setImageGroup(R.drawable.a2b101, R.drawable.a2b102);
		                        ((XButton)findViewById(R.id.a_strech_button)).setImageGroup(R.drawable.a2c101, R.drawable.a2c102);
		                        ((XButton)findViewById(R.id.a_relax_button)).setImageGroup(R.drawable.a2d101, R.drawable.a2d102);
		                        ((XButton)findViewById(R.id.a_pain_recover_button)).setImageGroup(R.drawable.a2e101, R.drawable.a2e102);
		                        ((XButton)findViewById(R.id.a_upper_body_auto_button)).setImageGroup(R.drawable.a2f101, R.drawable.a2f102);
		                        ((XButton)findViewById(R.id.a_lower_body_auto_button)).setImageGroup(R.drawable.a2g101, R.drawable.a2g102);
	                        }
	                        else
	                        {
		                        ((XButton)findViewById(R.id.recover_button)).setImageGroup(R.drawable.a1f001, R.drawable.a1f002);
		                        ((XButton)findViewById(R.id.strech_button)).setImageGroup(R.drawable.a1g001, R.drawable.a1g002);
		                        ((XButton)findViewById(R.id.relax_button)).setImageGroup(R.drawable.a1h001, R.drawable.a1h002);
		                        ((XButton)findViewById(R.id.pain_recover_button)).setImageGroup(R.drawable.a1i001, R.drawable.a1i002);
		                        ((XButton)findViewById(R.id.upper_body_auto_button)).setImageGroup(R.drawable.a1j001, R.drawable.a1j002);
		                        ((XButton)findViewById(R.id.lower_body_auto_button)).setImageGroup(R.drawable.a1k001, R.drawable.a1k002);
		                        ((XButton)findViewById(R.id.a_recover_button)).setImageGroup(R.drawable.a2b001, R.drawable.a2b002);
		                        ((XButton)findViewById(R.id.a_strech_button)).setImageGroup(R.drawable.a2c001, R.drawable.a2c002);
		                        ((XButton)findViewById(R.id.a_relax_button)).setImageGroup(R.drawable.a2d001, R.drawable.a2d002);
		                        ((XButton)findViewById(R.id.a_pain_recover_button)).setImageGroup(R.drawable.a2e001, R.drawable.a2e002);
		                        ((XButton)findViewById(R.id.a_upper_body_auto_button)).setImageGroup(R.drawable.a2f001, R.drawable.a2f002);
		                        ((XButton)findViewById(R.id.a_lower_body_auto_button)).setImageGroup(R.drawable.a2g001, R.drawable.a2g002);
	                        }
	                        findViewById(R.id.recover_button).postInvalidate();
	                        findViewById(R.id.strech_button).postInvalidate();
	                        findViewById(R.id.relax_button).postInvalidate();
	                        findViewById(R.id.pain_recover_button).postInvalidate();
	                        findViewById(R.id.upper_body_auto_button).postInvalidate();
	                        findViewById(R.id.lower_body_auto_button).postInvalidate();
	                        findViewById(R.id.a_recover_button).postInvalidate();
	                        findViewById(R.id.a_strech_button).postInvalidate();
	                        findViewById(R.id.a_relax_button).postInvalidate();
	                        findViewById(R.id.a_pain_recover_button).postInvalidate();
	                        findViewById(R.id.a_upper_body_auto_button).postInvalidate();
	                        findViewById(R.id.a_lower_body_auto_button).postInvalidate();
	                    }
    	    	    	// Update debug view
    	    	    	TextView textDsp1 = (TextView) findViewById(R.id.debug_text);
    	    	    	// The debug text holds the raw report fields under short labels, and it is
    	    	    	// rebuilt only on every fourth count. The run state is also copied into
    	    	    	// currentState here.
    	    	    	textDsp1.setText(idx + ":");
    	    	    	textDsp1.append("状态 " + recievedState.nChairRunState + " ");
    	            	currentState.nChairRunState = recievedState.nChairRunState;
    	    	    	textDsp1.append("手法 " + recievedState.nMaunalSubMode + " ");
    	    	    	textDsp1.append("程序 " + recievedState.nBackSubRunMode + " ");
    	    	        textDsp1.append("加热 " + recievedState.bKeyWaistHeat + " ");
    	            	textDsp1.append("速度 " + recievedState.nCurKneadKnockSpeed + " ");
    	            	textDsp1.append("宽度 " + recievedState.nKeyKneadWidth + " ");
    	            	textDsp1.append("振动 " + recievedState.nKeySeatVibrateStrength + " ");
    	            	textDsp1.append("气压 " + recievedState.airBagStrength + " ");
    	            	textDsp1.append("部位 " + recievedState.nKeyBackLocate + " ");
    	            	textDsp1.append("时间 " + recievedState.timeSecond + " ");
    	            	textDsp1.append("气阀 " + recievedState.bValveFlag + " ");
    	            	textDsp1.append("滚轮 " + recievedState.bRollerEnable + " ");
    	            	textDsp1.append("轮速 " + recievedState.nRollerPWM + " ");
    	            	textDsp1.append("气囊部位 " + recievedState.airbagHand + " ");
    	            	textDsp1.append("气囊部位 " + recievedState.airbagNeck + " ");
	                	textDsp1.append("零重力 " + recievedState.zeroLocate + " ");
                		// When zeroLocate has changed, the new value is stored and the tick ends
                		// here, skipping the rest of the debug text and the redraw. The zero
                		// buttons catch up on the next count that is a multiple of 4.
                		if(currentState.zeroLocate != recievedState.zeroLocate){
                			currentState.zeroLocate = recievedState.zeroLocate;
                			break;
                		}
    	            	textDsp1.append("揉捏头 " + recievedState.WalkMotorPosition + " ");
    	            	textDsp1.append("体型 " + recievedState.bodyDetect + " ");
    	            	textDsp1.append("肩位 " + recievedState.bShoulderAdjust + " ");
    	            	textDsp1.append("结果 " + recievedState.bDetectResult + " ");
    	            	textDsp1.append("位置 " + recievedState.nFinalWalkMotorLocate + " ");
    	            	textDsp1.append("小腿 " + recievedState.nCurLegPadMotorState + " ");
    	            	textDsp1.append("靠背 " + recievedState.nCurBackPadMotorState + " ");
    	            	textDsp1.append("蜂鸣 " + recievedState.nBuzzerMode + " ");
    	            	textDsp1.append("音乐 " + recievedState.bMP3_AD_Enable + " ");
    	            	textDsp1.append("音量 " + recievedState.nAvrADResult + " ");

	                	// The controls are redrawn from the report only once more than
	                	// userOperationInterval (3) units have passed since the last non-hold
	                	// press, for example at userOperationTimePast 4. A button just pressed is
	                	// therefore not redrawn from the report during that time.
	                	if(myTimer.userOperationTimePast > userOperationInterval){
	    	                currentState.nChairRunState = recievedState.nChairRunState;
	    	                int value = (currentState.nChairRunState == 0) ? 0 : 1;
	    	        		((XButton)findViewById(R.id.power_button)).setValueForState(value);
							// Before Honeycomb, views have no setAlpha, so a zero-length
							// AlphaAnimation with fillAfter holds the alpha instead. All five
							// adjustable buttons are reset to full opacity first, and the rules
							// below then dim some of them to 0.4.
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
								AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
								alpha.setDuration(0); // Make animation instant
								alpha.setFillAfter(true); // Tell it to persist after the animation ends
		    	        		findViewById(R.id.m_velocity_button).startAnimation(alpha);
		    	        		findViewById(R.id.m_extend_button).startAnimation(alpha);
		    	        		findViewById(R.id.m_part_button).startAnimation(alpha);
		    	        		findViewById(R.id.m_leg_strech_button).startAnimation(alpha);
		    	        		findViewById(R.id.m_leg_shrink_button).startAnimation(alpha);
							}
							else{
		    	        		findViewById(R.id.m_velocity_button).setAlpha(1.0f);
		    	        		findViewById(R.id.m_extend_button).setAlpha(1.0f);
		    	        		findViewById(R.id.m_part_button).setAlpha(1.0f);
		    	        		findViewById(R.id.m_leg_strech_button).setAlpha(1.0f);
		    	        		findViewById(R.id.m_leg_shrink_button).setAlpha(1.0f);
							}
                			// Each dimming rule below has a matching blocked check in popOverClick.
                			// When changing one, change the other, so that a dimmed button also
                			// refuses its pop-over.
                			if(mChatService.recievedState.nMaunalSubMode == 5 || mChatService.recievedState.nMaunalSubMode == 6){
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
									AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.4f);
									alpha.setDuration(0); // Make animation instant
									alpha.setFillAfter(true); // Tell it to persist after the animation ends
			    	        		findViewById(R.id.m_velocity_button).startAnimation(alpha);
								}
								else{
			    	        		findViewById(R.id.m_velocity_button).setAlpha(0.4f);
								}
                			}
                			if(mChatService.recievedState.nChairRunState == 2
                			|| mChatService.recievedState.nBackSubRunMode != 7
                			|| mChatService.recievedState.nMaunalSubMode == 0){
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
									AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.4f);
									alpha.setDuration(0); // Make animation instant
									alpha.setFillAfter(true); // Tell it to persist after the animation ends
			    	        		findViewById(R.id.m_velocity_button).startAnimation(alpha);
			    	        		findViewById(R.id.m_extend_button).startAnimation(alpha);
			    	        		findViewById(R.id.m_part_button).startAnimation(alpha);
								}
								else{
			    	        		findViewById(R.id.m_velocity_button).setAlpha(0.4f);
			    	        		findViewById(R.id.m_extend_button).setAlpha(0.4f);
			    	        		findViewById(R.id.m_part_button).setAlpha(0.4f);
								}
                			}
                			if(mChatService.recievedState.nMaunalSubMode == 1
                			|| mChatService.recievedState.nMaunalSubMode == 3
                			|| mChatService.recievedState.nMaunalSubMode == 6
                			|| mChatService.recievedState.nMaunalSubMode == 7){
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
									AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.4f);
									alpha.setDuration(0); // Make animation instant
									alpha.setFillAfter(true); // Tell it to persist after the animation ends
			    	        		findViewById(R.id.m_extend_button).startAnimation(alpha);
								}
								else{
			    	        		findViewById(R.id.m_extend_button).setAlpha(0.4f);
								}
                			}
                			if(mChatService.recievedState.bHasNoLegExtend == 1){
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
									AlphaAnimation alpha = new AlphaAnimation(0.4f, 0.4f);
									alpha.setDuration(0); // Make animation instant
									alpha.setFillAfter(true); // Tell it to persist after the animation ends
			    	        		findViewById(R.id.m_leg_strech_button).startAnimation(alpha);
			    	        		findViewById(R.id.m_leg_shrink_button).startAnimation(alpha);
								}
								else{
			    	        		findViewById(R.id.m_leg_strech_button).setAlpha(0.4f);
			    	        		findViewById(R.id.m_leg_shrink_button).setAlpha(0.4f);
								}
                			}
                			// nMaunalSubMode 1 to 6 lights one technique button: 1 knead, 2 knock,
                			// 3 knead-knock, 4 tap, 5 m_shiatu_button and 6 music. Any other value
                			// lights none.
                			switch(recievedState.nMaunalSubMode){
                			case 1:
		    	        		((XButton)findViewById(R.id.m_knead_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.m_tap_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_shiatu_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knead_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_music_button)).setValueForState(0);
                			break;
                			case 2:
		    	        		((XButton)findViewById(R.id.m_knead_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_tap_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knock_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.m_shiatu_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knead_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_music_button)).setValueForState(0);
                			break;
                			case 3:
		    	        		((XButton)findViewById(R.id.m_knead_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_tap_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_shiatu_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knead_knock_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.m_music_button)).setValueForState(0);
                			break;
                			case 4:
		    	        		((XButton)findViewById(R.id.m_knead_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_tap_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.m_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_shiatu_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knead_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_music_button)).setValueForState(0);
                			break;
                			case 5:
		    	        		((XButton)findViewById(R.id.m_knead_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_tap_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_shiatu_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.m_knead_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_music_button)).setValueForState(0);
                			break;
                			case 6:
		    	        		((XButton)findViewById(R.id.m_knead_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_tap_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_shiatu_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knead_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_music_button)).setValueForState(1);
                			break;
                			default:
		    	        		((XButton)findViewById(R.id.m_knead_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_tap_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_shiatu_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_knead_knock_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.m_music_button)).setValueForState(0);
                			break;
                			}
                			// nBackSubRunMode 1 to 6 lights the matching program button on both
                			// the main and the auto screens. Any other value lights none,
                			// including 7, which the knead-setting rule requires.
                			switch(recievedState.nBackSubRunMode){
                			case 1:
		    	        		((XButton)findViewById(R.id.recover_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.lower_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_recover_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.a_strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
                			break;
                			case 2:
		    	        		((XButton)findViewById(R.id.recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.strech_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.lower_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_strech_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.a_relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
                			break;
                			case 3:
		    	        		((XButton)findViewById(R.id.recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.relax_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.lower_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_relax_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.a_pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
                			break;
                			case 4:
		    	        		((XButton)findViewById(R.id.recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.pain_recover_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.lower_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_pain_recover_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
                			break;
                			case 5:
		    	        		((XButton)findViewById(R.id.recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.upper_body_auto_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.lower_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_upper_body_auto_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
                			break;
                			case 6:
		    	        		((XButton)findViewById(R.id.recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.lower_body_auto_button)).setValueForState(1);
		    	        		((XButton)findViewById(R.id.a_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_lower_body_auto_button)).setValueForState(1);
                			break;
                			default:
		    	        		((XButton)findViewById(R.id.recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.lower_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_strech_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_relax_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_pain_recover_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_upper_body_auto_button)).setValueForState(0);
		    	        		((XButton)findViewById(R.id.a_lower_body_auto_button)).setValueForState(0);
                			break;
                			}
                			///////////////////////////////////////////////////////////////////////////
    	        			((XButton)findViewById(R.id.a_heat_button)).setValueForState(recievedState.bKeyWaistHeat);
    	        			((XButton)findViewById(R.id.m_heat_button)).setValueForState(recievedState.bKeyWaistHeat);
    	            		((XButton)findViewById(R.id.m_velocity_button)).setValueForState(recievedState.nCurKneadKnockSpeed - 1);
    	            		((XButton)findViewById(R.id.m_velocity_button)).updateSmallButton();
    	            		((XButton)findViewById(R.id.mode_3d_button)).setValueForState(recievedState.n3DSkillMode - 1);
    	            		((XButton)findViewById(R.id.mode_3d_button)).updateSmallButton();
    	            		((XButton)findViewById(R.id.strength_3d_button)).setValueForState(recievedState.n3DModeStrength - 1);
    	            		((XButton)findViewById(R.id.strength_3d_button)).updateSmallButton();
    	            		((XButton)findViewById(R.id.m_extend_button)).setValueForState(3 - recievedState.nKeyKneadWidth);
    	            		((XButton)findViewById(R.id.m_extend_button)).updateSmallButton();
	    	            	// Both airbag strength buttons take airBagStrength as reported, with
	    	            	// values 0 to 6 for their seven images.
	    	            	textDsp1.append("气压 " + recievedState.airBagStrength + " ");
    	            		((XButton)findViewById(R.id.a_airbag_strength_button)).setValueForState(recievedState.airBagStrength);
    	            		((XButton)findViewById(R.id.a_airbag_strength_button)).updateSmallButton();
    	            		((XButton)findViewById(R.id.m_airbag_strength_button)).setValueForState(recievedState.airBagStrength);
    	            		((XButton)findViewById(R.id.m_airbag_strength_button)).updateSmallButton();
    	            		((XButton)findViewById(R.id.m_part_button)).setValueForState(recievedState.nKeyBackLocate - 1);
    	            		((XButton)findViewById(R.id.m_part_button)).updateSmallButton();
    	            		// Minutes are rounded up: 125 s gives 125 / 60 + 1 = 3, 120 s gives
    	            		// exactly 2, and 0 s gives an empty string. The label is hidden at run
    	            		// states 0 and 1.
    	            		String timeString;
    	            		if((recievedState.timeSecond % 60) == 0)
    	            			timeString = (recievedState.timeSecond / 60) + getString(R.string.time_text);
    	            		else
    	            			timeString = (recievedState.timeSecond / 60 + 1) + getString(R.string.time_text);
    	            		if(recievedState.timeSecond == 0)
    	            			timeString = "";
    	        		    if(recievedState.nChairRunState == 0
    	        		    || recievedState.nChairRunState == 1){
    	        				findViewById(R.id.timeView).setVisibility(View.INVISIBLE);
    	        		    }
    	        		    else{
    	        				findViewById(R.id.timeView).setVisibility(View.VISIBLE);
    	        				((TextView)findViewById(R.id.timeView)).setText(timeString);
    	        		    }
    	        		    ((XButton)findViewById(R.id.a_airbag_auto_button)).setValueForState(recievedState.airbagAuto);
    	        		    // The fifth entry of the air-part group follows airbagAuto, but only
    	        		    // when the group holds more than four entries.
    	        		    if(((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.size() > 4){
    	        		    	((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(4).setValueForState(recievedState.airbagAuto);
    	        		    }
	                		// The air-part button lights when any part or auto is active. The
	                		// strength check runs after it, so an airBagStrength of 0 turns the
	                		// button off again.
	                		if((recievedState.airBagFunPartLeg == 1)
	                		|| (recievedState.airBagFunPartBackWaist == 1)
	                		|| (recievedState.airBagFunPartHandShoulder == 1)
	                		|| (recievedState.airBagFunPartSeat == 1)
	                		|| (recievedState.airbagAuto == 1)){
	    	        		    ((XButton)findViewById(R.id.m_airpart_button)).setValueForState(1);
	                		}
	                		if(recievedState.airBagStrength == 0){
	    	        		    ((XButton)findViewById(R.id.m_airpart_button)).setValueForState(0);
	                		}
	                		// With the roller off, both roller buttons show 0 and send 53; with it
	                		// on, they send 55 and show nRollerPWM.
	                		if(recievedState.bRollerEnable == 0){
	        		    		((XButton)findViewById(R.id.a_roller_button)).setValueForState(0);
	        		    		((XButton)findViewById(R.id.a_roller_button)).messageId = 53;
	        		    		((XButton)findViewById(R.id.m_roller_button)).setValueForState(0);
	        		    		((XButton)findViewById(R.id.m_roller_button)).messageId = 53;
	                		}
	                		else{
	        		    		((XButton)findViewById(R.id.a_roller_button)).messageId = 55;
	        		    		((XButton)findViewById(R.id.m_roller_button)).messageId = 55;
	        		    		((XButton)findViewById(R.id.m_roller_button)).setValueForState(recievedState.nRollerPWM);
	        		    		((XButton)findViewById(R.id.a_roller_button)).setValueForState(recievedState.nRollerPWM);
	                		}
	    	            	((XButton)findViewById(R.id.m_roller_button)).updateSmallButton();
	    	            	((XButton)findViewById(R.id.a_roller_button)).updateSmallButton();
	    	            	// During airbag auto both roller buttons switch to type 6, the type
	    	            	// the single-command buttons use, and they return to type 2 otherwise.
	    	            	if(recievedState.airbagAuto == 1){
	    	            		((XButton)findViewById(R.id.m_roller_button)).xButtonType = 6;
	    	            		((XButton)findViewById(R.id.a_roller_button)).xButtonType = 6;
	    	            	}
	    	            	else{
	    	            		((XButton)findViewById(R.id.m_roller_button)).xButtonType = 2;
	    	            		((XButton)findViewById(R.id.a_roller_button)).xButtonType = 2;
	    	            	}
	    	        	    // Each of the first four group entries is lit from its own part flag:
	    	        	    // 0 hand/shoulder, 1 back/waist, 2 seat and 3 leg.
	    	        	    if(((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.size() > 4){
		        		    	if(recievedState.airBagFunPartHandShoulder == 1)
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(0).setValueForState(1);
		        		    	else
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(0).setValueForState(0);
		        		    	if(recievedState.airBagFunPartBackWaist == 1)
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(1).setValueForState(1);
		        		    	else
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(1).setValueForState(0);
		        		    	if(recievedState.airBagFunPartSeat == 1)
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(2).setValueForState(1);
		        		    	else
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(2).setValueForState(0);
		        		    	if(recievedState.airBagFunPartLeg == 1)
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(3).setValueForState(1);
		        		    	else
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(3).setValueForState(0);
		        		    	if(recievedState.airbagAuto == 1)
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(4).setValueForState(1);
		        		    	else
		        		    		((XButton)findViewById(R.id.m_airpart_button)).buttonGroup.get(4).setValueForState(0);
	    	        	    }
	    	        		// All three zero buttons take zeroLocate, which matches the value
	    	        		// stored in currentState at the early exit above.
	    	        		textDsp1.append("零重力 " + recievedState.zeroLocate + " ");
		    	        		((XButton)findViewById(R.id.menu_zero_button)).setValueForState(recievedState.zeroLocate);
		    	        		((XButton)findViewById(R.id.a_zero_button)).setValueForState(recievedState.zeroLocate);
		    	        		((XButton)findViewById(R.id.manual_zero_button)).setValueForState(recievedState.zeroLocate);
                			// During an auto program with bShoulderAdjust = 1 the shoulder buttons
                			// get the a1d images; in any other case they get the a3j images.
                			if((recievedState.nBackSubRunMode != 0) && (recievedState.bShoulderAdjust == 1)){
		    	        		findViewById(R.id.shoulder_up_button).setBackgroundResource(R.drawable.a1d001);
		    	        		findViewById(R.id.shoulder_down_button).setBackgroundResource(R.drawable.a1d002);
                			}
                			else{
		    	        		findViewById(R.id.shoulder_up_button).setBackgroundResource(R.drawable.a3j011);
		    	        		findViewById(R.id.shoulder_down_button).setBackgroundResource(R.drawable.a3j012);
                			}
                			// The shoulder overlay is hidden, which lets touches reach the
                			// shoulder buttons, in two cases: an auto program with bShoulderAdjust
                			// = 1, or a manual technique with nKeyBackLocate 3. && binds before
                			// ||, so these are the two alternatives.
                			if((recievedState.nBackSubRunMode != 0) && (recievedState.bShoulderAdjust == 1)
                			|| ((recievedState.nMaunalSubMode != 0) && (recievedState.nKeyBackLocate == 3)))
		    			        findViewById(R.id.shoulder_adjust_view).setVisibility(View.INVISIBLE);
                			else
		    			        findViewById(R.id.shoulder_adjust_view).setVisibility(View.VISIBLE);
                			// The raw report string goes on a new line at the end of the debug
                			// text.
                			textDsp1.append("\n");
    	    		        textDsp1.append(recievedState.inString + " ");
                		}
	                }
    	                break;
	            }
            }
        }
    };
	
	/**
	 * Resets popTextShowPast, so the tick keeps the message visible for another 10 or 30 units.
	 */
	private void showStatus(String text){
		myTimer.popTextShowPast = 0;
    	findViewById(R.id.connect_view).setVisibility(View.VISIBLE);
    	((TextView)findViewById(R.id.connect_text)).setText(text);
	}
	/**
	 * Returns true only at state 3. Otherwise it shows not connected and opens the device list
	 * when an adapter exists, so any command pressed while disconnected leads to picking a device.
	 * mChatService has to be non-null when this is called.
	 */
	private boolean checkConnect(){
		// state 3: connected
        if (mChatService.getState() != 3) {
        	showStatus(getString(R.string.status_not_connected));
			if(mBluetoothAdapter != null)
		    	showDevicelistWindow();
            return false;
        }
	    return true;
	}
	
    /**
     * Empty frames are skipped, and exceptions from write are dropped, so a press on a broken
     * connection sends nothing and shows no error.
     */
    private void sendMessage(byte[] message) {
    	try{
	        if (message.length > 0){
			// Get the message bytes and tell the BluetoothChatService to write
		        mChatService.write(message);
	        }
    	}
    	catch (Exception e){
    		
    	}
    }
    public void playClickSound() {
		soundManager.playClick();
	}
    /**
     * An idle session is stopped, and when an adapter exists, reConnect asks the tick to reconnect
     * once runningPast passes 10. A connected session restores isConnected, and the session's
     * handler is assigned again. The old timer's loop flag is cleared before initTimer starts a
     * new one.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        if(D) Log.e(TAG, "+ ON RESUME +");
        if(mChatService != null){
            if(mChatService.getState() == 0
            || mChatService.getState() == 1){
            	mChatService.stop();
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
    			    reConnect = true;
                }
            }
    		else if(mChatService.getState() == 3){
    			isConnected = true;
    		}
            mChatService.mHandler = mHandler;
        }
        if(myTimer != null)
	    	myTimer.isRunningFlg = false;
		currentLan = Locale.getDefault().getLanguage();
    	initTimer();
    }
    /**
     * Closes any pop-over and the device list, clears the timer's loop flag and stops an idle
     * session. A session that is connecting or connected is left running.
     */
    @Override
    public void onPause() {
        if(D) Log.e(TAG, "- ON PAUSE -");
        super.onPause();
		if(PopOverController.currentPop != null){
			PopOverController.currentPop.dismissPopOverView(false);
		}
		if(deviceListPopupWindow != null){
			deviceListPopupWindow.setVisibility(View.INVISIBLE);
		}
		myTimer.isRunningFlg = false;
        if(mChatService != null){
            if(mChatService.getState() == 0
            || mChatService.getState() == 1){
            	mChatService.stop();
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if(D) Log.e(TAG, "-- ON STOP --");
    }
    /**
     * Creates a new MyTimer each time rather than restarting the old one. Callers other than
     * onCreate clear the old timer's isRunningFlg first.
     */
    private void initTimer(){
        myTimer = new MyTimer();
        myTimer.isRunningFlg = true;
        myTimer.handler = mHandler;
        myTimer.start();
    }
    /**
     * Checks the format of the stored address before asking the adapter for the device, and shows
     * a toast for an invalid one. mBluetoothAdapter and mChatService have to be non-null here.
     */
    private void bluetoothConnect() {
        if(BluetoothAdapter.checkBluetoothAddress(deviceAddress)){
			BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(deviceAddress);
			mChatService.connect(device);
        }
		else{
            Toast.makeText(this, getString(R.string.address_error), Toast.LENGTH_SHORT).show();
		}
    }
	/**
	 * Reads each key only when a row for it exists, parsing the numeric ones with Integer.valueOf.
	 * The first unparsable value ends the load with a toast, so later keys keep their defaults.
	 */
	private void loadData() {
		try {
			if (databaseHelper.getCount("clickSound") > 0) {
				clickSound = Integer.valueOf(databaseHelper
						.querySingle("clickSound"));
			}
			if (databaseHelper.getCount("beepSound") > 0) {
				beepSound = Integer.valueOf(databaseHelper
						.querySingle("beepSound"));
			}
			if (databaseHelper.getCount("allwaysOn") > 0) {
				allwaysOn = Integer.valueOf(databaseHelper
						.querySingle("allwaysOn"));
			}
			if (databaseHelper.getCount("deviceName") > 0) {
				connectedDeviceName = databaseHelper.querySingle("deviceName");
			}
			if (databaseHelper.getCount("deviceAddress") > 0) {
				deviceAddress = databaseHelper.querySingle("deviceAddress");
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.can_not_load_data), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Uses the same insert-or-update pattern as the settings toggles, keeping one row each for
	 * deviceName and deviceAddress.
	 */
	private void connectionSaveCurrent() {
		if (databaseHelper.getCount("deviceName") <= 0) {
			databaseHelper.insertSingle("deviceName", connectedDeviceName);
		} else {
			databaseHelper.updateSingle("deviceName", connectedDeviceName);
		}

		if (databaseHelper.getCount("deviceAddress") <= 0) {
			databaseHelper.insertSingle("deviceAddress", deviceAddress);
		} else {
			databaseHelper.updateSingle("deviceAddress", deviceAddress);
		}

	}

	/**
	 * Called through showDialog. The Activity keeps each dialog it creates per id and shows it
	 * again on later calls, so mProgressDialog stays the dialog built on the first
	 * DIALOG_PROGRESS.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_YES_NO_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alert_dialog_confirm)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Exit clears the timer's loop flag and stops the session
									// before finishing.
									myTimer.isRunningFlg = false;
									if (mChatService != null){
										mChatService.stop();
									}
									isConnected = false;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel sets soundAdujsted, so the next tick copies the
									// stream volume into the sound manager.
									soundAdujsted = true;
								}
							}).create();
			break;
		case PROGRAM_YES_NO_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_dialog_program)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ProgramManager programManager = ProgramManager.getInstance();
									// The transfer starts only when a file was found in onCreate
									// and still exists, the session is connected and no transfer
									// is running. init is called before the connection check, each
									// time OK is pressed.
									if(hasFile && ((updateFile == null) || updateFile.exists())){
										programManager.init(updateFile, mChatService);
										if(isConnected){
											if (!programming) {
												Log.d("d", "restart ");
												// programming is set only after startProgram reports
												// success, and from then on the tick follows the
												// progress.
												if(programManager.startProgram()){
													showDialog(DIALOG_PROGRESS);
													programming = true;
												}
												else
													showStatus(getString(R.string.start_programming_failed));
											}
										} else {
											showStatus(getString(R.string.status_not_connected));
										}
									}
									else
										showStatus(getString(R.string.file_not_found));
								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							}).create();
			break;
		case DIALOG_PROGRESS:
			// Built once per activity. The tick sets its progress and dismisses it when the
			// transfer ends.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(R.string.alert_dialog_warning);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MAX_PROGRESS);
            // Cancel stops the transfer and clears programming, so the tick stops polling and
            // shows no result dialog.
            mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, getText(R.string.alert_dialog_cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	if(programming){
                    		ProgramManager programManager = ProgramManager.getInstance();
                    		programManager.cancelProgram();
                    		showStatus(getString(R.string.programming_canceled));
                    		programming = false;
                    	}
                    }
            });
			dialog = mProgressDialog;
			break;
		case DIALOG_PROGRAM_SUCCESS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.programming_success)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {}
							}).create();
			break;
		case DIALOG_PROGRAM_FAILED:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.programming_failed)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		// Unknown ids return null.
		default:
			dialog = null;
		}
		return dialog;
	}
}
