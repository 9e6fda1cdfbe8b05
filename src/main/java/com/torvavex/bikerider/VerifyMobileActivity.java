/*
 * Verifies a mobile number with a one-time code: the caller passes "from" and "mobile" extras, the
 * server texts the code, and the user types it back. onCreate may send the first code and attaches
 * the submit and resend listeners. Submit validates the field and posts mobile plus code to the
 * verify endpoint. The screen finishes with RESULT_OK only when the reply code is
 * "confirm_success". Sending a code is fire-and-forget: its reply and any error are ignored.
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

public class VerifyMobileActivity extends AppCompatActivity
{

    TextView textViewVerifyOTPText;
    TextInputLayout textInputLayoutVerifyOTP;
    EditText editTextVerifyOTP;
    Button buttonVerifyOTPSubmit;
    Button buttonVerifyOTPResendOTP;
    Toolbar toolbar;
    ProgressDialog progressDialog;
    AlertDialog.Builder builder;
    /**
     * mobile comes from the intent and is used by both requests, while otp is refilled by
     * isValidOTP before each verify request reads it.
     */
    String mobile = "";
    String otp = "";
    String from = "";
    /**
     * Two endpoints on the same base URL: one checks a code, the other sends one.
     */
    String verifyUrl= MyConfig.URL + "verifyotp.php";
    String sendOTPUrl= MyConfig.URL + "sendotp.php";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);

        // This screen puts its own toolbar in as the action bar, so getSupportActionBar below
        // returns that toolbar's wrapper.
        toolbar = findViewById(R.id.actionbarLayout);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The built-in title is hidden, so only the layout's own content shows in the bar.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        textViewVerifyOTPText = findViewById(R.id.textViewVerifyOTPText);
        textInputLayoutVerifyOTP = findViewById(R.id.textInputLayoutVerifyOTP);
        editTextVerifyOTP = findViewById(R.id.editTextVerifyOTP);
        buttonVerifyOTPSubmit = findViewById(R.id.buttonVerifyOTPSubmit);
        buttonVerifyOTPResendOTP = findViewById(R.id.buttonVerifyOTPResendOTP);
        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/" + MyConfig.FONT);
        textViewVerifyOTPText.setTypeface(myFont);
        editTextVerifyOTP.setTypeface(myFont);
        textInputLayoutVerifyOTP.setTypeface(myFont);
        buttonVerifyOTPSubmit.setTypeface(myFont);
        buttonVerifyOTPResendOTP.setTypeface(myFont);

        builder = new AlertDialog.Builder(this);

        // Both extras are read with no null check, so the starting intent must carry them; a
        // missing "from" would fail at the equalsIgnoreCase below.
        Bundle bundle = getIntent().getExtras();
        from = bundle.getString("from");
        mobile = bundle.getString("mobile");
        textViewVerifyOTPText.setText("Please enter 6-digit verification OTP. Just send to " + mobile);

        // Coming from "register", no OTP is sent when the screen opens. Every other caller sends
        // one here, once: a screen recreated after rotation keeps the OTP already sent.
        if (savedInstanceState == null && !(from.equalsIgnoreCase("register")))
        {
            sendOTP();
        }

        // Both calls only attach click listeners; no request is made until a button is pressed.
        verifyOTP();
        resendButtonListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void resendButtonListener()
    {
        // Each press sends a new code at once, with no waiting period and no progress dialog.
        buttonVerifyOTPResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                sendOTP();
            }
        });
    }

    /**
     * Checks only that the trimmed field is not empty; the 6-digit rule in the prompt is left for
     * the server to enforce.
     */
    public boolean isValidOTP()
    {
        otp = editTextVerifyOTP.getText().toString().trim();
        if (otp.isEmpty())
        {
            textInputLayoutVerifyOTP.setError("Please enter verification OTP");
            editTextVerifyOTP.setFocusableInTouchMode(true);
            editTextVerifyOTP.requestFocus();
            return false;
        }
        else
        {
            textInputLayoutVerifyOTP.setError(null);
            textInputLayoutVerifyOTP.setErrorEnabled(false);
            return true;
        }
    }

    public void verifyOTP()
    {
        buttonVerifyOTPSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (isValidOTP())
                {
                    // No title and not cancellable, which blocks repeat submits until a listener
                    // dismisses it.
                    progressDialog = ProgressDialog.show(VerifyMobileActivity.this, null, "processing...", false, false);
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, verifyUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response)
                        {
                            progressDialog.dismiss();
                            try {
                                // Expects a JSON array whose first element has a string "code";
                                // unlike the password screen, no "message" is read.
                                JSONArray jsonArray = new JSONArray(response);
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                String code = jsonObject.getString("code");

                                if (code.equalsIgnoreCase("confirm_success"))
                                {
                                    Intent intent = new Intent();
                                    // An empty intent marks the result as OK, so the caller learns
                                    // of success through the result code alone.
                                    VerifyMobileActivity.this.setResult(RESULT_OK, intent);
                                    finish();
                                }
                                else if (code.equalsIgnoreCase("wrong_otp"))
                                {
                                    // A wrong code only sets the field error; the entered text
                                    // stays for editing.
                                    textInputLayoutVerifyOTP.setError("Invalid OTP");
                                }
                                else
                                {
                                    // The field error is cleared before the dialog so an earlier
                                    // "Invalid OTP" does not stay on screen beside it.
                                    textInputLayoutVerifyOTP.setError(null);
                                    textInputLayoutVerifyOTP.setErrorEnabled(false);
                                    builder.setTitle("Failed!");
                                    builder.setMessage("Sorry, something went wrong. Please try again.");
                                    MyConfig.myDialogDisplay(builder);
                                }

                            } catch (JSONException e)
                            {
                                // A reply that is not the expected JSON shows the generic dialog,
                                // but any existing field error is left in place.
                                builder.setTitle("Failed!");
                                builder.setMessage("Sorry, something went wrong. Please try again.");
                                MyConfig.myDialogDisplay(builder);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            progressDialog.dismiss();
                            builder.setTitle("Failed!");
                            builder.setMessage("Sorry, something went wrong. Please try again.");
                            MyConfig.myDialogDisplay(builder);
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> map = new HashMap<>();
                            map.put("mobile", mobile);
                            map.put("otp", otp);
                            return map;
                        }
                    };
                    // Timeout is 30000 ms with 0 retries, so a slow verification fails after one
                    // attempt instead of being resent to the server.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    MySingleton.myGetMySingleton(VerifyMobileActivity.this).myAddToRequest(stringRequest);
                }
            }
        });
    }

    /**
     * Posts only the mobile number; both listeners are empty, so the user gets no sign that
     * sending failed. It uses the default retry policy, unlike verification.
     */
    public void sendOTP()
    {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, sendOTPUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("mobile", mobile);
                return map;
            }
        };
        MySingleton.myGetMySingleton(VerifyMobileActivity.this).myAddToRequest(stringRequest);
    }
}
