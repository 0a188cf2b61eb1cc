/*
 * Lists processes found by ScanMemory in a ListView, with the scan run in an AsyncTask off the
 * main thread. When the scan ends, onPostExecute hides the progress bar, binds the list through
 * ListAdapterBoostPhone and shows the no-apps view if the list is empty. Button one opens
 * BoostPhoneSplash and closes this screen, and the back control just closes it.
 */
package com.galronor.phonebooster.BoostPhone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galronor.phonebooster.ListAdapterBoostPhone;
import com.galronor.phonebooster.MyAdWorker;
import com.galronor.phonebooster.ProcessInfo;
import com.galronor.phonebooster.R;
import com.galronor.phonebooster.ScanMemory;

import java.util.ArrayList;
import java.util.List;

public class BoostPhone extends AppCompatActivity {

    /**
     * Starts empty rather than null, so if startScan throws, onPostExecute still binds an empty
     * list and shows the no-apps view.
     */
    List<ProcessInfo> processInfos = new ArrayList<>();
    ScanMemory scanMemory;
    ProgressBar progressBar;
    ListView listView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_phone);

        progressBar = findViewById(R.id.boost_progressbar);
        scanMemory = new ScanMemory(this);
        listView = findViewById(R.id.boost_listview);

        findViewById(R.id.boost_button_one).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(BoostPhone.this, BoostPhoneSplash.class);
                startActivity(i);
                // Finishing here keeps this list out of the back stack once the boost flow starts.
                finish();
            }
        });

        findViewById(R.id.boost_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        new LoadPackages().execute();
        MyAdWorker.loadBannerIntoContainer(findViewById(R.id.boost_adcontainer), getString(R.string.admob_banner_id), this);
    }

    private void boostPhoneLoadAppsToList() {
        // Wraps whatever list processInfos holds at call time, so it must run after doInBackground
        // has replaced the field.
        ListAdapterBoostPhone adapter = new ListAdapterBoostPhone(this, R.layout.list_item, processInfos);
        listView.setAdapter(adapter);
    }

    class LoadPackages extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on a worker thread; the field is read again only in onPostExecute, on the
                // main thread, after this returns.
                processInfos = scanMemory.startScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            boostPhoneLoadAppsToList();
            if (processInfos.size() == 0) {
                findViewById(R.id.boost_no_apps).setVisibility(View.VISIBLE);
            }
        }

    }


}
