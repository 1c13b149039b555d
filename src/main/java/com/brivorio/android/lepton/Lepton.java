/*
 * Hosts one activity that shows a GL renderer and a web-view UI inside one Panel, and keeps
 * app-wide settings, render statistics, scene data and device capabilities in static fields shared
 * with other classes. onCreate reads any launch link through getURLFromURI, restores or saves the
 * content base URL, measures the display, builds the views, sets shader preprocessor variables,
 * then loads a page or starts the content service. The lifecycle callbacks pause and resume the
 * renderer, web view, audio, video and AR sessions together. The statics outlive each instance, so
 * DESTROY_TIME, LAST_ORIENTATION_LANDSCAPE and loadedWebPageURL carry state from a destroyed
 * instance into the next onCreate.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.google.vr.sdk.base.AndroidCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements Runnable only so that startKillerThread can pass the activity itself to a new Thread;
 * run() is that thread's body.
 */
public class Lepton extends Activity implements Runnable
{
	public static final boolean SUPPORT_RAW_GEOMETRY = true;

	private static final String TAG = "Lepton";
	
	/**
	 * Request code that onActivityResult compares against to hand a chosen file's Uri to
	 * uploadMessage.
	 */
	public static final int FILECHOOSER_RESULTCODE = 1; 
	/**
	 * Set by getURLFromURI; it and the two QA flags below are reset to false at the start of every
	 * getURLFromURI call, so each onCreate re-derives them from its own launch intent.
	 */
	public static boolean hasBeenStartedByCustomURL;
	public static boolean hasBeenStartedByCustomURL_LeptonQA;
	public static boolean hasBeenStartedByCustomURL_QA;
	/**
	 * True when the launch intent carried a data Uri, that is, when getURLFromURI found and
	 * consumed a link.
	 */
	public static boolean gotURL;
	public static LeptonScript RUNNING;
	public static String INIT_SCRIPT_NAME;

	// Render statistics
	public static int TRI_COUNT;
	public static int ALPHA_TRI_COUNT;
	public static int REFL_TRI_COUNT;
	public static int BATCH_COUNT;
	public static int ALPHA_BATCH_COUNT;
	public static int ALPHA_SORT_COUNT;

	public static boolean VR_ENABLED = false;
	public static boolean VR_ACTIVE = false;
	public static boolean REAL_OCCLUSION = false;
	public static boolean RECREATE_WEBVIEW = true;
	public static boolean PRELOAD = false;
	public static String WEBGL_URL = null;
	
	public static boolean PRODUCTION = true;
	public static boolean DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN=false;
	/**
	 * Minutes between checks; the production block below replaces 0.5 with 5 at class load.
	 */
	public static float CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 0.5f;
	public static boolean INSTART_ENABLED = Version.VERSION_10_OR_Later;
	public static boolean INSTART_MODE=false;
	public static boolean LEPTON_VIEWER=false;
	public static boolean PROGRESSIVE_TEXTURES=Version.VERSION_10_OR_Later;
	/**
	 * Volatile so that a write from one thread is seen by readers on other threads, such as the GL
	 * thread and the UI thread.
	 */
	public static volatile int IS_PROGRESSIVE_UPDATE=0;
	public static GL10 gl;
	public static boolean LOADING_PROGRESSBAR=false;
	public static boolean KEEP_GZIPPED = Version.VERSION_10_OR_Later;
	public static boolean KEEP_GZIPPED_IN_PAR = Version.VERSION_10_OR_Later;
	
	public static boolean USE_CTFC = false;  
	public static boolean PRINT_EXTENSIONS=true;
	public static boolean TEST_WEBGL = false;
	public static boolean ACTUAL_MD5 = true;
	public static boolean CAN_HAVE_DYNAMIC_URL = true;
	public static boolean USE_SOCIAL_NETWORKS = false;
	public static boolean FORCE_USE_PRIMARY_MANIFEST = false;
	public static boolean TRACE = false;

	public static int RENDERMODE = 1;

	public static boolean USE_COMPRESSED_TEXTURES = true;
	public static boolean USE_ETC_COMPRESSION = false;
	public static boolean SUPPORTED_COMPRESSION_DETERMINED = false;


	public static boolean USE_ALPHA_SORT = true;

static{	if (!PRODUCTION)
	{
	}
}
	public static boolean RENDER_ALPHA_ONLY = false;
	public static boolean RENDER_OPAQUE_ONLY = false;
	public static boolean RENDER_EHL = true;
	public static boolean USE_GRADIENT=true;
	public static boolean USE_BACK_BUTTON_TO_TOGGLE_XXX = false;
	public static boolean XXX = false;
	public static boolean BENCHMARKING = false;
	public static boolean SHOW_FPS = true;
	public static boolean MULTISAMPLING =true;
	public static boolean VISUALIZE_HOTSPOTS = false;
	public static boolean VR_HOTSPOTS_VISIBLE = true;
	public static boolean VISUALIZE_RENDERED_HOTSPOTS = false;
	public static boolean CLEAR_DEPTH_ON_GRAD = true;

	public static boolean SIMULATE_CONTENT_CHANGES = false; 
	public static boolean SIMULATE_ERRONEOUS_FILES = false; 
	public static boolean SIMULATE_3G = true;
	/**
	 * The production block below replaces this vector with null, so any reader must allow for null
	 * when PRODUCTION is true.
	 */
	public static Vector<String> SIMULATE_ERROR_ON_DOWNLOAD = new Vector<String>();
	
	public static boolean DETECT_FAKE_ALPHA =true;

	public static boolean ACCU_MEASURE = true;
	public static boolean USE_ISLIT_UNIFORM = true;
	public static boolean DIFFUSE_IN_LIGHTMAP = true;
	public static boolean OM_CULL=true;
	public static boolean SPHERICAL_NORMALS = false;
	public static boolean ALPHA_UNSORTED_ALWAYS = false;

	// Default name of the application.
	public static String APP_NAME = "LeptonQA";

	
	public static String FILENAME_FROM_URL = null;
	// The page the last plain link asked for, shown again after each content sync; any other link clears it
	public static String PAGE_FROM_URL = null;
	
	public static boolean DXT_SUPPORTED = false;
	public static boolean ETC_SUPPORTED = false;
	public static boolean PVR_SUPPORTED = false;

	// provides usual ui interaction
	public static UI ui = null;
	
	// Renderer view inside Panel
	public static LeptonRenderer renderer = null;  
	
	// Panel inside Lepton activity
	public static Panel views = null;
	
	/**
	 * Passed unchanged to the shaders as the REFLECTED_LIGHTMAP preprocessor variable in onCreate.
	 */
	public static int REFLECTED_LIGHTMAP = 1;
	
	// media player for shoot sound effect
	private static MediaPlayer shootMP;
	
	// "Global variable" storing pointer to "Global context" 
	public static Context context;

	// "Global variable" storing pointer to "Global activity"
	public static Lepton activity;
	
	/**
	 * Degrees-to-radians factor, pi/180; for example 90 * 0.017453292 gives about 1.5708 radians.
	 */
	public static float DEG_TO_RAD = 0.017453292f;

