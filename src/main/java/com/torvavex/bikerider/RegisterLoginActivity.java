/*
 * Entry screen for a signed-out user. Two buttons drawn in MyConfig.FONT open the registration
 * screen or the login screen, and this screen stays underneath either one.
 */
package com.torvavex.bikerider;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Where a signed-out user lands: one button to register, one to log in.
 */
public class RegisterLoginActivity extends AppCompatActivity {

    Button buttonRegister, buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_login);

        buttonRegister = findViewById(R.id.buttonRegister);
        buttonLogin = findViewById(R.id.buttonLogin);

        // The font file must exist under assets/fonts for createFromAsset to load it.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + MyConfig.FONT);
        buttonRegister.setTypeface(typeface);
        buttonLogin.setTypeface(typeface);

        buttonListener();
    }

    public void buttonListener() {
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither button finishes this screen, so pressing back from registration or login
                // returns here.
                startActivity(new Intent(RegisterLoginActivity.this, UserRegisteration.class));
            }
        });

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterLoginActivity.this, UserLoginActivity.class));
            }
        });
    }
}
