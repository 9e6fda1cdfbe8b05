/*
 * Lets a user set a new password for the mobile number passed in the starting intent's "mobile"
 * extra. The submit handler runs isValidForm, which stores the trimmed passwords in fields, and
 * then posts the mobile and the password to the reset endpoint. A "success" code shows a toast and
 * restarts the login screen on a cleared task. Any other code, a malformed reply or a network
 * error shows a generic failure dialog.
 */
package com.torvavex.bikerider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserResetPasswordActivity extends AppCompatActivity {

    TextView textView5;
    TextInputLayout textInputLayoutResetPassword, textInputLayoutResetPasswordConfirm;
    EditText editTextResetPassword, editTextResetPasswordConfirm;
    Button buttonResetPassword;
    AlertDialog.Builder builder;
    /**
     * The fields start empty. onCreate replaces mobile, and isValidForm replaces both passwords.
     */
    String password = "", confirmPassword = "", mobile = "";
    String url = MyConfig.URL+"userresetpassword.php";
    ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reset_password);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString s = new SpannableString("Reset Password");
        // The span covers the whole title, from 0 to its length, so the app font applies to every
        // character of the action bar text.
        s.setSpan(new TypefaceSpan(this, MyConfig.FONT), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        textView5 = findViewById(R.id.textView5);
        textInputLayoutResetPassword = findViewById(R.id.textInputLayoutResetPassword);
        textInputLayoutResetPasswordConfirm = findViewById(R.id.textInputLayoutResetPasswordConfirm);
        editTextResetPassword = findViewById(R.id.editTextResetPassword);
        editTextResetPasswordConfirm = findViewById(R.id.editTextResetPasswordConfirm);
        buttonResetPassword = findViewById(R.id.buttonResetPassword);

        final Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + MyConfig.FONT);
        textView5.setTypeface(typeface);
        textInputLayoutResetPassword.setTypeface(typeface);
        textInputLayoutResetPasswordConfirm.setTypeface(typeface);
        editTextResetPassword.setTypeface(typeface);
        editTextResetPasswordConfirm.setTypeface(typeface);
        buttonResetPassword.setTypeface(typeface);

        builder = new AlertDialog.Builder(this);
        // getExtras() returns null when the intent carries no extras, so whatever starts this
        // screen has to supply the "mobile" extra.
        mobile = getIntent().getExtras().getString("mobile");
        buttonSubmit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this screen and returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks the new password first and then the confirmation, stopping at the first failure. The
     * failing field gets its error on the TextInputLayout and takes focus. A field that passes has
     * its error cleared and its error row disabled. For example, "secret1" and "secret2" pass the
     * first block (7 characters) and fail the match check.
     */
    public boolean isValidForm() {
        password = editTextResetPassword.getText().toString().trim();
        confirmPassword = editTextResetPasswordConfirm.getText().toString().trim();

        // After trimming, this is an emptiness test; a password made only of spaces also fails
        // here.
        if (password.equalsIgnoreCase("")) {
            textInputLayoutResetPassword.setError("Please enter password");
            editTextResetPassword.setFocusableInTouchMode(true);
            editTextResetPassword.requestFocus();
            return false;
        } else if (password.length() < 6) {
            textInputLayoutResetPassword.setError("Password must be at least 6 characters long");
            editTextResetPassword.setFocusableInTouchMode(true);
            editTextResetPassword.requestFocus();
            return false;
        } else {
            textInputLayoutResetPassword.setError(null);
            textInputLayoutResetPassword.setErrorEnabled(false);
        }

        if (confirmPassword.equalsIgnoreCase("")) {
            textInputLayoutResetPasswordConfirm.setError("Please re-enter password");
            editTextResetPasswordConfirm.setFocusableInTouchMode(true);
            editTextResetPasswordConfirm.requestFocus();
            return false;
        } else if (!password.equals(confirmPassword)) {
            textInputLayoutResetPasswordConfirm.setError("Password and confirm password don't match");
            editTextResetPasswordConfirm.setFocusableInTouchMode(true);
            editTextResetPasswordConfirm.requestFocus();
            return false;
        } else {
            textInputLayoutResetPasswordConfirm.setError(null);
            textInputLayoutResetPasswordConfirm.setErrorEnabled(false);
        }

        return true;
    }

    public void buttonSubmit() {

        buttonResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isValidForm()) {
                    // Non-cancelable, so the dialog stays up until the response or error callback
                    // dismisses it.
                    progressDialog = ProgressDialog.show(UserResetPasswordActivity.this, null, "processing...", false, false);
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            try {
                                // Expects the same reply shape as registration: an array whose
                                // first object holds "code". An empty array or a missing key goes
                                // to the catch block.
                                JSONArray array = new JSONArray(response);
                                JSONObject object = array.getJSONObject(0);
                                String objCode = object.getString("code");
                                if (objCode.equalsIgnoreCase("success")) {
                                    Toast.makeText(UserResetPasswordActivity.this, "Password has been changed successfully", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(UserResetPasswordActivity.this, UserLoginActivity.class);
                                    // Clearing the task removes this screen and the ones before
                                    // it, so Back from login cannot return to the reset form.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }else{
                                    builder.setTitle("Failed!");
                                    builder.setMessage("Sorry, something went wrong. Please try again.");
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
                            progressDialog.dismiss();
                            builder.setTitle("Failed!");
                            builder.setMessage("Sorry, something went wrong. Please try again.");
                            MyConfig.myDialogDisplay(builder);
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Volley reads this when it builds the body, so it sends the mobile
                            // from the intent and the password last validated by isValidForm.
                            Map<String, String> map = new HashMap<>();
                            map.put("mobile", mobile);
                            map.put("password", password);

                            return map;
                        }
                    };

                    // No retry policy is set here, so Volley's default timeout and retry settings
                    // apply instead of the 30 second, single-attempt policy used for registration.
                    MySingleton.myGetMySingleton(UserResetPasswordActivity.this).myAddToRequest(stringRequest);
                }

            }
        });


    }


}
