/*
 * Lists every installed app that is not marked as a system app, other than this one, and rebuilds
 * the list on each resume; tapping a row opens the system's uninstall request for that package.
 * While the activity is alive it sets GlobalVar.runnedAppManager, and onDestroy clears it.
 */
package com.galronor.phonebooster;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps that the user can remove; a tap asks the system to uninstall one.
 */
public class AppManager extends AppCompatActivity {
    ListView listView;
    List<ProcessInfo> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        GlobalVar.runnedAppManager = true;

        listView = findViewById(R.id.app_manager_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes apps, the same list handed to the adapter in onResume, so rows
                // and packages line up.
                Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + apps.get(position).packageName));
                startActivity(i);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each return, so an app removed meanwhile leaves the list.
        apps = new ArrayList<>();
        PackageManager pm = getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // The FLAG_SYSTEM bit test keeps only apps not marked as system apps, and the own
            // package is left out so it cannot be offered for removal.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !app.packageName.equals(getPackageName()))
                apps.add(new ProcessInfo(pm.getApplicationLabel(app).toString(), app.packageName, pm.getApplicationIcon(app)));
        }
        // A fresh adapter on each resume replaces the previous contents of the list.
        listView.setAdapter(new ListAdapterBoostPhone(this, R.layout.list_item, apps));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalVar.runnedAppManager = false;
    }
}
