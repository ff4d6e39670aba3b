/*
 * Shows the signed-in account's tracked devices as one expandable group fetched from a server,
 * refreshes it on a timer, and opens device screens for the row the user taps. onCreate calls
 * getResult to build the TimerTask and then schedules it, so that order matters: `time` is null
 * until getResult runs. Each timer run calls initLoad on the Timer thread, which queries WSUtil
 * and rebuilds groupData and childData, then posts `runnable` to mHandler so the list work happens
 * on the main thread. A tap on a child row stores its IMEI and name in `imei` and `vehicleName`,
 * and the bottom tab buttons read those fields when starting the next activity.
 */
package com.example.gpsonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ExListView extends AppCompatActivity{
	//group及child的键值
	private static final String G_TEXT1 = "g_text1";
	private static final String G_TEXT2 = "g_text2";
	private static final String C_TEXT1 = "c_text1";
	private static final String C_TEXT2 = "c_text2";
	private static final String C_TEXT3 = "c_text3";
 
	ExAdapter adapter;
	ExpandableListView exList;
	private RadioGroup main_tab;
	/**
	 * Static, so it is shared by all instances in the process; it is true until the first refresh
	 * builds the adapter.
	 */
	private static boolean isload=true;
	private ProgressDialog progressDialog;
	private Activity act;
	private String username;
	private Button  btn_title_right;
    /**
     * Message codes dispatched by mHandler.handleMessage.
     */
    private final static int  STATUS_CHANGE = 0;
    private final static int  ALARM_COME = 1;
    /**
     * A daemon Timer; its single background thread runs the `time` task.
     */
    private Timer mTimer=new Timer(true);
    TimerTask time = null;
    /**
     * Two comma-separated ids; initLoad uses the first unless it is "0", otherwise the second.
     */
    private String str_userid  = "0,0";
    /**
     * "0" means no device row has been tapped yet; the tab buttons refuse to navigate while it is
     * "0" or empty.
     */
    private String imei= "0";
	private String vehicleName= "";
	private Handler mHandler = null;
    /**
     * Incremented on the main thread by each refresh; getChildView forces a white row background
     * only while it is at most 1.
     */
    int count =0;
	//group数据
	List<Map<String, String>> groupData = new ArrayList<Map<String,String>>();
	//child数据
	List<List<Map<String,String>>> childData = new ArrayList<List<Map<String,String>>>();
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			exitConfirm();
			// exitConfirm only shows a non-blocking dialog, so isexit here holds what an earlier
			// confirmation set; the dialog's positive button finishes the activity itself.
			if (isexit) {
				this.onDestroy();  //系统退出
				System.exit(0);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list);
		Intent intent =getIntent();
		str_userid = intent.getStringExtra("id");
		username = intent.getStringExtra("username");
		// Requires the "username" extra; a null value would throw here. Lowercasing lets "Demo"
		// and "DEMO" match too.
		username = username.toLowerCase();
		if(username.equals("demo"))
		{
			// Makes initLoad take its second branch and send act=35 with p1 "0".
			str_userid = "0,0";
		}
		// 添加ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// 显示ActionBar的Up按钮
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.userlist);
		}
		act = this;
		// Indeterminate and not cancelable; only the first run of `runnable` dismisses it.
		progressDialog = ProgressDialog.show(this, "", "Please wait...",
				true, false);
		
		// Created on the main thread, so handleMessage runs on the UI thread and can touch the
		// adapter.
		mHandler  =  new  Handler()  {
   			@Override
			public  void  handleMessage(Message msg) {
				switch  (msg.what)  {
   				case  STATUS_CHANGE:
   					updateUI(msg.obj); // 根据Message对象更新UI
   					break ;
   				case  ALARM_COME:
					updateAlarm(msg.obj); // 根据Message对象更新UI
					break ;
   				}
			}
		};

		getResult();
		// First refresh after 1000 ms, then every 1000*60*5 = 300000 ms (five minutes).
		mTimer.schedule(time,1000, 1000*60*5);
		main_tab  = findViewById(R.id.main_tab);
		//设置主将tab按钮的监听事件，使用匿名类注册一个RadioGroup.OnCheckedChangeListener对象
		main_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				Log.i("Change--------->", checkedId+"");
				Intent i;
				//再次判断用户选中了哪个按钮
				switch (checkedId)
				{
					case R.id.radio_button2:
						if ((imei != "")&&(imei != "0"))
						{
							i = new Intent(ExListView.this, MapTracker.class);
							i.putExtra("imei", imei);
							i.putExtra("vehicle", vehicleName);
							startActivity(i);
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									"No data or device not selected", Toast.LENGTH_SHORT).show();
						}
						// Clearing the check makes each tab a one-shot button that can be pressed
						// again; the resulting -1 callback matches no case.
						group.clearCheck();
						break;
					case R.id.radio_button3:
						if ((imei != "")&&(imei != "0"))
						{
							i = new Intent(ExListView.this, HistorySet.class);
							i.putExtra("imei", imei);
							i.putExtra("vehicle", vehicleName);
							startActivity(i);
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									"No data or device not selected", Toast.LENGTH_SHORT).show();
						}
						group.clearCheck();
						break;
					case R.id.radio_button4:
						if ((imei != "")&&(imei != "0"))
						{
							i = new Intent(ExListView.this, MoreActivity.class);
							// MoreActivity receives the IMEI under the key "id", not "imei".
							i.putExtra("id", imei);
							i.putExtra("vehicle", vehicleName);
							startActivity(i);
						}
						else
						{
								Toast.makeText(getApplicationContext(),
										"No data or device not selected", Toast.LENGTH_SHORT).show();
						}
						group.clearCheck();
						break;
					case R.id.radio_button_alarm:
						if ((imei != "")&&(imei != "0"))
						{
							i = new Intent(ExListView.this, AlarmListActivity.class);
							i.putExtra("vehicle", vehicleName);
							i.putExtra("id", imei);
							startActivity(i);
						}
						else
						{
							Toast.makeText(getApplicationContext(),
									"No data or device not selected", Toast.LENGTH_SHORT).show();
						}
						group.clearCheck();
						break;
				}
			}
		});
		Thread AlarmThread = new Thread(new AlarmQueryRunnable());
		AlarmThread.start();
	}
 
	/**
	 * Only builds the task; it runs when the timer fires. Its run method executes on the Timer
	 * thread, so the network call stays off the main thread.
	 */
	private void getResult()
	{
		time = new TimerTask()
		{
			@Override
			public void run() {
				Log.i("count----->", count+"");
				initLoad(str_userid);// 查询组及联系人数据
				mHandler.post(runnable);
			}
		};
	}

	/**
	 * Builds exactly one group (the "my devices" caption, id "-1") and one matching child list,
	 * which keeps groupData and childData the same length. Example: "12,0" sends "act=9&p1=12";
	 * "0,7" sends "act=35&p1=7". If the first part is "0" there must be a second part, or
	 * userid_list[1] throws.
	 */
	private void initLoad( String str_id)
	{
			String str_cmd;
			String []userid_list =  str_id.split(",");
			if(!userid_list[0].equals("0"))
			{
				str_cmd = "act=9&p1=" + userid_list[0] ;
			}
			else
			{
				str_cmd = "act=35&p1=" + userid_list[1] ;
			}
			
			//执行查询
			String strResult = WSUtil.getPDAServerData(str_cmd);
			System.out.println(strResult);
			// Records are separated by '$' and fields by '|'.
			String []data_list = strResult.split("\\$");
			//添加父item
			if(data_list.length > 0)
			{
				// New list objects are assigned rather than cleared, so the adapter keeps its old
				// lists until updateUI hands these in.
				groupData = new ArrayList<Map<String,String>>();
				childData = new ArrayList<List<Map<String,String>>>();
			}
			Map<String, String> curGroupMap = new HashMap<String, String>();
			groupData.add(curGroupMap);
			//获取值
			String strCaption = getString(R.string.mydevices);
			curGroupMap.put(G_TEXT1, strCaption);
			curGroupMap.put(G_TEXT2, "-1");
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			//解析查询结果
			for(int i=0; i<data_list.length; i++)
			{
				String strRecord = data_list[i];
				System.out.println("=======record:"+strRecord);
				String []curPos = strRecord.split("\\|");
				// Records with fewer than five fields are skipped; only fields 0 to 2 are read.
				// For example, "123|Truck|1|a|b" gives IMEI "123", name "Truck" and the online
				// label, because field 2 equals "1".
				if(curPos.length >= 5)
				{
					//读取信息
					String car_id = curPos[0];
					String car_name = curPos[1];
					String online_flag = getString(curPos[2].equals("1") ? R.string.online : R.string.offline);
					Map<String, String> curChildMap = new HashMap<String, String>();
					children.add(curChildMap);
					curChildMap.put(C_TEXT1, car_id); //IMEI
					curChildMap.put(C_TEXT2, car_name);
					curChildMap.put(C_TEXT3, online_flag);
				}
			}
			
			childData.add(children);
			
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of leaving at once.
		if(keyCode == KeyEvent.KEYCODE_BACK)  {
			exitConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.exit(0);
	}
	
	/**
	 * Set to true only by the exit dialog's positive button.
	 */
	private boolean isexit = false;//标记是否退出
	/**
	 * 退出
	 */
	private void exitConfirm() {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(R.string.confirmMsg)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}})
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					isexit = true;
					ExListView.this.finish();
				}})
			.show();
	}
	/**
	 * Posts STATUS_CHANGE to the main-thread handler. updateUI ignores msg.obj and reads the
	 * fields directly.
	 */
	private void sendMessageToUpdateUI(List<Map<String, String>> groupData){  
       Message msg = new Message();  
       msg.what = STATUS_CHANGE;  
       msg.obj = groupData;  
       mHandler.sendMessage(msg);   
    } 
	private void updateUI (Object   groupVector)
	{
		// The adapter is non-null here: the first run of `runnable` creates it before sending the
		// first STATUS_CHANGE.
		adapter.update(groupData, childData);
		adapter.notifyDataSetChanged();
	}
	private void updateAlarm (Object   AlarmVector)
	{

	}
	/**
	 * Runs on the main thread through mHandler.post. The first run dismisses the dialog, creates
	 * the adapter and expands group 0, which is the single devices group. Every run then queues
	 * STATUS_CHANGE, so the adapter gets the new lists on a later handler pass, after this method
	 * returns.
	 */
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run() {
			count++;
			if(isload == true)
			{
				progressDialog.dismiss();
				isload = false;
				adapter = new ExAdapter(act,ExListView.this,groupData,childData);
				exList = findViewById( R.id.list);
				exList.setAdapter(adapter);
				// Hides the default arrow; getGroupView draws its own expand icon in R.id.tubiao.
				exList.setGroupIndicator(null);
				exList.expandGroup(0);
				
			}
			else
			{
						HandlerThread handlerThread= new  HandlerThread("handler_thread") ;  
						handlerThread.start();  
						Handler handler = new UpdateGroupHandler(handlerThread.getLooper());  
						Message msg = handler.obtainMessage();  
						msg.sendToTarget();  
				
			}
			sendMessageToUpdateUI(groupData);
		
		}
	};
	class UpdateGroupHandler extends Handler {  
	  
		public UpdateGroupHandler(){}  
	      
	    public UpdateGroupHandler(Looper looper){  
	        super(looper);  
	    }  
	      
	    @Override
	    public void handleMessage(Message msg){  
	        System.out.println("========\ufffd\ufffd\ufffd\u0778\ufffd\ufffd\u00ba\ufffd,\u02e2\ufffd\ufffdlistview=========");  
	        ExAdapter dbAdapter = new ExAdapter(ExListView.this);  
	        dbAdapter.update(groupData, childData);  
	    }  
	} 
	class AlarmQueryRunnable implements Runnable
	{
		@Override
		public void run()
		{
			while(true)
			{
				WSUtil.ks_delay(90000);
			}
		}
	};

	/**
	 * Both lists are read through the fields set by the constructor or by update(). Group and
	 * child ids are their positions. Views are inflated through the outer activity's
	 * getSystemService, not through layoutInflater.
	 */
	class ExAdapter extends BaseExpandableListAdapter
	{
		/**
		 * The last tapped child row. It is shown light gray, and the row tapped before it is reset
		 * to white.
		 */
		private View selectedView = null;
		Activity activity;
		LayoutInflater layoutInflater;
		List<Map<String, String>> groupData;
		List<List<Map<String, String>>> childData;
		ExListView exlistview;

		public ExAdapter(ExListView elv) {
			exlistview = elv;
		}

		/**
		 *
		 * @param hostActivity	the activity hosting this adapter
		 * @param context
		 * @param groupData holds the datas of the father items
		 * @param childData holds the datas of the child items
		 */
		public ExAdapter(Activity hostActivity, Context context, List<Map<String, String>> groupData,
						 List<List<Map<String, String>>> childData)
		{
			activity = hostActivity;
			layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			this.groupData = groupData;
			this.childData = childData;
		}

		public void update(List<Map<String, String>> groupData, List<List<Map<String, String>>> childData){
			this.groupData = groupData;
			this.childData = childData;
		}
		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded , View convertView, ViewGroup parent)
		{
			String id = groupData.get(groupPosition).get(G_TEXT2).toString();
			if (convertView == null) {
				// 取得父条目的layout
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.member_listview, null);
			}
			// Any exception while binding is logged, and the view is still returned.
			try
			{
				TextView title = convertView.findViewById(R.id.content_001);
				title.setText(getGroup(groupPosition).toString());
				ImageView image = convertView.findViewById(R.id.tubiao);
				// Icon btn_browser2 when expanded, btn_browser when collapsed; the "-1" id parses
				// and is only logged.
				if(isExpanded)
				{
					Log.d("uid------------->", Integer.parseInt(id)+"");
					image.setBackgroundResource(R.drawable.btn_browser2);
				}
				else
				{
					image.setBackgroundResource(R.drawable.btn_browser);
				}
			} catch (Exception e)
			{
				Log.e("Ex-------->", e.getMessage());
			}
			return convertView;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return groupData.get(groupPosition).get(G_TEXT1).toString();
		}

		@Override
		public int getGroupCount()
		{
			return groupData.size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			String id = groupData.get(groupPosition).get(G_TEXT2).toString();
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.member_childitem, null);
			}
			try
			{
				final TextView title = convertView.findViewById(R.id.child_text);
				// Name (C_TEXT2) goes to child_text and the status label (C_TEXT3) to child_text2;
				// the IMEI (C_TEXT1) is kept for the click handler.
				title.setText(childData.get(groupPosition).get(childPosition).get(C_TEXT2).toString());

				TextView title2 = convertView.findViewById(R.id.child_text2);
				title2.setText(childData.get(groupPosition).get(childPosition).get(C_TEXT3).toString());
				final String ids = childData.get(groupPosition).get(childPosition).get(C_TEXT1).toString();
				// The first fill runs with count 1, so rows start white. On later refreshes count
				// is 2 or more, and reused rows keep their current color, including the gray
				// highlight.
				if (count <= 1)convertView.setBackgroundColor(Color.WHITE);
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.setBackgroundColor(Color.LTGRAY);
						if(selectedView != null) selectedView.setBackgroundColor(Color.WHITE);
						selectedView = v;
						//备份当前选择设备的IMEI
						imei = ids;
						vehicleName = title.getText().toString();
						System.out.println("imei:"+imei+"CarName:"+vehicleName);
					}
				});
			} catch (Exception e)
			{
				Log.e("TAG---------->", e.getMessage());
			}
			return convertView;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return childData.get(groupPosition).get(childPosition).get(C_TEXT1).toString();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Relies on childData having one list per group; initLoad adds one of each.
			return childData.get(groupPosition).size();
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, so they stay the same only while the list order does.
			return true;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
	} 
 
}
