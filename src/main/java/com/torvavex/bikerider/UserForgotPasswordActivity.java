/*
 * Takes a mobile number, checks it, and posts it to the userforgotpassword endpoint. On a success
 * reply it starts VerifyMobileActivity for a result with from="forgot". When that activity returns
 * RESULT_OK, it opens UserResetPasswordActivity with the same number. The mobile field set by
 * isValidForm is read by getParams, the response handler and onActivityResult, so validation has
 * to run before each request.
 */
package com.torvavex.bikerider;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserForgotPasswordActivity extends AppCompatActivity{

    TextView textView4;
    EditText editTextForgotPasswordMobile;
    Button buttonForgotPasswordSubmit;
    ProgressDialog progressDialog;
    String url= MyConfig.URL + "userforgotpassword.php";
    AlertDialog.Builder builder;
    /**
     * Holds the last trimmed input. Only isValidForm updates it.
     */
    String mobile="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_forgot_password);

        ActionBar actionBar= getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString spannableString= new SpannableString("Forgot Password");
        // The span covers the whole title, from 0 to its length, so all of it uses the app font.
        spannableString.setSpan(new TypefaceSpan(this,MyConfig.FONT),0,spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannableString);

        textView4=findViewById(R.id.textView4);
        editTextForgotPasswordMobile=findViewById(R.id.editTextForgotPasswordMobile);
        buttonForgotPasswordSubmit=findViewById(R.id.buttonForgotPasswordSubmit);

        // The font is loaded from the assets folder under "fonts/" followed by the name in
        // MyConfig.FONT.
        Typeface typeface= Typeface.createFromAsset(getAssets(),"fonts/"+MyConfig.FONT);
        textView4.setTypeface(typeface);
        editTextForgotPasswordMobile.setTypeface(typeface);
        buttonForgotPasswordSubmit.setTypeface(typeface);

        // One builder is shared by every dialog. Each path sets both the title and the message
        // before showing, so text from an earlier dialog never carries over.
        builder= new AlertDialog.Builder(this);
        buttonListener();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The action-bar Up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isValidForm(){

        // Trimming means input made only of spaces counts as empty.
        mobile= editTextForgotPasswordMobile.getText().toString().trim();

        if(mobile.isEmpty()){
            builder.setTitle("");
            builder.setMessage("Please enter mobile number");
            MyConfig.myDialogDisplay(builder);
            return false;
        }

        // The number format rule lives in MyConfig.myMobileValid. This check runs only once the
        // input is non-empty.
        if(!MyConfig.myMobileValid(mobile)){
            builder.setTitle("");
            builder.setMessage("Invalid mobile number");
            MyConfig.myDialogDisplay(builder);
            return false;
        }

        return true;
    }


    public void buttonListener(){
        buttonForgotPasswordSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isValidForm()){
                    // The dialog is not cancelable, so it blocks further taps until a listener
                    // dismisses it, and both the success and error listeners do.
                    progressDialog=ProgressDialog.show(UserForgotPasswordActivity.this,null,"Processing...",false,false);
                    StringRequest req= new StringRequest(StringRequest.Method.POST,url,new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            try {
                                JSONArray ja= new JSONArray(response);
                                JSONObject job= ja.getJSONObject(0);
                                // A "success" code continues to verification, "not_exist" asks the
                                // user to sign up, and any other code shows a generic failure.
                                String code= job.getString("code");
                                if(code.equalsIgnoreCase("success")){
                                    Intent intent= new Intent(UserForgotPasswordActivity.this,VerifyMobileActivity.class);
                                    intent.putExtra("from","forgot");
                                    intent.putExtra("mobile",mobile);
                                    // Request code 1 is the one onActivityResult matches.
                                    startActivityForResult(intent,1);
                                }else if(code.equalsIgnoreCase("not_exist")){
                                    builder.setTitle("Failed!");
                                    builder.setMessage("You are not registered with us. Please sign up.");
                                    MyConfig.myDialogDisplay(builder);
                                }else {
                                    builder.setTitle("Failed!");
                                    builder.setMessage("Sorry, something went wrong. Please try after sometimes.");
                                    MyConfig.myDialogDisplay(builder);
                                }
                            } catch (JSONException e) {
                                // Reached when the body is not a JSON array, the array is empty,
                                // or "code" is missing.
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
                    }
                    ){
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String,String> map= new HashMap<>();
                            // The field is read when Volley sends the request, which is after
                            // isValidForm has set it.
                            map.put("mobile",mobile);
                            return map;
                        }
                    };

                    // The request goes onto the app-wide queue and its listeners run on the main
                    // thread.
                    MySingleton.myGetMySingleton(UserForgotPasswordActivity.this).myAddToRequest(req);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled verification or any other request code is ignored, and the user stays on this
        // screen.
        if(requestCode==1 && resultCode==RESULT_OK){
            Intent intent= new Intent(this,UserResetPasswordActivity.class);
            intent.putExtra("mobile",mobile);
            // This activity is not finished, so Back from the reset screen returns here.
            startActivity(intent);
        }
    }
}
