/*
 * Collects a scheduled booking and posts it to the server. onCreate reads the trip details from
 * the launching intent's extras and wires listeners for the date and time pickers, the received-by
 * radio group and the Book button. It then shows a confirmation dialog with the vehicle, fare and
 * route, and prefills the sender contact from the session. The pickers store server-format date
 * and time in fields while the text boxes show readable forms. Pressing Book runs checkForm, which
 * copies the inputs into fields, and only if that passes are they all sent as form parameters in a
 * Volley POST.
 */
package com.torvavex.bikerider;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookLaterActivity extends AppCompatActivity {
    EditText editTextBookLaterDate,editTextBookLaterTime,editTextBookLaterGoodsType,editTextBookLaterGoodsQuantity,
            editTextBLReceiverContact,editTextBLSenderContact;
    RadioGroup radioGroupReceiverBookLater;
    Button buttonBookLaterBook;
    /**
     * All start as empty strings, so checkForm's isEmpty tests and the dateTime join work before
     * the user enters anything. checkForm fills goodsType through sederContact and dateTime, the
     * radio listener fills receivedBy, and the rest come from the intent extras.
     */
    String dateTime="",goodsType="",quantity="",receiverContact="",sederContact="",vehicleType="",selectedVehicle="",
            estimateFare="",receivedBy="";
    String from="",drop="",fromLat="",fromLng="",dropLat="",dropLng="",distance="",city="",state="";
    /**
     * Server-format values written by the picker callbacks, kept apart from the readable text
     * shown in the date and time boxes; an empty value means nothing has been picked yet.
     */
    String date="",time="";
    String url=MyConfig.URL+"booklater.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_later);
        //for actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        SpannableString titleFont=new SpannableString("Book Later");
        titleFont.setSpan(new TypefaceSpan(this, MyConfig.FONT), 0, titleFont.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(titleFont);

        editTextBookLaterDate=findViewById(R.id.editTextBookLaterDate);
        editTextBookLaterTime=findViewById(R.id.editTextBookLaterTime);

        editTextBookLaterGoodsType=findViewById(R.id.editTextBookLaterGoodsType);
        editTextBookLaterGoodsQuantity=findViewById(R.id.editTextBookLaterGoodsQuantity);

        editTextBLReceiverContact=findViewById(R.id.editTextBLReceiverContact);
        editTextBLSenderContact=findViewById(R.id.editTextBLSenderContact);

        radioGroupReceiverBookLater=findViewById(R.id.radioGroupReceiverBookLater);

        buttonBookLaterBook=findViewById(R.id.buttonBookLaterBook);

        //Custom font
        Typeface typeface=Typeface.createFromAsset(getAssets(),"fonts/"+MyConfig.FONT);
        buttonBookLaterBook.setTypeface(typeface);

        // The extras must be read before showBookingDialog, which displays vehicleType,
        // estimateFare, from and drop.
        Bundle bundle=getIntent().getExtras();
        from=bundle.getString("from");
        drop=bundle.getString("drop");
        fromLat=bundle.getString("fromLat");
        fromLng=bundle.getString("fromLng");
        dropLat=bundle.getString("dropLat");
        dropLng=bundle.getString("dropLng");
        vehicleType=bundle.getString("vehicleType");
        selectedVehicle=bundle.getString("selectedVehicle");
        estimateFare=bundle.getString("estimateFare");
        distance=bundle.getString("distance");
        city=bundle.getString("city");
        state=bundle.getString("state");

        // Only listeners are registered here; nothing is checked or sent until the user presses
        // Book.
        radioButtonListener();

        myClickListener();

        showBookingDialog();

        setData();

        sendBookingData();

    }

    public void showBookingDialog(){
        //Alert Dialog for confirming booking
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
        LayoutInflater inflater=(LayoutInflater)getSystemService(this.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        final View view=inflater.inflate(R.layout.dialog_booking_later_layout,null);
        TextView textViewVehicleType=view.findViewById(R.id.textViewVehicleType);
        TextView textViewEstimateFare=view.findViewById(R.id.textViewEstimateFare);
        TextView textViewBookSource=view.findViewById(R.id.textViewBookSource);
        TextView textViewBookDrop=view.findViewById(R.id.textViewBookDrop);
        textViewVehicleType.setText(vehicleType);
        textViewEstimateFare.setText("Fare - "+getResources().getString(R.string.rupeesSymbol)+" "+estimateFare);
        textViewBookSource.setText(from);
        textViewBookDrop.setText(drop);
        final RelativeLayout relativeLayoutBack,relativeLayoutOk;
        relativeLayoutBack=view.findViewById(R.id.relativeLayoutBack);
        relativeLayoutOk=view.findViewById(R.id.relativeLayoutOk);
        alertDialog.setView(view);
        final AlertDialog dialog=alertDialog.create();
        dialog.show();

        // Back dismisses the dialog and also finishes the activity, abandoning the booking; OK
        // only dismisses it and leaves the form open.
        relativeLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });

        relativeLayoutOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    ///EAch Click Listener

    public void myClickListener(){

        ///for goods Type

        editTextBookLaterGoodsType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //Getting date from screen

        editTextBookLaterDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh Calendar presets the picker with today's date and then receives the
                // picked values.
                final Calendar myCalendar = Calendar.getInstance();

                DatePickerDialog datePickerDialog=new DatePickerDialog(BookLaterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker,int year,int month,int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        // DatePicker months are zero-based like Calendar.MONTH, so the value
                        // passes through unchanged.
                        myCalendar.set(Calendar.MONTH, month);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // The box shows day/month/year, while date keeps year-month-day for the
                        // server; both are formatted from the same Calendar.
                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                        editTextBookLaterDate.setText(sdf.format(myCalendar.getTime()));
                        myFormat="yyyy-MM-dd";
                        sdf=new SimpleDateFormat(myFormat,Locale.US);
                        date=sdf.format(myCalendar.getTime());
                        Log.e("date",date);
                    }
                }, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setTitle("Select Date");
                datePickerDialog.show();

            }
        });

        //getting Time from screen

        editTextBookLaterTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current hour and minute only preset the picker; the callback gets its own
                // values.
                Calendar myCalender=Calendar.getInstance();
                int hour=myCalender.get(Calendar.HOUR_OF_DAY);
                int minute=myCalender.get(Calendar.MINUTE);


                // The false argument asks for a 12-hour picker with AM/PM, matching the displayed
                // h:mm a text.
                TimePickerDialog timePickerDialog=new TimePickerDialog(BookLaterActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // h:mm a gives the 12-hour display and HH:mm:ss the 24-hour server value.
                        // Picking 2:30 PM shows 2:30 PM and stores 14:30 followed by the seconds
                        // of the current clock, since only hour and minute are set on this
                        // Calendar.
                        String myFormat = "h:mm a";
                        String format="HH:mm:ss";
                        Calendar calender=Calendar.getInstance();
                        calender.set(Calendar.HOUR_OF_DAY,hour);
                        calender.set(Calendar.MINUTE,minute);
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                        editTextBookLaterTime.setText(sdf.format(calender.getTime()));

                        sdf=new SimpleDateFormat(format,Locale.US);
                        time=sdf.format(calender.getTime());
                        Log.e("time",time);
                    }
                }, hour, minute, false);
                timePickerDialog.setTitle("Select Time");
                timePickerDialog.show();
            }
        });



    }

    public void setData(){
        // Prefills the sender with the session's mobile number; the box stays editable and
        // checkForm still validates whatever it holds.
        editTextBLSenderContact.setText(SessionManager.getMobile());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled: the returned result extra becomes the
        // goods type and clears any earlier missing-goods-type error.
        if(requestCode==1){
            if(resultCode==RESULT_OK){
                String result=data.getStringExtra("result");
                editTextBookLaterGoodsType.setText(result);
                editTextBookLaterGoodsType.setError(null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The action bar's up arrow, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void radioButtonListener(){
        radioGroupReceiverBookLater.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button. receivedBy takes that button's trimmed
                // label, so the server gets label text, not an id. Until a button is checked,
                // receivedBy stays empty and checkForm rejects the form.
                switch (i){
                    case R.id.radioButtonReceiverBookLater:
                        RadioButton radioButtonReceiverBookLater=findViewById(R.id.radioButtonReceiverBookLater);
                        receivedBy=radioButtonReceiverBookLater.getText().toString().trim();
                        break;
                    case R.id.radioButtonSenderBookLater:
                        RadioButton radioButtonSenderBookLater=findViewById(R.id.radioButtonSenderBookLater);
                        receivedBy=radioButtonSenderBookLater.getText().toString().trim();
                        break;
                }
            }
        });
    }

    //Method for checking all the inputed data
    public boolean checkForm(){
        // The inputs are copied into fields first because getParams reads these fields when the
        // request is built. The checks then run in screen order and stop at the first failure,
        // marking that field and focusing it.
        goodsType=editTextBookLaterGoodsType.getText().toString().trim();
        quantity=editTextBookLaterGoodsQuantity.getText().toString();
        receiverContact=editTextBLReceiverContact.getText().toString();
        sederContact=editTextBLSenderContact.getText().toString();
        // Joined before the checks, so with both picked it reads yyyy-MM-dd HH:mm:ss. If either
        // part is missing, the form fails below and this value is not sent.
        dateTime=date+" "+time;

        if(date.isEmpty()){
            editTextBookLaterDate.setError("Please enter date");
            // Made focusable in touch mode so requestFocus can move to the field and bring its
            // error into view.
            editTextBookLaterDate.setFocusableInTouchMode(true);
            editTextBookLaterDate.requestFocus();
            return false;
        }
        else if(time.isEmpty()){
            editTextBookLaterTime.setError("Please enter time");
            editTextBookLaterTime.setFocusableInTouchMode(true);
            editTextBookLaterTime.requestFocus();
            return false;
        }
        else if(goodsType.isEmpty()){
            editTextBookLaterGoodsType.setError("Please enter goods type");
            editTextBookLaterGoodsType.setFocusableInTouchMode(true);
            editTextBookLaterGoodsType.requestFocus();
            return false;
        }
        else if(receiverContact.isEmpty()){
            editTextBLReceiverContact.setError("Please enter receiver contact");
            editTextBLReceiverContact.setFocusableInTouchMode(true);
            editTextBLReceiverContact.requestFocus();
            return false;
        }
        else if(!MyConfig.myMobileValid(receiverContact)){
            editTextBLReceiverContact.setError("Invalid mobile number");
            editTextBLReceiverContact.setFocusableInTouchMode(true);
            editTextBLReceiverContact.requestFocus();
            return false;
        }
        else if(sederContact.isEmpty()){
            editTextBLSenderContact.setError("Please enter sender contact");
            editTextBLSenderContact.setFocusableInTouchMode(true);
            editTextBLSenderContact.requestFocus();
            return false;
        }
        else if(!MyConfig.myMobileValid(sederContact)){
            editTextBLSenderContact.setError("Invalid mobile number");
            editTextBLSenderContact.setFocusableInTouchMode(true);
            editTextBLSenderContact.requestFocus();
            return false;
        }
        else if(receivedBy.isEmpty()){
            // A radio group has no setError, so a toast reports the missing choice instead.
            Toast.makeText(this,"Please select Received By",Toast.LENGTH_SHORT).show();
            radioGroupReceiverBookLater.setFocusableInTouchMode(true);
            radioGroupReceiverBookLater.requestFocus();
            return false;
        }
        return true;
    }

    //Sending booking Data To server
    public void sendBookingData(){
        // The listener is set here, but the request runs only on a click that passes checkForm, so
        // a rejected form sends nothing.
        buttonBookLaterBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkForm()){
                    // The progress dialog is not cancelable, which blocks repeated taps until the
                    // response or error handler dismisses it.
                    final ProgressDialog progressDialog = ProgressDialog.show(BookLaterActivity.this,null, "processing...", false, false);
                    StringRequest request=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            progressDialog.dismiss();
                            try {
                                // Expects a JSON array whose first object has a code. Only success
                                // closes the screen; any other code just dismisses the progress
                                // and leaves the form as it is. Unparsable text or a missing key
                                // shows the failure dialog.
                                JSONArray jsonArray=new JSONArray(response);
                                JSONObject object=jsonArray.getJSONObject(0);
                                String code=object.getString("code");
                                if (code.equals("success")){
                                    Toast.makeText(BookLaterActivity.this,"Successfully booked your vehicle",Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }catch (JSONException e) {
                                MyConfig.myDialogDisplay(BookLaterActivity.this,"Failed!","Sorry, something went wrong. Please try again.");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Network failures and timeouts arrive here; the form keeps its
                            // values, so the user can press Book again.
                            volleyError.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(BookLaterActivity.this,"Try again",Toast.LENGTH_SHORT).show();
                        }
                    }){
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String,String> parameters=new HashMap<String,String>();
                            // The user id comes from the session rather than from the form.
                            parameters.put("id",SessionManager.getId());
                            parameters.put("dateTime",dateTime);
                            parameters.put("from",from);
                            parameters.put("drop",drop);
                            parameters.put("fromLat",fromLat);
                            parameters.put("fromLng",fromLng);
                            parameters.put("dropLat",dropLat);
                            parameters.put("dropLng",dropLng);
                            parameters.put("goodsType",goodsType);
                            parameters.put("quantity",quantity);
                            parameters.put("sederContact",sederContact);
                            parameters.put("receiverContact",receiverContact);
                            parameters.put("receivedBy",receivedBy);
                            parameters.put("selectedVehicle",selectedVehicle);
                            parameters.put("estimateFare",estimateFare);
                            parameters.put("distance",distance);
                            parameters.put("city",city);
                            parameters.put("state",state);
                            return parameters;
                        }
                    };
                    // DefaultRetryPolicy takes a timeout in milliseconds and a retry count. Here
                    // 300000 ms is a five-minute wait, and 0 means the POST is sent once and never
                    // repeated, which leaves the backoff multiplier with nothing to scale.
                    request.setRetryPolicy(new DefaultRetryPolicy(300000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Hands the request to the app-wide queue obtained from MySingleton, which
                    // sends it.
                    MySingleton.myGetMySingleton(BookLaterActivity.this).myAddToRequest(request);
                }
            }
        });
    }
}
