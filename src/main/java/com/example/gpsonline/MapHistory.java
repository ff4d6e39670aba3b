/*
 * Replays a vehicle's recorded track on a local map page shown in a WebView. onCreate reads the
 * imei, vehicle and time range from the intent, shows a wait dialog, loads the page and starts
 * RunnableHandler on a worker thread. That thread fetches the whole history once as '$'-separated
 * records, then every 200 ms posts the next record index to h_Handler while play_flag is set.
 * h_Handler parses that record and calls the page's draw_history function. play_flag, set by the
 * play and pause buttons, and exit_flag, set on up navigation and in onDestroy, control the loop.
 */
package com.example.gpsonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class MapHistory extends AppCompatActivity {
    private ProgressBar HistoryProgressBar;
    private Button btn_play, btn_pause;
    private WebView webView;
    /**
     * The worker loop reads this flag. Pausing stops the index from advancing but keeps the thread
     * alive.
     */
    private boolean play_flag = true;
    /**
     * Set by up navigation and by onDestroy; it ends the worker loop on its next pass.
     */
    private boolean exit_flag = false;

    private static final String MAP_URL = "file:///android_asset/BingHistory.html";
    private String imei = "0";
    private String vehicle = "";
    private String startTime = "";
    private String endTime = "";
    private ProgressDialog progressDialog;

    private int nOffsetCnt = 1;
    /**
     * Only the worker thread advances this index, and it is never reset, so playback runs through
     * the records once.
     */
    private int nPlayPos = 0;
    private String[] str_DataList = null;

   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { 
			exit_flag = true;
			this.finish();		
            return true;
        }
		return super.onOptionsItemSelected(item);
	}
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Intent intent = getIntent();
        // startTime and endTime must be non-null, since loadData splits them.
        imei = intent.getStringExtra("imei");
        startTime = intent.getStringExtra("startTime");
        endTime = intent.getStringExtra("endTime");
        vehicle = intent.getStringExtra("vehicle");
        
        ActionBar actionBar = getSupportActionBar(); 
		if (actionBar != null) { 
			actionBar.setDisplayHomeAsUpEnabled(true); 
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.history);
		}
		
        HistoryProgressBar = findViewById(R.id.pb_main_download);
        // This non-cancelable dialog is dismissed by the worker thread once the history has
        // arrived.
        progressDialog = ProgressDialog.show(this, "", "Please wait...", true, false);
    	
       setupWebView();
       
       btn_play = findViewById(R.id.btn_play);
       btn_play.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View v) {
        	   play_flag = true;
           }
        });
       
       btn_pause = findViewById(R.id.btn_pause);
       btn_pause.setOnClickListener(new View.OnClickListener(){
           @Override
           public void onClick(View v) {
        	   play_flag = false;
           }
        });
       
     	Thread QueryThread  = new Thread (new RunnableHandler());
     	QueryThread.start();

    }

    @Override
    protected void onDestroy() {
        exit_flag = true;
        super.onDestroy();
    }

    // Loads the history once, then steps through the points every 200 ms while playing
    class RunnableHandler implements Runnable {   
    	     @Override
			public void run() {
    	    	 String strResult  = loadData(imei, startTime, endTime);
    	    	 // '$' is escaped because split takes a regex. The record count becomes the
    	    	 // progress bar's maximum, and an empty reply still yields one empty record.
    	    	 str_DataList = strResult.split("\\$");
    	    	 HistoryProgressBar.setMax(str_DataList.length);
    	    	 progressDialog.dismiss();
	    		 while (!exit_flag){	 	 
	     	    	if (play_flag){
	     	    		  Message msg = new Message();
	     	    		  // what carries the record index, not a command code.
	     	    		  msg.what = nPlayPos;	     	  
	     	    		  h_Handler.sendMessage(msg);
	     	    		  nPlayPos++;
	     	    	}
	     	   
	     	    	// The 200 ms sleep also runs while paused, so the loop keeps checking both
	     	    	// flags.
	     	    	WSUtil.ks_delay(200); 
	     	   }
	     }
    } ;
    
    private final Handler h_Handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int nPos = msg.what;
            // Indices past the last record are dropped, so after the end the loop posts messages
            // that do nothing until exit_flag is set.
            if (nPos<str_DataList.length){
            	String[] curPos = str_DataList[nPos].split("\\|");
            	// Fields are '|' separated, and at least 12 are required: field 4 is longitude, 5
            	// latitude and 7 heading. A shorter record is not drawn but still advances the
            	// progress bar.
            	if (curPos.length>=12){
            		 String online_flag = "1";
            		 String lat = curPos[5];
            		 String lon = curPos[4];
            		 String speed = curPos[6];
            		 String car_angle = curPos[7];
                	 // JSONObject.quote wraps each value in double quotes and escapes it, so a
                	 // vehicle name containing quotes still forms a valid JavaScript string; for
                	 // example, lat 22.5 becomes "22.5". The online flag is always '1'.
                	 String strURL = "draw_history("+JSONObject.quote(lat)+","+JSONObject.quote(lon)+","+JSONObject.quote(car_angle)+",'"+online_flag+"',"+JSONObject.quote(vehicle)+");";
                	 System.out.println(strURL);
                	 webView.evaluateJavascript(strURL, null);
            	}
            	// Progress counts records handled, so index 0 shows 1.
            	HistoryProgressBar.setProgress(nPos+1);
            }
 
        }
    };
    
    private void setupWebView() {
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Once the page has loaded, the map is centred on fixed coordinates through a
            	// javascript: URL.
            	String  centerURL  = "javascript:centerAt("+ 40.43 +","+-74+")";
                webView.loadUrl(centerURL);
            }
        });
        webView.loadUrl(MAP_URL);

    }
    
    private String loadData(String imei, String begin, String end) {
    		 String[] strTimeList =  begin.split(" ");
    		 // A space between date and time becomes %20, so "day time" turns into "day%20time".
    		 // Only the first two space-separated parts are kept.
    		 begin = strTimeList[0]+(strTimeList.length > 1 ? "%20"+strTimeList[1] : "");
    		 
    		 strTimeList =  end.split(" ");
    		 end = strTimeList[0]+(strTimeList.length > 1 ? "%20"+strTimeList[1] : "");
    		 
		     String strParams = "act=1&p1=" + imei;
			 strParams = strParams + "&p2=" + begin;
			 strParams = strParams + "&p3=" + end;
					
			 Log.e("",strParams);
			 String strResult = WSUtil.getPDAServerData(strParams);
			 System.out.println("getPDAServerData=======>"+strResult);
			 return strResult;
    }


}
