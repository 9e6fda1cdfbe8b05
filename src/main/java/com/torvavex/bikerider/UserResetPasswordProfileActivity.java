/*
 * Lets a signed-in user change their password: a form takes the old password, the new one and a
 * confirmation, and checks them locally before posting to the server. onCreate builds the screen
 * and calls submitForm, which only attaches the click listener. On each click, validPassword reads
 * the three fields into the shared string fields and checks them. Only if it passes is a Volley
 * POST queued, whose getParams sends those same fields with the session id. The JSON reply then
 * either finishes the screen, marks the old-password field, or shows a generic failure dialog.
 */
package com.torvavex.bikerider;

import android.app.ProgressDialog;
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

public class UserResetPasswordProfileActivity extends AppCompatActivity
{

    /**
     * Each input has a TextInputLayout holding its error text and an EditText holding its value;
     * errors are set on the layout, while focus goes to the EditText.
     */
    TextInputLayout textInputLayoutResetPasswordProfileOld;
    TextInputLayout textInputLayoutResetPasswordProfileNew;
    TextInputLayout textInputLayoutResetPasswordProfileConfirm;
    EditText editTextResetPasswordProfileOld;
    EditText editTextResetPasswordProfileNew;
    EditText editTextResetPasswordProfileConfirm;
    Button buttonResetPasswordProfileSubmit;
    ProgressDialog progressDialog;
    AlertDialog.Builder builder;
    /**
     * The three password strings start empty and are refilled by every validPassword call;
     * getParams reads oldPassword and newPassword from here when the request body is built.
     */
    String oldPassword = "";
    String newPassword = "";
    String newConfirmPassword = "";
    /**
     * Endpoint built by appending the script name to the shared base URL.
     */
    String url = MyConfig.URL + "userresetpasswordprofile.php";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reset_password_profile);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        SpannableString s = new SpannableString("Change Password");
        // The span covers the whole title, from index 0 to s.length(), so every character uses the
        // app font.
        s.setSpan(new TypefaceSpan(this, MyConfig.FONT), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);

        textInputLayoutResetPasswordProfileOld = findViewById(R.id.textInputLayoutResetPasswordProfileOld);
        textInputLayoutResetPasswordProfileNew = findViewById(R.id.textInputLayoutResetPasswordProfileNew);
        textInputLayoutResetPasswordProfileConfirm = findViewById(R.id.textInputLayoutResetPasswordProfileConfirm);
        editTextResetPasswordProfileOld = findViewById(R.id.editTextResetPasswordProfileOld);
        editTextResetPasswordProfileNew = findViewById(R.id.editTextResetPasswordProfileNew);
        editTextResetPasswordProfileConfirm = findViewById(R.id.editTextResetPasswordProfileConfirm);
        buttonResetPasswordProfileSubmit = findViewById(R.id.buttonResetPasswordProfileSubmit);
        // The font is loaded from assets/fonts/ and applied to the three layouts and the button,
        // so hints, labels and errors share it.
        Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/" + MyConfig.FONT);
        textInputLayoutResetPasswordProfileOld.setTypeface(myFont);
        textInputLayoutResetPasswordProfileNew.setTypeface(myFont);
        textInputLayoutResetPasswordProfileConfirm.setTypeface(myFont);
        buttonResetPasswordProfileSubmit.setTypeface(myFont);

        // One builder is kept for the whole activity and reused by every failure path, each of
        // which resets the title and message before display.
        builder = new AlertDialog.Builder(this);

        // Called last, because the listener it installs needs the button and all the fields found
        // above.
        submitForm();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, which gets an error
     * message and focus. Old password non-empty, new password non-empty, new password at least 6
     * characters, confirmation non-empty, then confirmation equal to new password. A field's error
     * is cleared only when it passes, so a stale error on a later field stays until validation
     * reaches it again.
     */
    public boolean validPassword()
    {
        // Values are trimmed before checking and sending, so "  abc123  " is accepted and sent as
        // "abc123", and an all-space entry counts as empty.
        oldPassword = editTextResetPasswordProfileOld.getText().toString().trim();
        newPassword = editTextResetPasswordProfileNew.getText().toString().trim();
        newConfirmPassword = editTextResetPasswordProfileConfirm.getText().toString().trim();

        // Comparing against "" with equalsIgnoreCase is simply an emptiness test; case plays no
        // part.
        if (oldPassword.equalsIgnoreCase(""))
        {
            textInputLayoutResetPasswordProfileOld.setError("Please enter old password");
            editTextResetPasswordProfileOld.setFocusableInTouchMode(true);
            editTextResetPasswordProfileOld.requestFocus();
            return false;
        }
        else
        {
            textInputLayoutResetPasswordProfileOld.setError(null);
            textInputLayoutResetPasswordProfileOld.setErrorEnabled(false);

            if (newPassword.equalsIgnoreCase(""))
            {
                textInputLayoutResetPasswordProfileNew.setError("Please enter new password");
                editTextResetPasswordProfileNew.setFocusableInTouchMode(true);
                editTextResetPasswordProfileNew.requestFocus();
                return false;
            }
            else
            {
                // Length is counted after trimming: "abc12" has 5 characters and is rejected,
                // while "abc123" passes.
                if (newPassword.length() < 6)
                {
                    textInputLayoutResetPasswordProfileNew.setError("Password must be at least 6 characters long");
                    editTextResetPasswordProfileNew.setFocusableInTouchMode(true);
                    editTextResetPasswordProfileNew.requestFocus();
                    return false;
                }
                else
                {
                    textInputLayoutResetPasswordProfileNew.setError(null);
                    textInputLayoutResetPasswordProfileNew.setErrorEnabled(false);

                    if (newConfirmPassword.equalsIgnoreCase(""))
                    {
                        textInputLayoutResetPasswordProfileConfirm.setError("Please re-enter new password");
                        editTextResetPasswordProfileConfirm.setFocusableInTouchMode(true);
                        editTextResetPasswordProfileConfirm.requestFocus();
                        return false;
                    }
                    else
                    {
                        // Case-sensitive comparison, unlike the emptiness checks: "Abc123" and
                        // "abc123" do not match.
                        if (!(newPassword.equals(newConfirmPassword)))
                        {
                            textInputLayoutResetPasswordProfileConfirm.setError("New password and confirm new password don't match");
                            editTextResetPasswordProfileConfirm.setFocusableInTouchMode(true);
                            editTextResetPasswordProfileConfirm.requestFocus();
                            return false;
                        }
                        else
                        {
                            textInputLayoutResetPasswordProfileConfirm.setError(null);
                            textInputLayoutResetPasswordProfileConfirm.setErrorEnabled(false);
                            return true;
                        }
                    }
                }
            }
        }
    }

    public void submitForm()
    {
        buttonResetPasswordProfileSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (validPassword())
                {
                    // The dialog cannot be cancelled, so the user cannot submit again until a
                    // Volley listener dismisses it.
                    progressDialog = ProgressDialog.show(UserResetPasswordProfileActivity.this, "Please wait...", "processing", false, false);

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Volley delivers this on the main thread; the dialog is dismissed
                            // first so that it closes even when parsing throws below.
                            progressDialog.dismiss();
                            try {
                                // The reply must be a JSON array whose first element has string
                                // "code" and "message" keys. An empty array or a missing key
                                // throws JSONException, which lands in the catch below.
                                JSONArray jsonArray = new JSONArray(response);
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");

                                if (code.equalsIgnoreCase("success"))
                                {
                                    Toast.makeText(UserResetPasswordProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                                    // On success the server's message is shown as a toast and the
                                    // screen closes.
                                    finish();
                                }
                                else if (code.equalsIgnoreCase("old_mismatch"))
                                {
                                    // A wrong old password clears that field and shows the
                                    // server's message on it, leaving the new password fields
                                    // filled in for a retry.
                                    editTextResetPasswordProfileOld.setText("");
                                    textInputLayoutResetPasswordProfileOld.setError(message);
                                    editTextResetPasswordProfileOld.setFocusableInTouchMode(true);
                                    editTextResetPasswordProfileOld.requestFocus();
                                }
                                else
                                {
                                    builder.setTitle("Failed!");
                                    builder.setMessage("Sorry, something went wrong. Please try again.");
                                    MyConfig.myDialogDisplay(builder);
                                }
                            } catch (JSONException e)
                            {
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
                    })
                    {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError
                        {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", SessionManager.getId());
                            map.put("oldPassword", oldPassword);
                            map.put("newPassword", newPassword);
                            return map;
                        }
                    };
                    // Queued through the app-wide request helper; the call returns at once and the
                    // result arrives in the listeners above.
                    MySingleton.myGetMySingleton(UserResetPasswordProfileActivity.this).myAddToRequest(stringRequest);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the up arrow is handled here, closing this screen; other items go to the default
        // handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
