/*
 * Sends one of two commands to a vehicle, picked from a two-item spinner. The spinner's position
 * is stored in m_nOperaType. Each press of the send button starts a new thread: SFCommandHandler
 * sends p2=0 for position 0, and CFCommandHandler sends p2=1 for position 1. When the server reply
 * is exactly "ok", the thread posts a message to SendCommandHandler, which shows the
 * commandsuccess toast on the main thread; for any other reply nothing is shown.
 */
package com.example.gpsonline;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AntitheftActivity extends AppCompatActivity {
    private Spinner spinner;
    private TextView view;
    private ArrayAdapter<String> adapter;
    private Button btn_send;
    private String str_carID = "";
    /**
     * Holds the spinner position: 0 for the set command, 1 for the cancel command.
     */
    private int m_nOperaType = 0;
    /**
     * The placeholders are overwritten in onCreate with the localized labels before the adapter is
     * built; the array is static, so all instances share it.
     */
    private static final String[] SelectList = {"0", "1"};

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_antitheft);

        // get car id
        Intent i = getIntent();
        str_carID = i.getStringExtra("id");

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.antitheftopt);
        }

        view = findViewById(R.id.spinnerText);
        spinner = findViewById(R.id.Spinner01);
        // Must run before the ArrayAdapter is created so that the spinner shows the localized
        // labels.
        SelectList[0] = getResources().getString(R.string.setantitheft);
        SelectList[1] = getResources().getString(R.string.cancelantitheft);
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, SelectList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        spinner.setVisibility(View.VISIBLE);
        view.setText(R.string.commandselect);

        btn_send = findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positions 0 and 1 exist, so each click starts exactly one command thread.
                if( m_nOperaType == 0 )
                {
                    Thread SFCommandThread = new Thread(new SFCommandHandler());
                    SFCommandThread.start();
                }
                else if( m_nOperaType == 1 )
                {
                    Thread CFCommandThread = new Thread(new CFCommandHandler());
                    CFCommandThread.start();
                }
            }
        });
    }

    /**
     * Runs on its own thread because getPDAServerData makes a network request.
     */
    class SFCommandHandler implements Runnable {
        public void run() {
            // act=4 with type=FD, the vehicle id in p1 and p2=0.
            String strParams = "act=4&type=FD&p1=" + str_carID + "&p2=0";
            String strResult = WSUtil.getPDAServerData(strParams);
            System.out.println(strResult);
            if( strResult.equals("ok") )
            {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isCommandError", true);
                message.setData(bundle);
                SendCommandHandler.sendMessage(message);
            }
        }
    }
    class CFCommandHandler implements Runnable {
        public void run() {
            // Same request as the set command but with p2=1.
            String strParams = "act=4&type=FD&p1=" + str_carID + "&p2=1";
            String strResult = WSUtil.getPDAServerData(strParams);
            System.out.println(strResult);
            if( strResult.equals("ok") )
            {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isCommandError", false);
                message.setData(bundle);
                SendCommandHandler.sendMessage(message);
            }
        }
    }

    /**
     * Created on the main thread with the activity, so the toast is shown there.
     */
    Handler SendCommandHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean bError = msg.getData().getBoolean("isCommandError");
                // The same commandsuccess toast is shown for each message, whichever command sent
                // it.
                Toast.makeText(AntitheftActivity.this, AntitheftActivity.this.getString(R.string.commandsuccess),
                        Toast.LENGTH_SHORT).show();
        }
    };

    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long id) {
            // The position matches the index in SelectList and is read on the next button press.
            m_nOperaType = position;
        }
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }
}
