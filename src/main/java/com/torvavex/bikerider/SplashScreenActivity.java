/*
 * Shows a splash layout and wipes the stored session whenever the installed version code differs
 * from the one last recorded. After two seconds it opens MainActivity if the user is logged in, or
 * RegisterLoginActivity if not, and finishes itself.
 */
package com.torvavex.bikerider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity{

    SessionManager sessionManager;
    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Constructing this also assigns SessionManager's static preferences for any static
        // getters used later.
        sessionManager= new SessionManager(this);
        try {
            PackageInfo pckInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            int versionCode = pckInfo.versionCode;
            SharedPreferences settings = getSharedPreferences("version", MODE_PRIVATE);
            // With no stored value the default is 0, so a fresh install with a nonzero version
            // code also takes the clear branch.
            int oldVersioncode = settings.getInt("versioncode", 0);

            // Clear the stored session whenever the app version changes
            if (versionCode != oldVersioncode) {
                // This removes the login flag, so the delayed check below goes to the login screen
                // after an update.
                sessionManager.clearSession();
                settings = getSharedPreferences("version", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("versioncode", versionCode);
                editor.commit();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // isLoggedIn is read when this runs, 2000 ms later, after any clear above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if(sessionManager.isLoggedIn()){
                    intent= new Intent(SplashScreenActivity.this,MainActivity.class);
                }else{
                    intent= new Intent(SplashScreenActivity.this,RegisterLoginActivity.class);
                }
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back does not return to it.
                finish();

            }
        }, 2000);

    }
}
