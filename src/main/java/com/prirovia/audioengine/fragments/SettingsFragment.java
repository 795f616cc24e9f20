/*
 * Builds the settings screen: a column of tinted rows whose buttons open the daily reminder, the
 * intro, in-app web pages, a share chooser or browser links, plus a back button that pops the
 * fragment back stack. Work that needs measured sizes, such as scaling text and wiring click
 * listeners, waits for the first global layout pass. A tapped row is dimmed until the fragment is
 * shown again. The review row starts a background thread that downloads a reply, checks its MD5
 * against the intent data it carries, launches that intent, and then tells the UI thread through a
 * Handler to close the progress dialog or show an error.
 */
package com.prirovia.audioengine.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.percent.PercentRelativeLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.prirovia.audioengine.Constants;
import com.prirovia.audioengine.Globals;
import com.prirovia.audioengine.R;
import com.prirovia.audioengine.activities.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class SettingsFragment extends BaseFragment
{

	//---------------------------------------------------------------------------------
	ArrayList<PercentRelativeLayout> cells = new ArrayList<PercentRelativeLayout>();
	ArrayList<TextView> textViews = new ArrayList<TextView>();
	ArrayList<Button> buttons = new ArrayList<Button>();
	
	public SettingsFragment() 
	{
		TAG = Constants.settingsTag;
	}
	
	//---------------------------------------------------------------------------------
	@Override
	public void onHiddenChanged(boolean hidden) 
	{
		// Restores full opacity to any row dimmed to 0.35 by a tap once another screen stops
		// covering this one.
		if (!hidden) if (cells != null) for (PercentRelativeLayout cell : cells) cell.setAlpha(1.0f);
	}
	
	//---------------------------------------------------------------------------------
	public View onCreateView (LayoutInflater inflater, final ViewGroup container,  Bundle savedInstanceState)
	{
	    final View view = inflater.inflate(R.layout.fragment_settings, container,false);

	    // The gradient is set on the parent container, not on the inflated view.
	    container.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[]{Globals.backgroundTopColor, Globals.backgroundBottomColor}));
	    
	    // Kept so the anonymous listeners can pass this fragment to the activity's navigation
	    // methods, where "this" would mean the listener.
	    final SettingsFragment fragment = this;
	    
	    ViewTreeObserver vto = view.getViewTreeObserver(); 
	    // Heights are zero before layout, so sizing and listener setup run here. The callback
	    // removes itself at its end, so the lists are filled only once and do not collect
	    // duplicates.
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	    { 
	        @Override 
	        public void onGlobalLayout() 
	        {

	    	    cells.add((PercentRelativeLayout)view.findViewById(R.id.reminderView));
	    	    cells.add((PercentRelativeLayout)view.findViewById(R.id.instructionsView));
	    	    cells.add((PercentRelativeLayout)view.findViewById(R.id.reviewView));
	    	    cells.add((PercentRelativeLayout)view.findViewById(R.id.inviteView));
	    	    cells.add((PercentRelativeLayout)view.findViewById(R.id.supportView));
	    	    PercentRelativeLayout aaView = (PercentRelativeLayout)view.findViewById(R.id.aboutArtistView);
	       	    cells.add(aaView);
	    	    cells.add((PercentRelativeLayout)view.findViewById(R.id.aboutOMView));
	    	    PercentRelativeLayout apView = (PercentRelativeLayout)view.findViewById(R.id.aboutPublisher);
	    	    cells.add(apView);
	    	    PercentRelativeLayout amView = (PercentRelativeLayout)view.findViewById(R.id.aboutMusicView);
	    	    cells.add(amView);
	    	    cells.add((PercentRelativeLayout)view.findViewById(R.id.copyrightView));
	    	    cells.add((PercentRelativeLayout)view.findViewById(R.id.moreAppsView));
	    	    
	    	    for (PercentRelativeLayout cell : cells) cell.setBackgroundColor(Globals.groupColor);
	    	    
	    	    // Hidden rows stay in cells, so the indices above do not shift.
	    	    if (Globals.publisherEntry == null) apView.setVisibility(View.GONE);
	    	    if (Globals.aboutAuthorHeader == null) aaView.setVisibility(View.GONE);
	    	    if (!Globals.backgroundMusic) amView.setVisibility(View.GONE);
	    	    
	    	    textViews.add((TextView)view.findViewById(R.id.reminderText));
	    	    textViews.add((TextView)view.findViewById(R.id.instructionsText));
	    	    textViews.add((TextView)view.findViewById(R.id.reviewText));
	    	    textViews.add((TextView)view.findViewById(R.id.inviteText));
	    	    textViews.add((TextView)view.findViewById(R.id.supportText));
	    	    TextView aaTextView = (TextView)view.findViewById(R.id.aboutArtistText);
	    	    aaTextView.setText(Globals.aboutAuthorHeader);
	    	    textViews.add(aaTextView);
	    	    textViews.add((TextView)view.findViewById(R.id.aboutOMText));
	    	    TextView apTextView = (TextView)view.findViewById(R.id.aboutPublisherText);
	    	    apTextView.setText(Globals.publisherEntry);
	    	    textViews.add(apTextView);
	    	    textViews.add((TextView)view.findViewById(R.id.aboutMusicText));
	    	    textViews.add((TextView)view.findViewById(R.id.copyrightText));
	    	    textViews.add((TextView)view.findViewById(R.id.moreAppsText));
	    	    
	    	    // Every row label gets 40% of the reminder row's measured height, in pixels so no
	    	    // scaling applies; a 100 px row gives 40 px text.
	    	    float textSize = ((PercentRelativeLayout)view.findViewById(R.id.reminderView)).getHeight() * 0.40f;
	    	    for (TextView textView : textViews) textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	    	    	    	    
	    	    // The title gets half the header height and the back and version labels 30%; an 80
	    	    // px header gives 40 px and 24 px.
	    	    float headerHeight = ((PercentRelativeLayout)view.findViewById(R.id.header)).getHeight();
	    	    ((TextView)view.findViewById(R.id.settingsText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * 0.5f);
	    	    ((TextView)view.findViewById(R.id.backText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * 0.3f);
	    	    
	    	    TextView versionText = (TextView)view.findViewById(R.id.versionText);
	    	    versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerHeight * 0.3f);
	    	    // If the package lookup fails, the version label keeps its layout text.
	    	    try
	    	    {
		    	    String versionName = Globals.activityContext.getPackageManager().
		    	    		getPackageInfo(Globals.activityContext.getPackageName(), 0).versionName;
		    	    versionText.setText("v  " + versionName);
	    	    }
	    	    catch (Exception e) { }
	    	    
	    	    
	    	    buttons.add((Button)view.findViewById(R.id.reminderButton));
	    	    buttons.add((Button)view.findViewById(R.id.instructionsButton));
	    	    buttons.add((Button)view.findViewById(R.id.reviewButton));
	    	    buttons.add((Button)view.findViewById(R.id.inviteButton));
	    	    buttons.add((Button)view.findViewById(R.id.supportButton));
	    	    buttons.add((Button)view.findViewById(R.id.aboutArtistButton));
	    	    buttons.add((Button)view.findViewById(R.id.aboutOMButton));
	    	    buttons.add((Button)view.findViewById(R.id.aboutPublisherButton));
	    	    buttons.add((Button)view.findViewById(R.id.aboutMusicButton));
	    	    buttons.add((Button)view.findViewById(R.id.copyrightButton));
	    	    buttons.add((Button)view.findViewById(R.id.moreAppsButton));
	    	    
	    	    
	    	    // One listener serves every row button and picks the action from the button's tag
	    	    // string; a button without a tag does nothing. Actions that open another fragment
	    	    // also dim their row.
	    	    View.OnClickListener buttonClickListener = new View.OnClickListener()
	    	    { 
				public void onClick(View button) 
				{
					String tag = (String)button.getTag();
					if (tag != null)
					{
						if (tag.equals("reminder"))
						{
							( (AppActivity)Globals.activityContext).goToDailyReminderFragment(fragment);
							cells.get(0).setAlpha(0.35f);
						}
						else if (tag.equals("review"))
						{
							try
							{
				           		// The dialog is shown before the thread starts and is handed to
				           		// it, because the thread's handler dismisses it when the request
				           		// ends.
				           		ProgressDialog marketProgressDialog = ProgressDialog.show(Globals.activityContext, "Sample Media", "Connecting...");
				           		
				           		MarketThread marketThread = new MarketThread();
				         		marketThread.marketProgressDialog = marketProgressDialog;
				    			marketThread.product = Globals.projectName;
				            	marketThread.trackingID = 2;
				    			// The fields above must be set before start(), since run() and the
				    			// handler read them.
				    			marketThread.start();
							}
							catch (Exception e) { }
						}
						else if (tag.equals("invite"))
						{	            		      
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
						    sendIntent.setType("text/plain");
						    sendIntent.putExtra(Intent.EXTRA_SUBJECT, Globals.inviteMessage);
						    sendIntent.putExtra(Intent.EXTRA_TEXT, Globals.inviteURL);
						    // Subject carries the invite message and body the invite URL; the
						    // chooser lets the user pick the sending app.
						    startActivity(Intent.createChooser(sendIntent, "Share via"));   					
						}
						else if (tag.equals("support"))
						{
						    Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						    		Uri.parse("https://support.studio.example"));
						    startActivity(browserIntent);
						}
						else if (tag.equals("instructions"))
						{
							( (AppActivity)Globals.activityContext).goToIntroFragment(fragment);
							Globals.whichWebview = Constants.WEBVIEW_ARTIST;
							cells.get(1).setAlpha(0.35f);
						}
						else if (tag.equals("aboutOM"))
						{
							( (AppActivity)Globals.activityContext).goToWebViewFragment(fragment, "Sample Collection", "file:///android_asset/html/About OM/AboutOM.html");
							Globals.whichWebview = Constants.WEBVIEW_ARTIST;
							cells.get(6).setAlpha(0.35f);
						}
						else if (tag.equals("aboutArtist"))
						{
							( (AppActivity)Globals.activityContext).goToWebViewFragment(fragment, Globals.aboutAuthorHeader, "file:///android_asset/html/About Author/AboutAuthor.html");
							Globals.whichWebview = Constants.WEBVIEW_OM;
							cells.get(5).setAlpha(0.35f);
						}
						else if (tag.equals("aboutPublisher"))
						{
							( (AppActivity)Globals.activityContext).goToWebViewFragment(fragment, Globals.publisherEntry, "file:///android_asset/html/About Publisher/AboutPublisher.html");
							Globals.whichWebview = Constants.WEBVIEW_ARTIST;
							cells.get(7).setAlpha(0.35f);
						}
						else if (tag.equals("aboutMusic"))
						{
							( (AppActivity)Globals.activityContext).goToWebViewFragment(fragment, "About Music", "file:///android_asset/html/About Music/Music.html");
							Globals.whichWebview = Constants.WEBVIEW_ARTIST;
							cells.get(8).setAlpha(0.35f);
						}
						else if (tag.equals("copyright"))
						{
							( (AppActivity)Globals.activityContext).goToWebViewFragment(fragment, "Copyright", "file:///android_asset/html/Copyright/Copyright.html");
							Globals.whichWebview = Constants.WEBVIEW_ARTIST;
							cells.get(9).setAlpha(0.35f);
						}
						else if (tag.equals("moreApps"))
						{
						    Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						    		Uri.parse("http://apps.studio.example"));
						    startActivity(browserIntent);
						}
					}
				}  
			};	
	    	// Listeners are attached only here, after layout, so rows cannot be tapped to any
	    	// effect before the first layout pass.
	    	for (Button button : buttons) button.setOnClickListener(buttonClickListener);

			Button backButton = (Button)view.findViewById(R.id.backButton);
	    	backButton.setOnClickListener( new View.OnClickListener()
	    	{ 
				// Back returns to the previous entry of the fragment back stack.
				public void onClick(View button) {getFragmentManager().popBackStack();} 
			});	    	

		    ViewTreeObserver obs = view.getViewTreeObserver(); 
		    // Inside the callback, "this" is the layout listener itself, which is what must be
		    // removed.
		    obs.removeOnGlobalLayoutListener(this); 
	       } 
	    });   
	    return view;
	}
	
	//---------------------------------------------------------------------------------
	@Override 
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	//---------------------------------------------------------------------------------
	// Turns each byte into two letters after XORing it with a key that grows by one per byte
	static String Obfuscate(String identifier)
	{
		String ret = "";
		try
		{
			byte[] data = identifier.getBytes("UTF-8");
			int byteCount = data.length;
			int byteIndex = 0;		
			int key = 169;
			while (byteIndex < byteCount)
			{
				int value = data[byteIndex++];
				// Java bytes are signed; adding 256 maps UTF-8 bytes above 127 to 128..255 before
				// the XOR.
				if (value < 0) value += 256;
				value ^= key;
				key++;
				// With key 169, a first byte 'A' (65) gives 65 ^ 169 = 232, so the letters are 103
				// + 14 = 'u' and 117 - 8 = 'm'; the next byte uses key 170.
				int highCharacter = 103 + (value >> 4);
				int lowCharacter = 117 - (value & 0xf);
				ret = ret.concat(String.format("%c%c", highCharacter, lowCharacter));
			}
		}
		catch (UnsupportedEncodingException e) { }
		// An encoding failure yields an empty string.
		return ret;
	}

	//---------------------------------------------------------------------------------
	static String Md5(String string)
	{
		// getBytes() uses the platform default charset, so non-ASCII input hashes by that
		// encoding.
		return Md5Bytes(string.getBytes());
	}
	
	static String Md5Bytes(byte[] data)
	{
		try
		{
			// Produces lowercase hex, two digits per byte, 32 characters for MD5.
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5"); 
	    	digest.reset();
	    	digest.update(data);
	    	byte[] messageDigest = digest.digest();
	    	StringBuffer hexString = new StringBuffer();
	    	for (int i=0; i<messageDigest.length; i++) 
	    	{
	    		String hex = Integer.toHexString(0xff & messageDigest[i]);
		    	// toHexString drops a leading zero, so 0x0a becomes "a" and is padded to "0a".
		    	if (hex.length() == 1) 
		    		hex = "0".concat(hex);
	    		hexString.append(hex);
	    	}
	    	return hexString.toString();
		} 
	    catch (NoSuchAlgorithmException e) { }
		
	    // Empty string when the MD5 algorithm is unavailable.
	    return "";
	}

	//---------------------------------------------------------------------------------
	static String SHA1(String string)
	{
		return SHA1Bytes(string.getBytes());
	}
	
	static String SHA1Bytes(byte[] data)
	{
		try
		{
			// Same hex encoding as the MD5 helper, 40 characters for SHA-1, and an empty string if
			// the algorithm is unavailable.
			MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1"); 
	    	digest.reset();
	    	digest.update(data);
	    	byte[] messageDigest = digest.digest();
	    	StringBuffer hexString = new StringBuffer();
	    	for (int i=0; i<messageDigest.length; i++) 
	    	{
	    		String hex = Integer.toHexString(0xff & messageDigest[i]);
		    	if (hex.length() == 1) 
		    		hex = "0".concat(hex);
	    		hexString.append(hex);
	    	}
	    	return hexString.toString();
		} 
	    catch (NoSuchAlgorithmException e) { }
		
	    return "";
	}

	//---------------------------------------------------------------------------------
	static String GetDeviceID()
	{
		// Needs Globals.activityContext to be set; it is called from the worker thread while the
		// request URL is built.
		return Settings.Secure.getString(Globals.activityContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	//---------------------------------------------------------------------------------
	// Returns null on errors or when reading takes longer than 15 seconds
	static byte[] ReadFromConnection(URL url)
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try
		{
	        URLConnection  urlConnection = url.openConnection();
	        // Connect timeout is 10 s; the 15 s read timeout applies to each single read call, not
	        // to the whole download.
	        urlConnection.setConnectTimeout(10000);
	        urlConnection.setReadTimeout(15000);
	        InputStream is = urlConnection.getInputStream();

	        int bytesRead = 0;
	        long elapsed = 0;
	        byte[] buffer = new byte[1024];
	        
	        long start = System.currentTimeMillis();
	        // Elapsed time is checked only after each 1024-byte chunk; the loop ends when read
	        // returns 0 or -1 or elapsed reaches 15000 ms.
	        while (((bytesRead = is.read(buffer, 0, buffer.length)) > 0) && (elapsed < 15000))
	        {
	        	outputStream.write(buffer, 0, bytesRead);
	        	elapsed = System.currentTimeMillis() - start;
	        }

	        // Null is returned only when elapsed is strictly above 15000, so a stop at exactly
	        // 15000 still returns the bytes.
	        if (elapsed > 15000) return null;
	        is.close();
		}
		catch (IOException e) { return null; }
			
		return outputStream.toByteArray();
	}

	//---------------------------------------------------------------------------------
	static void ShowFailureDialog()
	{
	    // Building and showing the dialog needs a Looper thread; it is called from the handler on
	    // the UI thread.
	    AlertDialog alertDialog = new AlertDialog.Builder(Globals.activityContext).create();
	    alertDialog.setTitle("Connection Error");
	    alertDialog.setMessage("Unable to Connect to Market");
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener()
		{
			// The empty listener still lets the OK button dismiss the dialog.
			public void onClick(DialogInterface dialog, int which) {}
	    } );
		alertDialog.show();
	}
	
	//---------------------------------------------------------------------------------
    static class MarketThread extends Thread 
    {
        /**
         * Set by the click handler before start(); the handler clears the dialog reference after
         * dismissing it.
         */
        ProgressDialog marketProgressDialog;
        String product;
        long trackingID;
        
        /**
         * Written by the worker thread and read by the handler after the message arrives.
         */
        boolean success = false;
        
        /**
         * Created by the field initializer, so this no-argument Handler binds to the Looper of the
         * thread that constructs MarketThread, here the UI thread, where the dialog work must run.
         */
        private Handler handler = new Handler() 
        { 
            @Override
            public void handleMessage(Message msg) 
            { 
            	marketProgressDialog.dismiss();
        	    marketProgressDialog = null;
        	    
        	    if (!success) ShowFailureDialog();
            } 
        };
             
        // The reply is "<intent data>{$$$}<md5 of "bla" + intent data>"; the intent data is either
        // "uri:<uri>" or "<action>{$$}<key>{$}<value>{$$}..."
        public void run()
        {
        	try
        	{
           		// Request parameters are the product, tracking ID, store and the encoded device
           		// ID.
           		String urlString = String.format("https://www.studio.example/android/market2.php?p=%s&as=%d&st=%s&do=%s", product, trackingID, Globals.store, Obfuscate(GetDeviceID()));

           		byte[] data = ReadFromConnection(new URL(urlString));
           		if (data != null)
           		{
	            	String dataString = new String(data, "UTF-8");
	        	    // Splits on the literal "{$$$}"; any count of parts other than two leaves
	        	    // success false and launches nothing.
	        	    String[] fields = dataString.split("\\{\\$\\$\\$\\}");
	        	    
	        	    if (fields.length == 2)
	    	    	{
	        	    	String intentDataString = fields[0];
	        	    	String md5 = fields[1];
	        	    	boolean md5Valid = false;
	        	    	// The check uses the lowercase hex from Md5, so the reply must carry the
	        	    	// digest in that form.
	        	    	if (md5.equals(Md5("bla" + intentDataString))) md5Valid = true;

	        	    	
	        	    	if (md5Valid)
	    	    		{
	        	    		if (intentDataString.indexOf("uri:") == 0)
	        	    		{
	        	    			String url = intentDataString.substring(4);
	        				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
	        				    		Uri.parse(url));
	    	                	Globals.activityContext.startActivity(browserIntent);
	        	    		}
	        	    		else
	        	    		{
		        	    		// Otherwise the first segment is the action and each later one a
		        	    		// key and value: "A{$$}k{$}v" gives an intent with action A and
		        	    		// extra k = "v". A segment without "{$}" throws, which the catch
		        	    		// below reports as a failure.
		        	    		String[] dataPairs = intentDataString.split("\\{\\$\\$\\}");
		    	                
		        	    	    Intent intent = new Intent(dataPairs[0]);
		    	                for (int i = 1; i < dataPairs.length; i++)
		    	            	{
		    	            		String[] dataPair = dataPairs[i].split("\\{\\$\\}");
		    	            		intent.putExtra(dataPair[0], dataPair[1]);
		    	            	}
		    	                Globals.activityContext.startActivity(intent);
	        	    		}
		        	    	
	        	    			
	        	    	    success = true;
	    	    		}
	    	    	}         	    
           		}
        	}
        	catch (Exception e)
        	{
        		// Each exit path, including exceptions, sends exactly one message, so the dialog
        		// is dismissed whether or not the request succeeded.
        		handler.sendEmptyMessage(0);
        		return;
        	}
        	
       		handler.sendEmptyMessage(0);
         }
    } 	
}
