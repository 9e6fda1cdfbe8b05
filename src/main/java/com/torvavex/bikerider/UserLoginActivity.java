/*
 * Signs a user in. isValidForm checks the mobile and password locally, then the submit listener
 * posts them to userlogin.php and reads the first object of the JSON array that comes back. On
 * success, the user's data goes into a new login session, the device id is reported and
 * MainActivity replaces the whole task. Each known failure code, a parse error or a network error
 * shows a Failed! dialog through the shared builder. The forgot-password and register links open
 * their screens, and only the register link closes this one.
 */
package com.torvavex.bikerider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a registered user in with mobile and password and opens MainActivity.
 */
public class UserLoginActivity extends AppCompatActivity {

    EditText editTextLoginMobile, editTextLoginPassword;
    Button buttonLoginSubmit;
    TextView textViewLoginForgotPassword, textViewLoginRegister;
    /**
     * Filled by isValidForm, already trimmed, and read by getParams when Volley sends the request.
     */
    String mobile = "", password = "";
    String url = MyConfig.URL + "userlogin.php";
    /**
     * One builder serves every dialog on this screen. Each use sets title and message again, so no
     * earlier text carries over.
     */
    AlertDialog.Builder builder;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        editTextLoginMobile = findViewById(R.id.editTextLoginMobile);
        editTextLoginPassword = findViewById(R.id.editTextLoginPassword);
        buttonLoginSubmit = findViewById(R.id.buttonLoginSubmit);
        textViewLoginForgotPassword = findViewById(R.id.textViewLoginForgotPassword);
        textViewLoginRegister = findViewById(R.id.textViewLoginRegister);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + MyConfig.FONT);
        editTextLoginMobile.setTypeface(typeface);
        editTextLoginPassword.setTypeface(typeface);
        buttonLoginSubmit.setTypeface(typeface);
        textViewLoginForgotPassword.setTypeface(typeface);
        textViewLoginRegister.setTypeface(typeface);

        builder = new AlertDialog.Builder(this);
        buttonListener();
        textViewListener();
    }

    public void textViewListener() {
        textViewLoginForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserLoginActivity.this, UserForgotPasswordActivity.class));
            }
        });

        textViewLoginRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserLoginActivity.this, UserRegisteration.class));
                // Finishing here means pressing back from registration does not return to login,
                // unlike the forgot-password link.
                finish();
            }
        });
    }

    public boolean isValidForm() {
        mobile = editTextLoginMobile.getText().toString().trim();
        // The password is trimmed too, so spaces at either end are never sent to the server.
        password = editTextLoginPassword.getText().toString().trim();

        String message = null;
        // Checks run in order and only the first failure is shown. For example, "98765" passes the
        // empty check but fails myMobileValid and shows Invalid mobile number.
        if (mobile.isEmpty()) {
            message = "Please enter mobile number";
        } else if (!MyConfig.myMobileValid(mobile)) {
            message = "Invalid mobile number";
        } else if (password.isEmpty()) {
            message = "Please enter your password";
        }
        if (message != null) {
            // The empty title clears any Failed! title left on the shared builder by an earlier
            // attempt.
            builder.setTitle("");
            builder.setMessage(message);
            MyConfig.myDialogDisplay(builder);
            return false;
        }
        return true;
    }

    public void myFailed(String message) {
        builder.setTitle("Failed!");
        builder.setMessage(message);
        MyConfig.myDialogDisplay(builder);
    }

    public void buttonListener() {
        buttonLoginSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidForm()) {
                    // The dialog cannot be cancelled, which keeps further submits out until a
                    // listener dismisses it.
                    progressDialog = ProgressDialog.show(UserLoginActivity.this, null, "processing...", false, false);
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            try {
                                // The reply must be a JSON array whose first element is an object
                                // with a code. Anything else raises JSONException and shows the
                                // generic failure.
                                JSONArray array = new JSONArray(response);
                                JSONObject object = array.getJSONObject(0);
                                String code = object.getString("code");
                                if (code.equalsIgnoreCase("success")) {
                                    SessionManager manager = new SessionManager(UserLoginActivity.this);
                                    // The reply uses the upper-case keys ID, NAME, MOBILE, EMAIL
                                    // and CREATED. A missing key throws before the session is
                                    // created.
                                    manager.createLoginSession(object.getString("ID"), object.getString("NAME"),
                                            object.getString("MOBILE"), object.getString("EMAIL"), object.getString("CREATED"));
                                    // This runs after createLoginSession because mysendDeviceId
                                    // reads the user id from SessionManager.
                                    MyConfig.mysendDeviceId(UserLoginActivity.this);
                                    Intent intent = new Intent(UserLoginActivity.this, MainActivity.class);
                                    // NEW_TASK with CLEAR_TASK removes this screen and every
                                    // screen behind it, so pressing back from MainActivity leaves
                                    // the app instead of returning to login.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (code.equalsIgnoreCase("not_exist")) {
                                    myFailed("You are not registered with us. Please sign up.");
                                } else if (code.equalsIgnoreCase("wrong_password")) {
                                    myFailed("Wrong password. Please try again.");
                                } else {
                                    myFailed("Sorry, something went wrong. Please try again.");
                                }
                            } catch (JSONException e) {
                                myFailed("Sorry, something went wrong. Please try again.");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                            myFailed("Sorry, something went wrong. Please try again.");
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("mobile", mobile);
                            params.put("password", password);
                            return params;
                        }
                    };

                    // A 30 second timeout and no retries, so a slow server leads to one failure
                    // dialog rather than a second login POST.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    MySingleton.myGetMySingleton(UserLoginActivity.this).myAddToRequest(stringRequest);
                }
            }
        });
    }
}
