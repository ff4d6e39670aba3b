/*
 * Shows a vehicle's live position on a local map page in a WebView by polling the server. onCreate
 * reads the imei and vehicle, shows a wait dialog, builds the TimerTask in getResult and schedules
 * it on a daemon Timer, first after 5 s and then every 10 s. Each run fetches the position off the
 * main thread, dismisses the dialog on the first run, and posts non-empty replies to h_Handler.
 * h_Handler passes them to the page's parse_tracking_data function. The task and the timer are
 * both cancelled on up navigation and in onDestroy.
 */
package com.example.gpsonline;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public class MapTracker extends AppCompatActivity {
	/**
	 * true makes the timer's thread a daemon, so it does not keep the process alive.
	 */
	private Timer mTimer= new Timer(true);
	TimerTask time = null;
	/**
	 * Stays true until the first poll completes, so the wait dialog is dismissed only once.
	 */
	private boolean run_flag = true;
	private ProgressDialog progressDialog;
	
    private WebView webView;
    
    private static final String MAP_URL = "file:///android_asset/BingTracker.html";
    private String imei = "0";
    private String vehicle = "";
    private int nOffsetCnt = 1;
   
   @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { 
			// The task is cancelled before the timer. A cancelled Timer accepts no new tasks, and
			// onDestroy repeats both calls, which has no further effect.
			time.cancel();
			mTimer.cancel();	
			this.finish();		
            return true;
        }
		return super.onOptionsItemSelected(item);
	}
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_view);
        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        vehicle = intent.getStringExtra("vehicle");
        
        ActionBar actionBar = getSupportActionBar(); 
		if (actionBar != null) { 
			actionBar.setDisplayHomeAsUpEnabled(true); 
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.tracking);
		}

    	progressDialog = ProgressDialog.show(this, "", "Please wait...", true, false);
    	
    	// getResult must run first because it assigns the task to time; scheduling a null task
    	// throws NullPointerException.
    	getResult();
    	// Delay 5000 ms, then period 10000 ms. A TimerTask can be scheduled only once.
    	mTimer.schedule(time,5000, 10000);
        setupWebView();

    }

    @Override
    protected void onDestroy() {
        time.cancel();
        mTimer.cancel();
        super.onDestroy();
    }

 
    private final Handler h_Handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);     
	
            String strResult = (String)msg.obj;
            if (strResult.length()>0)
            {       
            	// Both arguments go through JSONObject.quote, so quotes, pipes or newlines in the
            	// reply cannot break the JavaScript call.
            	String  strURL  = "parse_tracking_data("+JSONObject.quote(vehicle)+","+JSONObject.quote(strResult)+");";
                webView.evaluateJavascript(strURL, null);
                System.out.println(strURL);
            }
        }
    };
    
    private void setupWebView() {
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient(){
			@Override
        	public boolean onJsAlert(WebView view, String url, String message,JsResult result) {
        	return super.onJsAlert(view, url, message, result);
			}
		});
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        webView.loadUrl(MAP_URL);
    }
    
    // Builds the periodic task that polls the current position of the vehicle
    private void getResult()
    {
    	 time=new TimerTask(){  
    	        @Override  
    	        public void run() { 	        	  
    	            // Runs on the Timer's thread, which keeps the network call off the main
    	            // thread.
    	            String strResult  = loadData(imei);  
    	            if (run_flag){
    	            	progressDialog.dismiss();
	           	         	run_flag = false;
	                }   
    	            if (strResult.length()>0) {
	            	     Message msg = new Message();
	            		 msg.obj = strResult;
	            		 // h_Handler never reads what. Long.valueOf needs a numeric imei and
	            		 // throws NumberFormatException otherwise.
	            		 msg.what = Long.valueOf(imei).intValue();	         		  
	              	     h_Handler.sendMessage(msg);
    	            }

    	        }  
    	};    

    }
    
    private String loadData(String carID) {
    
	        // Only the vehicle id is sent; the reply is returned unparsed.
	        String strParams = "act=0&p1="+carID;
	        String strResult = WSUtil.getPDAServerData(strParams);
	        System.out.println(strResult);
		    return strResult;
    }
}