	// It should point by itself to current 3D model being rendered
	// If it is null, 3D model was not yet loaded
	public static LeptonModel MODEL = null;
	
	public static float GLOBAL_MIN_Z;
	public static float GLOBAL_MAX_Z;

	public static float FLOOR_MIN_X;	
	public static float FLOOR_MIN_Y;	
	public static float FLOOR_MIN_Z;	
	public static float FLOOR_MAX_X;	
	public static float FLOOR_MAX_Y;	
	public static float FLOOR_MAX_Z;	
	public static boolean dirtyMinY;

	// "Global" variables
	public static float canvasWidth;			
	public static float canvasHeight;			
	public static float currAspectScale;			
	public static int densityDpi;

	// Global structure containing all objects in the scene
	public static LeptonObject SCENE = null;
	
	// ModelView matrix.  
	public static float[] MODELVIEW_MATRIX = new float[16];
	
	// (Pseudo)projection matrix
	public static float[] PROJECTION_MATRIX = new float[16];
	
	// Tells if CullFace is enabled
	public static boolean isCullFaceEnabled = false;

	/**
	 * Shared list of 3D hotspots; Vector methods are synchronized, so single add or get calls are
	 * atomic across threads.
	 */
	public static Vector <LeptonHotspot> hotspots = new Vector<LeptonHotspot>();
	
	public static String BASE_DIR = null; 
	/**
	 * Set in onDestroy from the web view's current URL and used by the next onCreate to reload
	 * that page; getURLFromURI clears it when a plain link arrives, so the link's page wins.
	 */
	public static String loadedWebPageURL = null;

	public static boolean HAS_BEEN_RECREATED_AFTER_UPDATE=false;

	/**
	 * False from onCreate until onDestroy sets it to true.
	 */
	private static boolean HAS_BEEN_DESTROYED = false;
	/**
	 * When false, onBackPressed leaves the key to the default Activity behaviour; when true,
	 * onBackPressed decides what the key does.
	 */
	public static boolean handleBackButtonInUI=false;
	
	/**
	 * Set true in onPause and false in onResume, except while a pause is being ignored.
	 */
	public static boolean RUNNING_IN_BACKGROUND=false;
	/**
	 * Set in onCreate when the model is "Nexus 7" and the shorter screen side is at least 1000
	 * pixels.
	 */
	public static boolean NEXUS_7_2013=false;

	public static boolean KINDLE_FIRE = false;
	public static float scaledDensity=1;
	public static ViewGroup kindleView	=null;
	public static boolean POST_PROC_SHADERS = true;

	public static boolean LANDSCAPE_ONLY = false;

	public static boolean PORTRAIT_ONLY = false;
	
	/**
	 * Holds "Landscape" or "Portrait", written by getURLFromURI in LeptonQA and read back by
	 * setRequiredOrientation.
	 */
	private static String LEPTONQA_ORIENTATION_FILE = "$$$orientation.txt";


	/**
	 * Set in onCreate when SDK_INT is above 19; it picks the theme applied at the end of onCreate.
	 */
	public static boolean ANDROID_5 = false;
	/**
	 * Pending callback for a file chooser; onActivityResult calls it once and then sets it to
	 * null.
	 */
	public static ValueCallback<Uri> uploadMessage = null;
	public static volatile boolean SERVICE_STARTED = false;
	
	public static volatile boolean KILL_AFTER_RELOAD=true; 
	
	public static boolean SHADOW_ENABLED=true;
	/**
	 * Copies SHADOW_ENABLED once, at class load; a later change to SHADOW_ENABLED does not reach
	 * this field.
	 */
	public static boolean SHADOW_VISIBLE = SHADOW_ENABLED;
	public static boolean REFLECTION_ENABLED=true;
	public static boolean REFLECTION_VISIBLE = REFLECTION_ENABLED;
	
	public static float thetaShadowIncrement = 0;
	public static float phiShadowIncrement = 0;
	
	public static float REFLECTION_ANGLE_THRESHOLD = 5.0f;


	public static double CURRENT_TIME;
	public static double LAST_TIME;
	/**
	 * Orientation seen by the last onCreate; being static, it survives activity recreation so the
	 * next onCreate can tell whether the orientation flipped.
	 */
	public static boolean LAST_ORIENTATION_LANDSCAPE;
			
	
	
	// Tango support
	
	// Tango is enabled
	public static boolean TANGO_2_ENABLED = false;
	public static boolean TANGO_DEVICE = false;
	public static boolean ARCORE_ENABLED = false;
	public static boolean ARCORE_DEVICE = false;
	
	/**
	 * Screen diagonal in inches with one decimal, computed in onCreate by truncating, not
	 * rounding.
	 */
	public static float SCREEN_DIAGONAL;
	
	public static LeptonTangoInt tango;
	public static LeptonARCore arcore;
	/**
	 * Atomic so one thread can set the flag and another can test-and-clear it without locking.
	 */
	public static AtomicBoolean TANGO_FRAME_UPDATED = new AtomicBoolean(false);		

	// Android display rotation
	public static int tangoAndroidRotation; 
	
	public static float ambientLightIntensity;
	
	
	public static double CAMERA_MOTION_LAST_TIME;
	
	
	public static int COMMON_VERTEX_BUFFER_INDEX;
	
	
	// 3D Hotspots
	
	public static boolean DETECT_HOTSPOTS;

	// Current 3D hotspot tracked in view
	public static LeptonHotspot TRACK_HOTSPOT;
	
	public static String FILE_PROVIDER = "";
	
	
	
	
	
	// VR support
	
	public static boolean DAYDREAM_DEVICE = false;
	public static boolean ALLOW_DAYDREAM_DEVICE = false;
	
	
	

	// Production settings applied when initializing static variables
	// ****************************************************************************************************************
	static 
	{
		
		if (PRODUCTION)
		{
			ACTUAL_MD5 = true;
			FORCE_USE_PRIMARY_MANIFEST = false;
			TRACE = false;
			USE_COMPRESSED_TEXTURES = true;
			USE_ETC_COMPRESSION = false;
			
			USE_ALPHA_SORT = true;
					
			RENDER_ALPHA_ONLY = false;
			RENDER_OPAQUE_ONLY = false;
			RENDER_EHL = true;
			USE_GRADIENT = true;
			USE_BACK_BUTTON_TO_TOGGLE_XXX = false;
			XXX = false;
			BENCHMARKING = false;
			SHOW_FPS = true;
			MULTISAMPLING = true;
			VISUALIZE_HOTSPOTS = false;
			VR_HOTSPOTS_VISIBLE = true;
			CLEAR_DEPTH_ON_GRAD = true;
			SIMULATE_CONTENT_CHANGES = false;
			SIMULATE_ERROR_ON_DOWNLOAD = null;				
			DETECT_FAKE_ALPHA = true;
			DIFFUSE_IN_LIGHTMAP = true;
			USE_ISLIT_UNIFORM = true;
			OM_CULL = false;
			SPHERICAL_NORMALS = false;
			SIMULATE_3G = false;
			DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = true;
			CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 5f;
			TEST_WEBGL = false;

			SHADOW_ENABLED=true;
			// Recopied after SHADOW_ENABLED is set again, so the two flags start out equal.
			SHADOW_VISIBLE = SHADOW_ENABLED;
			REFLECTION_ENABLED=true;
			REFLECTION_VISIBLE = REFLECTION_ENABLED;
			
			ALPHA_UNSORTED_ALWAYS = false;
		}
	}
	

