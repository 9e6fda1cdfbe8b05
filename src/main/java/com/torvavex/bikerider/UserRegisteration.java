/*
 * Collects a new user's name, mobile, email and password, checks them on the device, and posts
 * them to the registration endpoint. On a success code it opens the mobile verification screen and
 * waits for a result under request code 1. When that screen returns RESULT_OK, getData fetches the
 * account record by mobile, saves it as the login session and opens MainActivity on a fresh task.
 * checkForm copies the inputs into the name, mobile, email and password fields, and both request
 * bodies read those fields, so validation has to run before either request is built. Server
 * failures are shown as dialogs, and duplicate-account codes are shown as field errors.
 */
package com.torvavex.bikerider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class UserRegisteration extends AppCompatActivity {

    Button buttonRegisterSubmit;
    EditText editTextRegisterName, editTextRegisterMobile, editTextRegisterEmail, editTextRegisterPassword, editTextRegisterConfirmPassword;
    TextView textViewRegisterSignIn;
    /**
     * Filled by checkForm with the trimmed inputs; getParams of both requests reads these fields
     * rather than the EditTexts.
     */
    String name, mobile, email, password, confirmPassword;
    String url = MyConfig.URL + "userregister.php";
    String urlGetData = MyConfig.URL + "userdata.php";
    /**
     * One builder serves every failure path, and each path sets its own title and message before
     * showing it, so no text is left over from an earlier failure.
     */
    AlertDialog.Builder builder;
    /**
     * Holds the dialog for whichever request is in flight; both the response and error callbacks
     * dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registeration);

        editTextRegisterName = findViewById(R.id.editTextRegisterName);
        editTextRegisterMobile = findViewById(R.id.editTextRegisterMobile);
        editTextRegisterEmail = findViewById(R.id.editTextRegisterEmail);
        editTextRegisterPassword = findViewById(R.id.editTextRegisterPassword);
        editTextRegisterConfirmPassword = findViewById(R.id.editTextRegisterConfirmPassword);
        buttonRegisterSubmit = findViewById(R.id.buttonRegisterSubmit);
        textViewRegisterSignIn = findViewById(R.id.textViewRegisterSignIn);

        // The font is loaded from assets once and applied to every text view on the form.
        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + MyConfig.FONT);
        editTextRegisterName.setTypeface(typeface);
        editTextRegisterMobile.setTypeface(typeface);
        editTextRegisterEmail.setTypeface(typeface);
        editTextRegisterPassword.setTypeface(typeface);
        editTextRegisterConfirmPassword.setTypeface(typeface);
        buttonRegisterSubmit.setTypeface(typeface);
        textViewRegisterSignIn.setTypeface(typeface);
        builder = new AlertDialog.Builder(this);
        // These calls only attach click listeners; no request runs until the submit button is
        // tapped.
        submitForm();
        textViewListener();
    }

    public void textViewListener() {

        textViewRegisterSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserRegisteration.this, UserLoginActivity.class));
                // Finishing removes the registration screen, so going back from login does not
                // return to it.
                finish();
            }
        });

    }


    /**
     * Reads and trims all five inputs into the fields, then checks them in form order and stops at
     * the first failure. The failing field gets an empty error marker and the reason appears in a
     * toast. For example, a valid name, mobile and email with password "abc12" fails the length
     * check (5 < 6) and returns false before the confirm field is looked at. Returns true only
     * when every check passes.
     */
    public boolean checkForm() {

        name = editTextRegisterName.getText().toString().trim();
        mobile = editTextRegisterMobile.getText().toString().trim();
        email = editTextRegisterEmail.getText().toString().trim();
        password = editTextRegisterPassword.getText().toString().trim();
        confirmPassword = editTextRegisterConfirmPassword.getText().toString().trim();

        if (name.isEmpty()) {
            // The empty error string only flags the field; the toast carries the actual wording.
            editTextRegisterName.setError("");
            Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
            return false;
        } else if (mobile.isEmpty()) {
            editTextRegisterMobile.setError("");
            Toast.makeText(this, "Please enter your mobile", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!MyConfig.myMobileValid(mobile)) {
            editTextRegisterMobile.setError("");
            Toast.makeText(this, "Invalid mobile number", Toast.LENGTH_SHORT).show();
            return false;
        } else if (email.isEmpty()) {
            editTextRegisterEmail.setError("");
            Toast.makeText(this, "Please enter your email address", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!MyConfig.myEmailValid(email)) {
            editTextRegisterEmail.setError("");
            Toast.makeText(this, "Invalid email address", Toast.LENGTH_SHORT).show();
            return false;
        } else if (password.isEmpty()) {
            editTextRegisterPassword.setError("");
            Toast.makeText(this, "Please enter your password", Toast.LENGTH_SHORT).show();
            return false;
        } else if (password.length() < 6) {
            editTextRegisterPassword.setError("");
            Toast.makeText(this, "Password must be at least 6 characters long", Toast.LENGTH_SHORT).show();
            return false;
        } else if (confirmPassword.isEmpty()) {
            editTextRegisterConfirmPassword.setError("");
            Toast.makeText(this, "Please re-enter your password", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!password.equals(confirmPassword)) {
            editTextRegisterConfirmPassword.setError("");
            Toast.makeText(this, "Password and confirm password don't match", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Attaches the submit handler. Each tap that passes checkForm opens a progress dialog and
     * queues one POST request.
     */
    public void submitForm() {

        buttonRegisterSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkForm()) {

                    // The last argument makes the dialog non-cancelable, so the user cannot
                    // dismiss it and tap again until a callback closes it.
                    progressDialog = ProgressDialog.show(UserRegisteration.this, null, "processing...", false, false);
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("registraion", response);
                            progressDialog.dismiss();
                            try {
                                // The reply must be a JSON array whose first object has a "code"
                                // key. A non-array body, an empty array or a missing code throws
                                // JSONException and ends in the catch block below.
                                JSONArray array = new JSONArray(response);
                                JSONObject object = array.getJSONObject(0);
                                String objCode = object.getString("code");
                                // Codes are matched ignoring case.
                                if (objCode.equalsIgnoreCase("reg_success")) {
                                    Intent intent = new Intent(UserRegisteration.this, VerifyMobileActivity.class);
                                    intent.putExtra("from", "register");
                                    intent.putExtra("mobile", mobile);
                                    // onActivityResult checks for request code 1 before loading
                                    // the account, and the "mobile" extra tells the verification
                                    // screen which number to verify.
                                    startActivityForResult(intent, 1);
                                } else if (objCode.equalsIgnoreCase("email_exists")) {
                                    String objMsg = object.getString("message");
                                    editTextRegisterEmail.setError(objMsg);
                                    editTextRegisterEmail.setFocusableInTouchMode(true);
                                    editTextRegisterEmail.requestFocus();
                                } else if (objCode.equalsIgnoreCase("mobile_exists")) {
                                    String objMsg = object.getString("message");
                                    editTextRegisterMobile.setError(objMsg);
                                    editTextRegisterMobile.setFocusableInTouchMode(true);
                                    editTextRegisterMobile.requestFocus();
                                } else {
                                    // Reading "message" throws JSONException when that key is
                                    // absent, which moves this case to the catch block's dialog.
                                    object.getString("message");
                                    builder.setTitle("Failed!");
                                    builder.setMessage("Sorry, something went wrong. Please try after sometimes.");
                                    MyConfig.myDialogDisplay(builder);
                                }
                            } catch (JSONException e) {
                                builder.setTitle("Failed!");
                                builder.setMessage("Sorry, something went wrong. Please try again.");
                                MyConfig.myDialogDisplay(builder);
                                e.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Reached on a network failure, a timeout or an HTTP error status.
                            progressDialog.dismiss();
                            builder.setTitle("Failed!");
                            builder.setMessage("Sorry, something went wrong. Please try again.");
                            MyConfig.myDialogDisplay(builder);
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("name", name);
                            params.put("mobile", mobile);
                            params.put("email", email);
                            params.put("password", password);
                            return params;
                        }
                    };

                    // A 30 second timeout with zero retries: a slow server produces one error
                    // callback after 30 seconds, and the POST is never resent.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    MySingleton.myGetMySingleton(UserRegisteration.this).myAddToRequest(stringRequest);

                }
            }
        });

    }


    /**
     * Only a RESULT_OK return from the request started with code 1 loads the account; a cancel or
     * any other result leaves the user on the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            getData();
        }
    }


    /**
     * Posts the mobile number kept from registration to the user data endpoint. On code "success"
     * it builds the login session from the returned fields. Any other code, a parse failure or a
     * network error sends the user to the login screen instead.
     */
    public void getData(){

        progressDialog = ProgressDialog.show(this, null, "processing", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlGetData, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("userreg",response);
                progressDialog.dismiss();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject myobj = jsonArray.getJSONObject(0);
                    // This comparison is case-sensitive, unlike the registration codes above.
                    if (myobj.getString("code").equals("success")) {
                        String userId = myobj.getString("ID");
                        String userName = myobj.getString("NAME");
                        String userMobile = myobj.getString("MOBILE");
                        String userEmail = myobj.getString("EMAIL");
                        String regDate = myobj.getString("CREATED");
                        // The session is saved and the device id is sent before MainActivity
                        // starts.
                        SessionManager manager = new SessionManager(UserRegisteration.this);
                        manager.createLoginSession(userId, userName, userMobile, userEmail, regDate);
                        MyConfig.mysendDeviceId(UserRegisteration.this);
                        Intent intent = new Intent(UserRegisteration.this, MainActivity.class);
                        // Clearing the task removes the registration and verification screens, so
                        // Back from the main screen cannot return to them.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // Unlike the success path, this start keeps the registration screen in the
                        // back stack.
                        startActivity(new Intent(UserRegisteration.this, UserLoginActivity.class));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    startActivity(new Intent(UserRegisteration.this, UserLoginActivity.class));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                error.printStackTrace();
                startActivity(new Intent(UserRegisteration.this, UserLoginActivity.class));
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> myMap = new HashMap<>();
                // Only the mobile number identifies the account in this lookup.
                myMap.put("mobile",mobile);

                return myMap;
            }
        };

        // Same 30 second, single-attempt policy as the registration request.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.myGetMySingleton(this).myAddToRequest(stringRequest);
    }


}