	// ****************************************************************************************************************
	private static boolean killTheApp;
	/**
	 * Seconds on the getTime clock at the last onDestroy; onCreate compares it with the current
	 * time.
	 */
	static private double DESTROY_TIME;
	/**
	 * True only when the new onCreate sees a different orientation from the last one and runs less
	 * than one second after the previous onDestroy; in that case an existing UI is kept.
	 */
	private static boolean ORIENTATION_CHANGED;
	/**
	 * Tells trace() whether the next call should stop tracing or start it.
	 */
	private static boolean TRACE_STARTED=false;
	
	/**
	 * Per-instance flag: set when onPause skips its work, so the next onResume also skips its work
	 * and clears it.
	 */
	private boolean ON_PAUSE_IGNORED = false;

	// Registered in onCreate on a Tango device, unregistered in onDestroy.
	private DisplayManager.DisplayListener displayListener = null;
	
	//=====================================================================================================================		
	/** 
	 * Called when the activity is first created. 
	 * @param icicle If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState. Note: Otherwise it is null. 
	 */ 
    @Override 
    public void onCreate(Bundle icicle) 
    {
    	Log.d(TAG, "*************************************");
    	Log.d(TAG, "*              onCreate             *");
    	Log.d(TAG, "*************************************");
				
		super.onCreate( icicle );

		// Cleared on every create; other code sets it once the content service has started.
		SERVICE_STARTED=false;
		
		// Takes BASE_CLOUD_URL from BASE_URL before the stored URL is restored or a link overrides
		// BASE_URL; onResume later compares the two to tell whether a non-cloud URL is in use.
		ContentManagerQS.BASE_CLOUD_URL = ContentManagerQS.BASE_URL;
		
		// The static context and activity are set before any ContentManagerQS call below, and
		// ContentManagerQS receives the context before its current directory is set.
		context = getApplicationContext(); 
		
		ContentManagerQS.setContext(context);
				
		activity = this;
		
		ContentManagerQS.setCurrentDir();
		
		if (VR_ENABLED)
			VR_FileCache.clear();
		
		// Must run before the stored-URL logic further down, because it sets
		// hasBeenStartedByCustomURL_QA and may replace BASE_URL.
		gotURL = getURLFromURI();

		// Window features must be requested before setContentView, which happens later in this
		// method.
		if (!KINDLE_FIRE)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		// permitAll lifts StrictMode limits on this thread, so the disk reads and writes done on
		// the main thread below are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
			
		// Don't resize or pan the window when the keyboard is shown, so the layout is not rebuilt
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
	
		{			
			try 
			{
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				String manifestVersion = pi.versionName;
				// A versionName that differs from Version.VERSION shows an error dialog and
				// returns at once, so no views are built and no page is loaded; a null versionName
				// skips this check.
				if(manifestVersion!=null && manifestVersion.equals(Version.VERSION)==false)
				{
					Log.d(TAG, "****************************************************");
					Log.d(TAG, "* Version in manifest:"+manifestVersion+ " In source code:" + Version.VERSION);
					Log.d(TAG, "* Device:  " + Build.MANUFACTURER +"/" + Build.MODEL+ " SDK: " + android.os.Build.VERSION.SDK_INT);
					Log.d(TAG, "* Hardware:  " + Build.DEVICE +"/" + Build.HARDWARE + " ID: " + Build.ID);
					Log.d(TAG, "****************************************************");
		    		ContentManagerQS.DOWNLOAD_MESSAGE = "* Build error: Version in manifest:"+manifestVersion+ " In source code:" + Version.VERSION + " *";

		    		Log.e(TAG, ContentManagerQS.DOWNLOAD_MESSAGE);
					ContentManagerQS.showDialog();
					return;
				}
				else
				{
					Log.d(TAG, "*****************************************************");
					Log.d(TAG, "* Lepton started. Version " +  Version.VERSION + " Application " + APP_NAME);
					Log.d(TAG, "* Manufacturer/Device:  " + Build.MANUFACTURER +"/" + Build.MODEL + " SDK: " + android.os.Build.VERSION.SDK_INT);
					Log.d(TAG, "* Hardware:  " + Build.DEVICE +"/" + Build.HARDWARE + " ID: " + Build.ID);
					Log.d(TAG, "* Screen size: " + activity.getWindowManager().getDefaultDisplay().getWidth() + "x" + activity.getWindowManager().getDefaultDisplay().getHeight());

					if (Build.MODEL.equals("Nexus 7") && 
							Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight())>=1000)
					{
						NEXUS_7_2013 =true; 
					}
					
					ANDROID_5 = Build.VERSION.SDK_INT>19;

					DisplayMetrics dm = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

					// Each side is truncated to one decimal before the diagonal is truncated too:
					// 1080 px at 420 dpi gives 2.5, 1920 px at 420 dpi gives 4.5, and sqrt(2.5*2.5
					// + 4.5*4.5) = 5.147 becomes 5.1.
					double x = (int)(10.0f*((float)dm.widthPixels / dm.xdpi))/10.0;
					double y = (int)(10.0f*((float)dm.heightPixels / dm.ydpi))/10.0;
					SCREEN_DIAGONAL = ((int)(10*(float)Math.sqrt(x*x+y*y)))/10.0f;
					Log.d(TAG, "Screen diagonal is "+SCREEN_DIAGONAL + " inches x="+x+" y="+y);
					
					canvasWidth = dm.widthPixels;
					Log.d(TAG, "Width ="+canvasWidth+ " xdpi="+dm.xdpi);		        
			        
					canvasHeight = dm.heightPixels;
					Log.d(TAG, "Height ="+canvasHeight+ " ydpi="+dm.ydpi);
					
					scaledDensity = dm.scaledDensity;
					Log.d(TAG, "Scaled Density ="+scaledDensity);
					
			        densityDpi = dm.densityDpi;
					
					boolean debuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
					Log.d(TAG, "Is debuggable ="+debuggable);
			        
					float refreshRate = activity.getWindowManager().getDefaultDisplay().getRefreshRate(); // in Hz
					Log.d(TAG, "Display Refresh Rate ="+(int)(0.5f+refreshRate));

					// Landscape is inferred only from pixel width being greater than height.
					boolean orientLandscape = (dm.widthPixels>dm.heightPixels);							
					Log.e(TAG, " orientLandscape="+orientLandscape+" LAST_ORIENTATION_LANDSCAPE="+LAST_ORIENTATION_LANDSCAPE +
								" getTime()="+getTime() +" DESTROY_TIME="+DESTROY_TIME);

					// For example, a destroy at 100.2 s followed by a create at 100.7 s with
					// portrait then landscape gives true; the same flip three seconds later gives
					// false.
					ORIENTATION_CHANGED = (orientLandscape!=LAST_ORIENTATION_LANDSCAPE) &&  ((getTime()-DESTROY_TIME)<1f);
					 
					LAST_ORIENTATION_LANDSCAPE = orientLandscape;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}		
		}
		
		Log.d(TAG, "Lepton.context="+context);
		
		// A QA link has already put a new BASE_URL in place, so it is saved; otherwise a
		// previously saved URL, if any, replaces the current one.
		if (hasBeenStartedByCustomURL_QA)
		{
			ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
			ContentManagerQS.saveBASE_URL();
		}
		else
		{		
			byte[] oldURL = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
			Log.d(TAG, "Old URL from LEPTONQA_URL_FILE="+(oldURL!=null));

			if(oldURL!=null)
			{
				// new String(byte[]) decodes with the platform default charset.
				ContentManagerQS.BASE_URL = new String(oldURL);			
				Log.d(TAG, "BASE_URL restored from LEPTONQA_URL_FILE="+ContentManagerQS.BASE_URL);			
			}
		}
		
		Log.d(TAG, "BASE_CLOUD_URL = "+ContentManagerQS.BASE_CLOUD_URL + "\n" + "BASE_URL=" + ContentManagerQS.BASE_URL);
		
		boolean newUI = false;
				
		// On this branch the renderer is the content view itself, with no Panel; a new UI is built
		// unless one exists and the orientation just changed.
		if (Lepton.KINDLE_FIRE)
		{
	        renderer = new LeptonRenderer(this);
	        setContentView(renderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		                

	        // Creates new ui if it does not exist, or if orientation did not change
	        if (ui==null || !ORIENTATION_CHANGED)
	        {
        		newUI = true;
	        }
	        addKindleWebView(newUI);
	        if (newUI)
	        {				        	
	        	ui = new UI(this);           
	        }
		}
		else
		{
			// The old panel's children, the web view among them, are detached first, because a
			// view that still has a parent cannot be added to the new panel.
			if(views!=null)
				views.removeAllViews();

			// Panel is needed just in order to define layout manager
			// and position it behind GLSurfaceView
			views = new Panel( this );  
			setContentView( views );

			// Set before the new renderer is built so that its first frame is treated as a first
			// draw.
			LeptonRenderer.firstDraw = true;
			renderer = new LeptonRenderer(this);

			views.addView(renderer);

			// Creates new ui if it does not exist, or if orientation did not change
			if (ui==null || !ORIENTATION_CHANGED)
			{
				ui = new UI(this);           
				newUI = true;
			}
			
			// The web view is added here when web views are not recreated or when the existing UI
			// was kept; a fresh UI with RECREATE_WEBVIEW set does not add it here.
			if(!RECREATE_WEBVIEW || !newUI)
				views.addView(UI.webView.getWebView());
			views.requestLayout();
		}
		
		// With ARCore enabled, device detection is left to Panel.onLayout, which calls
		// checkForSpecialDevices on each layout.
		if(!ARCORE_ENABLED)
			checkForSpecialDevices();
		
		// Preload initial html
		if (PRELOAD)
		{
			Log.d(TAG, "Empty page loaded");
			UI.webView.loadData("<!DOCTYPE html>\n" + 
                "<html>\n" +
                "  <body bgcolor=#ff0000><div id=\"body\">\n" +
                "  </div></body>\n" +
                "</html>", "text/html", null);
		}


		// Booleans are passed to the shaders as 1 or 0; NORMALIZE_NORMALS is 1 only on the "Nexus
		// 10" model.
		Shaders.setPreprocessorVariable("FILTERS", 0);

		Shaders.setPreprocessorVariable("DUDV", 0);
		Shaders.setPreprocessorVariable("REFLECTED_LIGHTMAP", REFLECTED_LIGHTMAP);
		Shaders.setPreprocessorVariable("USE_ISLIT_UNIFORM", USE_ISLIT_UNIFORM?1:0);
		Shaders.setPreprocessorVariable("DIFFUSE_IN_LIGHTMAP", DIFFUSE_IN_LIGHTMAP?1:0);

		Shaders.setPreprocessorVariable("ACCU_MEASURE", ACCU_MEASURE?1:0);
		
		Shaders.setPreprocessorVariable("NORMALIZE_NORMALS", Build.MODEL.equals("Nexus 10")?1:0);
		
		Shaders.setPreprocessorVariable("GRADIENT", 0);
		
		Shaders.setPreprocessorVariable("FOG", 0);

		{
			HAS_BEEN_DESTROYED = false;
	
			// The viewer reloads the page saved in onDestroy if there is one, otherwise index.html
			// under BASE_URL.
			if (Lepton.LEPTON_VIEWER)
			{
				Log.d(TAG, "***** LeptonViewer loads "+ContentManagerQS.BASE_URL + File.separator + "index.html");
				if(loadedWebPageURL!=null)
					Lepton.ui.load(loadedWebPageURL);
				else			
					Lepton.ui.load(ContentManagerQS.BASE_URL + File.separator + "index.html");
			}
			else
			{
				LiveSegments.load();					
				
				Log.e(TAG, "***** LOAD from URL: "+FILENAME_FROM_URL);
				
				// The file named by a link is used once and cleared; otherwise the saved page URL
				// is cut to start at its last "product", so a URL ending in
				// "/content/product/a.html" becomes "product/a.html".
				if (ContentManagerQS.thisContentManager!=null && !hasBeenStartedByCustomURL_QA && !hasBeenStartedByCustomURL_LeptonQA)
				{				
					String url = null;
					if (FILENAME_FROM_URL!=null)
					{
						url = new String(FILENAME_FROM_URL);
						FILENAME_FROM_URL=null;
					}
					else
					if (loadedWebPageURL!=null)
					{
						url = loadedWebPageURL;						
						int k = url.lastIndexOf("product");
						if (k!=-1)
							url = url.substring(k);
					}

					Log.e(TAG, "***** Try to reload url="+url);
					
					// A saved url is only reloaded when started by a custom URL
					if (url!=null && hasBeenStartedByCustomURL)
					{
						Lepton.ui.load(url);	
					}
					else
					{
						if (newUI  || (isLeptonQA() && ContentManagerQS.BASE_URL==null))
							ContentManagerQS.loadIndexHtml(false);							
					}
				}
				else
				{
					// When no content manager instance exists yet, the ContentManagerQS service is
					// started here instead of loading a page.
					Log.e(TAG, "NO CM service");
					Intent intent1 = new Intent(this, ContentManagerQS.class);
					Log.w(TAG, "Try to create service intent="+intent1);
					startService(intent1);
				}
			}	
			
			// Orientation and theme are applied only after the content load has been requested.
			setRequiredOrientation();				
			
			if (ANDROID_5)
				setTheme(android.R.style.Theme_Light_Panel);
			else
				setTheme(android.R.style.Theme_DeviceDefault);
		}
		
		// On Tango devices a display listener recomputes tangoAndroidRotation whenever a display
		// changes; a null handler makes callbacks arrive on this thread's looper, the main thread.
		if(TANGO_DEVICE == true)
		{
			DisplayManager dm = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
			if(dm!=null)
			{
				Log.d(TAG, "DisplayManager registers DisplayListener");
				dm.registerDisplayListener(displayListener = new DisplayManager.DisplayListener()
				{
					public void onDisplayAdded(int displayId) {}
					public void onDisplayRemoved(int displayId) {}
					public void onDisplayChanged(int displayId)
					{
						synchronized (this)
						{
							setAndroidOrientation();
						}
					}
				}, null);
			}
		}
	}

	//=====================================================================================================================		
	private void checkForSpecialDevices() 
	{
		Log.w(TAG, "***** checkForSpecialDevices() 2");
		File f = new File(ContentManagerQS.BASE_DIR, "$$$special_device");
		try
		{
							
			DataInputStream ds = new DataInputStream(new FileInputStream(f));
			// readLine returns null on an empty file, so the indexOf call below throws and the
			// catch branch detects the devices again.
			String s = ds.readLine();			
			ds.close();

			TANGO_DEVICE = s.indexOf("Tango")!=-1;
			DAYDREAM_DEVICE = s.indexOf("Daydream")!=-1;
			ARCORE_DEVICE = s.indexOf("ARCore")!=-1;
						
			if(ARCORE_ENABLED)
			{
				if(arcore==null)
					arcore = new LeptonARCore();
				Log.w(TAG, "ARCore created "+arcore);
				ARCORE_DEVICE = arcore.isSupported();
			}
			
			// ARCore takes precedence: a device found to support ARCore is never treated as Tango.
			if (ARCORE_DEVICE)
			{
				TANGO_DEVICE = false;
			}
				
			Log.w(TAG, "Get $$$special_device file");

			Log.d(TAG, "Tango device = "+TANGO_DEVICE);
			Log.d(TAG, "Daydream device = "+DAYDREAM_DEVICE);
			Log.d(TAG, "ARCore device = "+ARCORE_DEVICE);
		}
		catch (Exception e)
		{
		
			boolean simulatedTango=false;
			try {
				PackageInfo pi1 = getPackageManager().getPackageInfo("com.google.tango", 0);
				// An installed "com.google.tango" package whose versionName contains
				// "ar-sdk-dev-preview" skips the Tango probe below, so TANGO_DEVICE keeps its
				// value.
				simulatedTango = (pi1.versionName.indexOf("ar-sdk-dev-preview")!=-1);
				Log.d(TAG, "* Tango:  " + pi1.versionName + " " + pi1.versionCode);
			} catch (PackageManager.NameNotFoundException e1) {}
			
			
			// Skip the Tango check when only the AR SDK preview is installed
			if (!simulatedTango)
				TANGO_DEVICE = LeptonTango2.isTangoDevice();

			// A Tango device disables ARCore for the whole process, because ARCORE_ENABLED is
			// static.
			if (TANGO_DEVICE)
				ARCORE_ENABLED = false;
			
			// Enable VR mode for Daydream
			if (VR_ENABLED)
				DAYDREAM_DEVICE = AndroidCompat.trySetVrModeEnabled(this, true);
			
			
			if (ARCORE_ENABLED)
			{						
				boolean simulatedARCore=false;
				try {
					PackageInfo pi1 = getPackageManager().getPackageInfo("com.google.ar.core", 0);
					// Finding the "com.google.ar.core" package is enough to create LeptonARCore
					// and ask it whether the device is supported.
					simulatedARCore = true;
					Log.d(TAG, "* ARCore:  " + pi1.versionName + " " + pi1.versionCode);
				} catch (PackageManager.NameNotFoundException e1) {}
				
	
				if (simulatedARCore)
				{
					arcore = new LeptonARCore();
					Log.w(TAG, "ARCore created "+arcore);
					ARCORE_DEVICE = arcore.isSupported();
				}
			}
			
			// Builds the cache line read back above with indexOf; for example ARCore plus Daydream
			// is written as "  ARCore Daydream", and Tango is written only when ARCore is absent.
			String s=" ";
			if(ARCORE_DEVICE){
				s+=" ARCore";
			}else if(TANGO_DEVICE){
				s+=" Tango";
			}
			
			if (DAYDREAM_DEVICE)
				s+= " Daydream";
			
			try 
		    {
				FileOutputStream ds = new FileOutputStream(f);
				ds.write( s.getBytes() );
				ds.close();

				Log.d(TAG, "Tango device = "+TANGO_DEVICE);
				Log.d(TAG, "Daydream device = "+DAYDREAM_DEVICE);
				Log.d(TAG, "ARCore device = "+ARCORE_DEVICE);
				Log.w(TAG, "Write $$$special_device file");
		    }
		    catch(Exception e0)
		    {
		    	System.err.println(e0);
		    }
		}
		
		if(TANGO_DEVICE)
		{
			TANGO_2_ENABLED = true;
			if (tango==null) tango = new LeptonTango2();
		}
		
	    try
	    {
	    	// Ask for permission for required action, if necessary
	    	if(TANGO_DEVICE || ARCORE_DEVICE )
	    	{
	    		ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.CAMERA, android.Manifest.permission.VIBRATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE}, 7);
	    	}
	    }
	    catch(Exception e)
	    {
	    	System.err.println(e);
	    } 
	    catch (NoSuchMethodError e)
	    {
	    	System.err.println(e);
	    }  
	    
	}

	//=====================================================================================
	public void setVRView(VR view) 
	{
		final VR previous = vrview;
		vrview = view;
		
		if(VR_ENABLED)
		Lepton.activity.runOnUiThread(new Runnable() 
		{
            @Override
            public void run() 
            {
            	// The runnable reads the vrview field when it runs, not when it was posted, so a
            	// later setVRView call can change what it sees.
            	if (vrview !=null)
            	{
            		Log.w(TAG, "VR view added");
                    views.addView(vrview.getGvrView());
                    vrview.getGvrView().bringToFront();
                    views.requestLayout();
                    vrview.getGvrView().setVisibility(View.VISIBLE);
            	}
            	else if (previous != null)
					views.removeView(previous.getGvrView());
           }
       });
	}
	
	private VR vrview;
	//=====================================================================================
	public void requestVideoRecordingPermission(int sdkVersion)
	{
	}
	
	public void setDefaultPageTransition()
	{
	}
	
	// Devices with a screen diagonal below 7 inches are treated as phones
	public static boolean isAndroidPhone()
	{				
		// Math.round is applied before the comparison: 6.4 rounds to 6 and counts as a phone,
		// while 6.5 rounds to 7 and counts as a tablet.
		return Math.round(Lepton.SCREEN_DIAGONAL)-0.01f < 7;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) 
	{						
		// Any denied entry ends the process; an empty grantResults array, as when the request is
		// cancelled, ends nothing.
		for(int j=0;j<grantResults.length;j++)
		{
			if (grantResults[j] != PackageManager.PERMISSION_GRANTED) 
			{
				Log.e(TAG, "***** Application has been terminated as the user denied neccessary permissions");
				terminate();
			}
		}				
	}
	

	public void setRequiredOrientation()
	{
		if (isLeptonQA())
		{
			byte[] b = ContentManagerQS.loadFileBytes(LEPTONQA_ORIENTATION_FILE); 
			if(b!=null)
			{
				String ori = new String(b);
				Log.e(TAG, "setRequestedOrientation ori file="+ori);
				
				if (ori.equals("Landscape"))		
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
				{	
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
				}	
			}				
		}
		else
		if (PORTRAIT_ONLY)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		}
		else
		if (LANDSCAPE_ONLY)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);		
		}
		else
		{
			if (isAndroidPhone()) 		
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}
	}


	private String getMetaData(String key) 
	{
		  try {
		    ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		    Bundle bundle = ai.metaData; 
		    if(bundle!=null)
		    {
		    	return (String) bundle.get(key);
		    }
		    else
		    {
		      Log.e(TAG, "metaData is null. Unable to get meta data for " + key);
		    }
		  } catch (Exception e) {
		    e.printStackTrace();
		  }
		  return null;
	} 
	
	@Override
	public void onDestroy() 
	{
    	Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onDestroy            *");
    	Log.d(TAG, "*************************************");
    	
    	// The current page URL is saved before the views are torn down, so the next onCreate can
    	// reload it.
    	if (UI.webView!=null)
    		loadedWebPageURL = UI.webView.getUrl();
    	Log.d(TAG, "onDestroy loadedWebPageURL="+loadedWebPageURL);
    	
    	if(renderer!=null)
    		renderer.stop();

    	if (views!=null)
    	{
    		views.removeAllViews();
    		views = null;
    	}

    	LoadingIndicator.hide();

		// Unregisters the listener added in onCreate on Tango devices; otherwise displayListener
		// stays null and nothing is done.
		if (displayListener != null)
			((DisplayManager)getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
    	
		HAS_BEEN_DESTROYED = true;
		
		super.onDestroy();
		// Clearing this within 500 ms of onStop stops a pending killer thread from ending the
		// process.
		killTheApp = false;
		
		TerminalError.dismiss();
		// Stored last so that a quick re-create can measure the gap and set ORIENTATION_CHANGED.
		DESTROY_TIME = getTime();
	}

	@Override
	public void onStop() 
	{
    	Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onStop               *");
    	Log.d(TAG, "*************************************");

    	super.onStop();

		// On the "Nexus 7" model, with no model loaded, the panel is emptied here and onRestart
		// rebuilds it under the same condition.
		if (Build.MODEL.equals("Nexus 7"))
		{
			if(renderer!=null && MODEL==null)
			{
				views.removeAllViews();
			}
		}

		// After a launch from any kind of link, and while not in VR, stopping the activity
		// schedules the process to end unless onDestroy follows within 500 ms.
		if(KILL_AFTER_RELOAD && !VR.ACTIVE && (hasBeenStartedByCustomURL || hasBeenStartedByCustomURL_QA || hasBeenStartedByCustomURL_LeptonQA))
		{
			startKillerThread();
		}
		
		TerminalError.dismissAll();
	}

	@Override
	public void onPause() 
	{
    	Log.d(TAG, "*************************************");
    	Log.d(TAG, "*              onPause              *");
    	Log.d(TAG, "*************************************");
    	
		// Going to the gallery or re-asking for a permission keeps the Tango session
    	if (TANGO_2_ENABLED && tango!=null && (VideoRecorder.WENT_TO_GALLERY || VideoRecorder.RE_ASK_FOR_PERMISSION))
    	{
    		super.onPause();

    		ON_PAUSE_IGNORED = true;
    		Log.w(TAG, "onPause event ignored");
    	}
    	else
		{
    		if(TRACE)
    			Debug.stopMethodTracing();

				// Runs on every non-ignored pause, whatever TRACE holds.
				UI.fireEvent("goingBackground");

			if(ui!=null)
			UI.webView.onPause();
			if(renderer!=null)
				renderer.onPause();

			AudioPlayers.pauseAll();

			RUNNING_IN_BACKGROUND = true;

			VideoTexture.pauseAll();

			// The renderer pause is skipped only when VR is enabled and a VR swap has been
			// requested.
			if ((VR_ENABLED==false) || (VR.REQUEST_VR_SWAP_TO == false))
			{
				LeptonRenderer.pause(1e6);
			}

			super.onPause();

			if (TANGO_2_ENABLED && tango!=null && !VideoRecorder.WENT_TO_GALLERY && !VideoRecorder.RE_ASK_FOR_PERMISSION)
			{
				tango.deactivate(true, false);
			}


			// ARCore is deactivated only when it is enabled, exists and is positioned, as
			// ARCoreMode reports, and the user is not in the gallery or being asked again for a
			// permission.
			if (ARCoreMode() && !VideoRecorder.WENT_TO_GALLERY && !VideoRecorder.RE_ASK_FOR_PERMISSION) {
				arcore.deactivate(true, false);
			}
    	}
	}
	
	@Override
	public void onResume() {

		super.onResume();
    	Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onResume            *");
    	Log.d(TAG, "*************************************");

		// Pairs with the ignored onPause: nothing was paused, so nothing is resumed.
		if (ON_PAUSE_IGNORED)
		{
			ON_PAUSE_IGNORED = false;
			Log.w(TAG, "onResume event ignored");
		}
		else
		{
			if (renderer!=null)
				renderer.onResume();

			UI.fireEvent("goingForeground");
			if (ui!=null)
			UI.webView.onResume();

			AudioPlayers.resumeAll();
			RUNNING_IN_BACKGROUND = false;

			VideoTexture.resumeAll();

			setRequiredOrientation();

			LeptonRenderer.resume();

			// A non-QA app whose BASE_URL differs from BASE_CLOUD_URL is running a preview, so a
			// warning dialog is offered unless the user is returning from the gallery.
			if (!isLeptonQA() && !ContentManagerQS.BASE_URL.equals(ContentManagerQS.BASE_CLOUD_URL))
			{
				// Do not show QA when returning to Lepton from gallery
				if (!VideoRecorder.WENT_TO_GALLERY)
				{
					showQAMessage();
				}
			}

			if (TANGO_DEVICE)
			{
				setAndroidOrientation();

				// If we left and returned from tango, and we were in AR mode
				if (TANGO_2_ENABLED && tango!=null )
				{
					// The Tango session is reactivated only if it still reports itself active and
					// the user is not back from the gallery.
					if (tango.isActivated() && !VideoRecorder.WENT_TO_GALLERY)
					{
						tango.activate();
					}
				}
			}


		}
		// Runs on both paths, including the ignored resume.
		TerminalError.rebuild();
    }

    private void showQAMessage()
    {
		new Thread(new Runnable()
    	{
			@Override
			public void run()
			{
				try{Thread.sleep(500);}catch(Exception e){}

				boolean preview = TerminalError.showDialogAndWait("", QAMessage(), "Use Released Version", "Use Preview version", true, false);
				if (preview){}
				else
				{
					hasBeenStartedByCustomURL_QA = true;
					ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
					ContentManagerQS.saveBASE_URL();

					LeptonRenderer.unload3DModel(false);

					if (ContentManagerQS.thisContentManager!=null)
					{
						// Stop
						if (ContentManagerQS.thisContentManagerThread != null)
							ContentManagerQS.stopThreads();

						ContentManagerQS.thisContentManager.startThread();
					}
				}
			}
    	}).start();
    }

    public static String QAMessage()
	{
		String date = " ";

		String s = ContentManagerQS.BASE_URL;
		int j,k;
		for(k=0;k<4;k++)
		{
			j = s.indexOf(".");
			if (j==-1)
			{
				break;
			}
			else
				s = s.substring(j+1);
		}

		// The loop leaves k at 4 only when all four dots were found; an early break leaves k at 3
		// or less.
		if (k>3)
		{
			char[] c = s.toCharArray();
			date = " "+c[0]+c[1]+"/"+c[2]+c[3]+
					"/"+c[4]+c[5]+"@"+c[7]+c[8]+":"+c[9]+c[10]+":"+c[11]+c[12]+" ";
		}
		return "WARNING: Running"+date+"preview version on platform version " + Version.VERSION;
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
    	Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onRestart            *");
    	Log.d(TAG, "*************************************");

		// Rebuilds the panel, renderer and web view that onStop removed on the "Nexus 7" model
		// when no model was loaded.
		if (Build.MODEL.equals("Nexus 7") && MODEL==null)
		{
			// Panel is needed just in order to define layout manager
			// and position it behind GLSurfaceView
			views = new Panel( this );
			setContentView( views );

			renderer = new LeptonRenderer(this);
			LeptonRenderer.firstDraw = true;

			views.addView(renderer);

			if (ui!=null)
			{
			}

			views.addView(UI.webView);
		}
		setRequiredOrientation();

		if(VR_Activity.MAIN_ACTIVITY_RESTART_AFTER_VR)
			VR_Activity.MAIN_ACTIVITY_RESTART_AFTER_VR = false;
	}

	/** 
	 * Called when the activity is attached to the window's view hierarchy. 
	 */ 
	@Override 
	public void onAttachedToWindow() 
	{ 
		super.onAttachedToWindow(); 

		// Asks for a 32-bit RGBA window surface once the activity is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888); 
	}

	//=====================================================================================================================	
	public void addKindleWebView(boolean newUI)
	{		
	}
	

	//=====================================================================================================================
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent intent)
	{
		Log.w(TAG, "************************** onActivityResult");
       // Request code 1000 carries the screen-capture consent; a refusal returns at once, and an
       // approval saves the intent for VideoRecorder.
       if (requestCode == 1000) 
       {
           if (resultCode != RESULT_OK) 
           {
               Log.i(TAG, "User hasn't given permission to record screen");
               return;
           }
           VideoRecorder.saveVideoCaptureIntent(resultCode, intent);
       }

		if (requestCode == FILECHOOSER_RESULTCODE)
		{
			if (null == uploadMessage)
		         return;
			// A cancelled choice or a missing intent delivers null; the callback is then cleared,
			// so a second result is ignored.
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			uploadMessage.onReceiveValue(result);
			uploadMessage = null;
		 }


	}	
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.e(TAG, "************* onConfigurationChanged ******** newConfig="+newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}
	
	static public void trace()
	{		
		if (TRACE_STARTED)
		{
			File f = new File(ContentManagerQS.APP_DIR, "hprof");
			f.setReadable(true, false);
			try 
			{
				Debug.stopMethodTracing();
				Debug.dumpHprofData(f.getAbsolutePath());
				Log.e(TAG, "Hprof data saved in "+f.getAbsolutePath());
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}		
			TRACE_STARTED = false;
		} // end if trace started
		else 
		{
			startTracing();
			TRACE_STARTED = true;
		} // end else trace started	
	}

	@Override
	public void onBackPressed()
	{
		// With UI handling on, the back key ends the process after a link launch, otherwise sends
		// "systemBack()" to the page; TRACE instead toggles tracing, and
		// USE_BACK_BUTTON_TO_TOGGLE_XXX flips XXX.
		if (!handleBackButtonInUI)
			super.onBackPressed();
		else
		{
			if(!USE_BACK_BUTTON_TO_TOGGLE_XXX && !TRACE)
			{
				if (hasBeenStartedByCustomURL)
				{
					terminate();
				}
				else
				{					
					UI.fireEvent("systemBack()");
				}
			}
			else
			if(TRACE)
			{
				trace();
			}
			else
			{
				XXX = !XXX;
			}
		}		
	}

	public static void startTracing()
	{
		Debug.startMethodTracing("trace2");
	}

	private void startKillerThread() 
	{
		killTheApp = true;
		(new Thread(this)).start();
	}

	@Override
	public void run() 
	{
		Log.w(TAG, "Killer thread started");
		try{Thread.sleep(500);}catch(Exception e){}
		if (killTheApp)
		{
			terminate();
			Log.w(TAG, "*********************** Activity terminated ***************************************");
		}
	}
	
	public static boolean isLeptonQA()
	{
		// APP_NAME defaults to "LeptonQA", so this is true unless another value is assigned.
		return APP_NAME.equals("LeptonQA");
	}
	
	//=====================================================================================
	public void terminate()
	{				
		finish();
		moveTaskToBack(true);
		SystemClock.sleep(500);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	//=====================================================================================
	private boolean getURLFromURI()
	{
    	hasBeenStartedByCustomURL = false;
    	hasBeenStartedByCustomURL_QA = false;
    	hasBeenStartedByCustomURL_LeptonQA = false;
    	
   		Uri uri = getIntent().getData();

   		Log.e(TAG, "******* URL from link : "+ (uri==null ? "null" : uri.toString()) );
   		
   		FILENAME_FROM_URL = null;
   		
   		if (uri!=null)
   		{
   			// PAGE_FROM_URL is cleared only when a link arrives, and set again below only for a
   			// plain link.
   			PAGE_FROM_URL = null;
	   		int colonIndex = uri.toString().indexOf(":");					  
	
	   		if(isLeptonQA())
	   		{						  
		    	hasBeenStartedByCustomURL_LeptonQA = isLeptonQA();
		    	hasBeenStartedByCustomURL_QA = !isLeptonQA();
		   		// The link's scheme is replaced by "http" while the colon and everything after it
		   		// are kept.
		   		ContentManagerQS.BASE_URL = "http"+uri.toString().substring(colonIndex);
		   		
		   		byte[] oldURL = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
		   		if(oldURL!=null)
		   			Log.w(TAG, "Old URL="+new String(oldURL));
		   		Log.w(TAG, "New URL="+ContentManagerQS.BASE_URL);			
		   		
		   		// A changed or first-seen URL is saved, the model is unloaded, content threads are
		   		// stopped and, in LeptonQA, all downloaded content is erased.
		   		if(oldURL==null || ContentManagerQS.BASE_URL.equals(new String(oldURL))==false)
		   		{
					Log.w(TAG, "***** ContentManagerQS.saveBASE_URL()");
		   			
		    		ContentManagerQS.saveBASE_URL();
		    		
		    		LeptonRenderer.unload3DModel(false);
		    		  
		    		if(ContentManagerQS.thisContentManager!=null)
		    		{
		    			// Stop  
		    			if (ContentManagerQS.thisContentManagerThread != null)
		    				ContentManagerQS.stopThreads();
		    			
		    			if (isLeptonQA())
		    	    		ContentManagerQS.thisContentManager.eraseAll();
		    		} 
		   		}
		   		try 
		        {
			   		// The current orientation is both saved to LEPTONQA_ORIENTATION_FILE and
			   		// locked, so setRequiredOrientation restores it on later starts.
			   		if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
			   		{
			   			Log.e(TAG, "Saved orientation: landscape");
			   			
			   			ContentManagerQS.write(LEPTONQA_ORIENTATION_FILE, "Landscape".getBytes());
			   			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			   		}
			   		else
			   	    {			   			
			   			Log.e(TAG, "Saved orientation: portrait");
		   			
			   			ContentManagerQS.write(LEPTONQA_ORIENTATION_FILE, "Portrait".getBytes());			   			
		                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			   	    }
		        }
		        catch(Exception e1)
		        {
		        	System.err.println(e1);
		        }
			}
	   		else
	   		{
	   	   		// Takes everything after "://", which assumes the colon is followed by two
	   	   		// slashes.
	   	   		String filename = uri.toString().substring(colonIndex+3);
	   	   		Log.e(TAG, "filename="+filename);
	  		  
	   		    // A scheme ending in "qa" selects a preview: an empty remainder goes back to the
	   		    // cloud URL, anything else becomes an http URL, and the cached manifest is dropped
	   		    // so content is fetched again.
	   		    if (uri.toString().substring(0, colonIndex).endsWith("qa"))
	 		    {
	   		    	// delete old and get cloud 
	   		    	hasBeenStartedByCustomURL_QA = true;
	   		    	if (filename.equals(""))
		   		    	ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
	   		    	else
		   		    	ContentManagerQS.BASE_URL = "http"+uri.toString().substring(colonIndex);
	   		    	
			   		if (LEPTON_VIEWER)
			   		{
			   			if(ContentManagerQS.thisContentManager!=null)
			   				ContentManagerQS.thisContentManager.manifestBytes = null;
			   		}
				    else
				    {
				    	ContentManagerQS.deleteManifestNameFile();
				    }  			   		    	
	 		    }
	   		    else
	   		    {
	   		    	// The pattern allows an optional name ending in any character plus "html",
	   		    	// then an optional fragment starting with "#"; "*" becomes ":" first, so
	   		    	// "page.html#id*3" passes as "page.html#id:3". An empty string also matches,
	   		    	// while any other non-matching text falls back to "index.html".
	   		    	filename = filename.replace('*',':');							
	   		    	Pattern p = Pattern.compile("([A-Za-z0-9/._$@ -]+.html)?(#.+)?");

	   		    	Matcher m = p.matcher(filename);
	   		    	if(!m.matches())
	   		    	{
	   		    		Log.e(TAG, "Invalid URL: "+filename);
	   		    		filename = "index.html";
	   		    	}
	   		    	hasBeenStartedByCustomURL = true;
	   		    }
	  		    
				if(!hasBeenStartedByCustomURL_QA)
				{							
					Log.e(TAG, "Load page from URL: "+filename);
					FILENAME_FROM_URL = filename;
					PAGE_FROM_URL = filename;
					hasBeenStartedByCustomURL = true;
				}			   		    
	   		}

		    // if re-launched by link from the home screen (from homescreen to particular scene directly) 
		    //  don't start appearance scene unless a new album has arrived
		    // in case of manual (from google interface) quit of application start appearance anyway 
			if (!hasBeenStartedByCustomURL_QA && !LEPTON_VIEWER)
				loadedWebPageURL = null;
			
	    	getIntent().setData(null);
	    	
	    	if(LEPTON_VIEWER)
	    		ContentManagerQS.viewerCache.clear();
	    	
	    	return true;
	    }
    	else
    		return false;
	}
	
	//=====================================================================================
    public static long getTimeMicros()
    {	
		// nanoTime has no fixed origin, so these values are only meaningful as differences;
		// integer division truncates, so 2,999,999,999 ns gives 2 seconds.
		return System.nanoTime()/1000;
    }
	
	//=====================================================================================
    public static long getTimeSeconds()
    {	
		return System.nanoTime()/1000000000;
    }
    
    //=====================================================================================
    public static double getTime()
    {	
		return (double)System.nanoTime()/1e9;
    }
	
	//	View for all contents and style layout
	//===========================================================================
	class Panel extends ViewGroup 
	{
		Panel( Context c ) 
		{
			super(c);
		}

		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b) 
		{
			Log.e(TAG, "Lepton.onLayout "+changed+" "+l+" "+t+" "+r+" "+b);
			int x = l;
			int y = t;
			// The width and height are also stored as the renderer's framebuffer size before
			// UI.setSize runs.
			int w = r-l;
			int h = b-t;

			if (ui!=null)
				UI.webView.getWebView().layout(x, y, w, h);

			if (renderer!=null)
			{
				renderer.layout(x, y, w, h);
				LeptonRenderer.framebufferWidth = w;
				LeptonRenderer.framebufferHeight = h;

				if (ui!=null)
					UI.setSize();

			}
			if (ScreenImageView.screenImageView!=null)
				ScreenImageView.screenImageView.layout(x, y, w, h);

			// VR view
			if(VR_ENABLED && VR.ACTIVE)
			{
				Log.w(TAG," VR view layout set: "+x+" "+y+" "+w+" "+h);
				if(VR.thisVR!=null)
					VR.thisVR.getGvrView().layout(x, y, w, h);
			}

			// On ARCore setups device detection runs on every layout pass, since onCreate skips it
			// in that case.
			if (ARCORE_ENABLED) {
				checkForSpecialDevices();
			}
		}	
	}; // end inner class Panel


	public static boolean ARMode()
	{
		return (TANGO_2_ENABLED && tango!=null && tango.isActivated());
	}

	public static boolean ARCoreMode()
	{
		return (ARCORE_ENABLED && arcore!=null && arcore.isPositioned());
	}
	
	public void setAndroidOrientation() 
	{
		Display display = getWindowManager().getDefaultDisplay();

		Camera.CameraInfo colorCameraInfo = new Camera.CameraInfo();	
		Camera.getCameraInfo(0, colorCameraInfo);
		tangoAndroidRotation = display.getRotation();
	}

	/**
	 * Calculate the camera color to screen rotation.
	 *
	 * @param displayRotation rotation of the display.
	 * @param cameraRotation rotation of the camera in degrees.
	 */
	@SuppressWarnings("deprecation")
	private int getColorCameraToDisplayAndroidRotation(
			int displayRotation, int cameraRotation) {
		int cameraRotationNormalized = 0;
		switch (cameraRotation) {
			case 90:
				cameraRotationNormalized = 1;
				break;
			case 180:
				cameraRotationNormalized = 2;
				break;
			case 270:
				cameraRotationNormalized = 3;
				break;
			default:
				cameraRotationNormalized = 0;
				break;
		}

		int imageRotation = displayRotation - cameraRotationNormalized;
		if (imageRotation < 0) {
			imageRotation = imageRotation + 4;
		}

		return imageRotation;
	}

	public static void shootSound()
	{
    	AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    	int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    	if (volume != 0)
    	{
    		if (shootMP == null)
    			shootMP = MediaPlayer.create(context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
    		if (shootMP != null)
    		{
    			shootMP.start();
    		} 
    	} 
    }
	
}
