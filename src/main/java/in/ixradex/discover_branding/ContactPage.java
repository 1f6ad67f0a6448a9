package in.ixradex.discover_branding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the six buttons registered in onCreate share the single
 * switch in onClick.
 */
public class ContactPage extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout contactUs,bankDetails;
    Button helpline,payu,paypal,offline,website,taC;
    ImageView whatsappImage,ivEmails;
    TextView tvWhatsapp,tvEmails;
    ExtraFunctions dse;
    private Menu myMenu;
    Context context;
    UserDetails ud=null;
    /**
     * Read once when the activity object is built; onCreate fills it from stored data when it is
     * null, and onStart and onResume replace it whenever mCons holds a user.
     */
    User user=mCons.getUser();
    /**
     * PayPal page opened by the PayPal button's Continue action; being public static, other
     * classes can read or replace it.
     */
    public static String PayPal="https://www.paypal.me/ExampleMerchant";

    MFunctions functions;
    /**
     * Percent chosen by the months spinner listener and read by the Calculate handler; reset to
     * zero each time the product dialog opens and each time a month is picked.
     */
    private float discountPercent;
    /**
     * Set by Calculate when the cart total reaches at least 1, zeroed when it does not;
     * onActivityResult records it as the transaction amount.
     */
    private float transactionAmount=0;
    /**
     * Months picked in the spinner, zeroed when the subscription box is unchecked; Calculate
     * rejects a checked box with a value below 1.
     */
    private int subscriptionMonths=0;
    /**
     * SMS credit counts saved by Calculate and cleared when the SMS box is unchecked; used as
     * fallbacks in the stored details.
     */
    private int SMSPromotional=0,SMSTransactional=0;
    /**
     * Service keys ("buySMS", "buySubscription") added and removed by the dialog check boxes;
     * getServiceType joins them for the Transaction record.
     */
    private ArrayList<String> serviceType=new ArrayList<>();
    private DbHelper dbHelper;
    /**
     * Row inserted just before the UPI app is launched; onActivityResult reads it back and falls
     * back to a database lookup when it is null.
     */
    private Transaction transaction;
    geoLocation geo=mCons.getGeo();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_page);
        // Kept as a field so the anonymous dialog listeners can pass this activity as a Context.
        context = this;

        // Shows the logo and an Up arrow; any failure is only logged, so the page still opens
        // without them.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(R.mipmap.ic_logo);
            }
        }catch(Exception e){
            Log.w("DS Nav:",e);
        }

        dse=new ExtraFunctions(this);
        functions=new MFunctions(this);
        dbHelper=new DbHelper(this);

        // Starts a location lookup when none is cached; the renew button re-reads mCons.getGeo()
        // when tapped instead of relying on this field.
        if(geo==null || geo.getContinetName()==null) {
            dse.getClientGeoLocation(context, null, false);
        }

        try {
            // Fallback when mCons had no user: a fresh User is filled from functions.getUser; an
            // exception here leaves user as the empty object or null.
            if (user == null) {
                user = new User();
                user.setUserData(functions.getUser(this));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // The renew reminder is considered only for a user with a positive ID and an intent
        // carrying the "Renew" extra; the dialog itself appears only when that extra is true.
        if(user!=null && user.getUserID()>0) {

            if (getIntent().hasExtra("Renew")) {

                boolean isRenew = getIntent().getBooleanExtra("Renew", false);

                String message = null;
                if (getIntent().hasExtra("message")) {
                    message = getIntent().getStringExtra("message");
                }
                // A message passed in the intent wins; otherwise one is built from the user's
                // licence state and expiry date.
                if(message==null) {
                    String strExpiryDate = user.getExp_date() + "-" + user.getExp_month() + "-" + user.getExp_year();

                    // With getExpiryInDays() of 5 the middle part reads "have only 5 days left to
                    // renew"; with -3 or 40 it falls back to the expired or expiry-date wording,
                    // followed by the date joined with dashes in date, month, year order.
                    message = "Dear " + user.getName() +
                            ", Your DS Branding " +
                            (user.getAccount_active() > 0 ? "registered" : "demo") +
                            " license " +
                            (user.getExpiryInDays() < 16 && user.getExpiryInDays() > -1 ? "have only " + user.getExpiryInDays() + " days left to renew" : ((user.isEXPIRED() ? "has been expired on" : "expiry date is ") + strExpiryDate)) +
                            ".Kindly " +
                            (user.getAccount_active() > 0 ? "renew your subscription" : "purchase subscription") +
                            " for uninterrupted services";
                }

                if(isRenew){
                    new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setTitle("DS RENEW REMINDER")
                            .setMessage(message)
                            .setIcon(R.mipmap.ic_logo)
                            .setPositiveButton(user.getAccount_active() > 0 ? "Renew Now" : "Get Subscription", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Country is compared in lower case, so "India" or "INDIA"
                                    // both open the UPI dialog; any other or unknown country
                                    // simulates a tap on the PayPal button, reaching that case in
                                    // onClick. The paypal field is assigned later in onCreate, but
                                    // this button can only be pressed after onCreate returns.
                                    geo=mCons.getGeo();
                                    if(geo!=null && geo.getCountryName()!=null && geo.getCountryName().toLowerCase().equals("india")){
                                        askPaymentForMessage(context);
                                    }else{
                                        paypal.callOnClick();
                                    }

                                }
                            })

                            .create()
                            .show();
                }


            }
        }
        // Views are looked up after the dialog code, which only captures them for later clicks.
        contactUs=(RelativeLayout)findViewById(R.id.ContactUsHelplineBox);
        bankDetails=(RelativeLayout)findViewById(R.id.ContactUsBankDetailsBox);
        helpline=(Button)findViewById(R.id.btnContactUsHelpline);
        whatsappImage=(ImageView)findViewById(R.id.ivContactUsContactDetailsPhoneImage);
        tvWhatsapp=(TextView)findViewById(R.id.tvContactUsContactDetailsPhoneNumber);
        ivEmails=(ImageView)findViewById(R.id.ivContactUsContactDetailsEmailImage);
        tvEmails=(TextView)findViewById(R.id.tvContactUsContactDetailsEmails);
        payu=(Button)findViewById(R.id.btnContactUsPayOnline);
        paypal=(Button)findViewById(R.id.btnContactUsPaypal);
        offline=(Button)findViewById(R.id.btnContactUsBankDetails);
        website=(Button)findViewById(R.id.btnContactUsWebsite);
        taC=(Button)findViewById(R.id.btnContactUsTermsAndConditions);
        helpline.setOnClickListener(this);
        payu.setOnClickListener(this);
        paypal.setOnClickListener(this);
        offline.setOnClickListener(this);
        website.setOnClickListener(this);

        taC.setOnClickListener(this);
    }
    @Override
    public void onBackPressed() {
        // As the task root, closing would leave the app, so FirstPage is started instead and this
        // activity stays in the task; otherwise the activity simply finishes.
        if(isTaskRoot()){
            Intent iHome=new Intent(this,FirstPage.class);
            startActivity(iHome);
        }else{
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the Up arrow, is handed to menuFunctions; returning true marks it
        // handled so no default navigation runs.
        new menuFunctions(this,item.getItemId()).onClick();
        return true;
    }
    /**
     * The menu is kept in myMenu so the hardware menu key handler can open the main_menu submenu.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);
        myMenu = menu;
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only a menu key press is intercepted, opening the main_menu submenu through the saved
        // menu; all other keys get default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_MENU:
                    myMenu.performIdentifierAction(R.id.main_menu, 0);
                    return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Scans the top-level items for main_menu and hides the contact-us and reload-gallery
            // entries in its submenu; if that item has no submenu the exception is logged and the
            // menu is shown unchanged.
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (item.getItemId() == R.id.main_menu) {
                    SubMenu mainMenu = item.getSubMenu();
                    for (int j = 0; j < mainMenu.size(); j++) {
                        MenuItem subMenuItem = mainMenu.getItem(j);
                        if (subMenuItem.getItemId() == R.id.main_menu_contactUs || subMenuItem.getItemId() == R.id.main_menu_reload_gallery_data) {
                            subMenuItem.setEnabled(false);
                            subMenuItem.setVisible(false);
                        }
                    }
                }
            }
        }catch(Exception e){
            Log.w("DS_CONTACT_PAGE","DSCNCT_120Err"+e);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnContactUsPayOnline:

                // Online payment asks the user to read a notice first, then choose a method from a
                // list.
                Toast.makeText(this,"To instant activations use UPI",Toast.LENGTH_LONG).show();
                // Order matters: index 0 opens the UPI product dialog, indexes 1 and 2 both lead
                // to the hosted payment page.
                final String[] paymentMethods={"Pay with UPI","Net Banking","Debit/Credit Card"};
                new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_logo)
                        .setTitle("Information")
                        .setMessage("You can buy SMS from only Pay with UPI option.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                new AlertDialog.Builder(ContactPage.this)
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("Payment Methods:")
                                        .setItems(paymentMethods, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == 0) {
                                                    askPaymentForMessage(ContactPage.this);
                                                } else if (which == 1 || which == 2) {
                                                    new AlertDialog.Builder(ContactPage.this)
                                                            .setIcon(R.mipmap.ic_launcher)
                                                            .setTitle("Information:")
                                                            .setMessage("Your Registered ID:"+Html.fromHtml("<b>"+user.getUserID()+"</b>")+"\nYou have to pay Rs.608 = (DS Branding Rs. 500) + (Rs. 90 of GST 18%) + (Rs. 18 PayUMoney Transactional Charges) for 1 year subscription.\nPress Continue to pay.")
                                                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent i=new Intent(Intent.ACTION_VIEW);
                                                                    // The 608 in the message is fixed text (500 + 90 +
                                                                    // 18), independent of the pricing JSON used by the
                                                                    // UPI dialog; Continue opens mCons.onlinePaymentUrl
                                                                    // in an external viewer.
                                                                    i.setData(Uri.parse(mCons.onlinePaymentUrl));
                                                                    startActivity(i);
                                                                }
                                                            })
                                                            .create()
                                                            .show();
                                                }
                                            }
                                        })
                                        .create()
                                        .show();

                            }
                        })
                        .create()
                        .show();



                break;
            case R.id.btnContactUsPaypal:
                // The PayPal option shows a fixed 9 USD notice, then opens the PayPal page on
                // Continue.
                new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle("Information:")
                        .setMessage("You have to pay 9USD for 1 year subscription.\nPress Continue to pay.")
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i=new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(PayPal));
                                startActivity(i);
                            }
                        })
                        .create()
                        .show();
                break;

            case R.id.btnContactUsBankDetails:

                // An open panel is closed straight away with no dialog; a closed one shows the fee
                // notice first and opens only after Continue. isShown is also false when an
                // ancestor view is hidden.
                if(bankDetails.isShown()){
                    showHideBoxs(bankDetails);
                }else {

                    AlertDialog mDialog = new AlertDialog.Builder(this)
                            .setIcon(R.mipmap.ic_launcher)
                            .setTitle("Information:")
                            .setMessage("You have to pay Rs.590 = (DS Branding 500) + 90(GST of 18%) and transactional charges which provided as below for 1 year subscription.\n\n" +
                                    "Transactional Charges:\n" +
                                    "NEFT/IMPS  : 0 Transactional Charges.\n" +
                                    "Cash/Cheque: Rs.59 Transactional Charges\n\nPress Continue.")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    showHideBoxs(bankDetails);
                                }
                            })
                            .create();
                    // Not cancelable and with only a Continue button, so back or an outside tap
                    // cannot dismiss it.
                    mDialog.setCancelable(false);
                    mDialog.show();
                }
                break;
            case R.id.btnContactUsHelpline:

                // The helpline panel toggles directly, with no notice dialog.
                showHideBoxs(contactUs);
                break;

            case R.id.btnContactUsWebsite:
                // Website and terms both open in the Webview activity, which receives the page
                // address in the "url" extra.
                Intent iWebsite=new Intent(this,Webview.class);
                iWebsite.putExtra("url","http://merchant.example");
                startActivity(iWebsite);
                break;
            case R.id.btnContactUsTermsAndConditions:
                Intent iTandC=new Intent(this,Webview.class);
                iTandC.putExtra("url","http://app.example/home/terms");
                startActivity(iTandC);
                break;

            // Phone image and number share one handler, as do the e-mail image and text.
            case R.id.ivContactUsContactDetailsPhoneImage:
            case R.id.tvContactUsContactDetailsPhoneNumber:
                openWhatsApp(v);
                break;
            case R.id.ivContactUsContactDetailsEmailImage:
            case R.id.tvContactUsContactDetailsEmails:
                sendEmail(v);
                break;
        }
    }

    /**
     * Builds and shows the product dialog entirely in code: two check boxes reveal the SMS and
     * subscription inputs, Calculate prices the cart and shows a confirmation, and Pay Now inserts
     * a Transaction and launches a UPI app for a result. The listeners share state through this
     * activity's fields rather than local variables.
     */
    void askPaymentForMessage(final Context context){

        try{
            // Refreshes the licence and re-reads the user from mCons so pricing reflects any value
            // it now holds; failures are printed and the previous user is kept.
            dse.checkLicense(context);
            user=mCons.getUser();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Clears any percent left from an earlier opening of the dialog.
        setDiscountPercent(0.0f);

        final LinearLayout mainLayout=new LinearLayout(context);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainLayout.setPadding(20,20,20,20);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // Checking this box shows the SMS inputs and adds "buySMS" to the service list.
        final CheckBox cbSMS=new CheckBox(context);
        cbSMS.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cbSMS.setPadding(10,10,10,10);
        cbSMS.setText("Pay for SMS Credits");
        mainLayout.addView(cbSMS);

        final LinearLayout smsBox=new LinearLayout(context);
        smsBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        smsBox.setOrientation(LinearLayout.VERTICAL);
        smsBox.setPadding(20,20,20,20);

        LinearLayout promotionSMSBox=new LinearLayout(context);
        promotionSMSBox.setWeightSum(10.0f);
        promotionSMSBox.setOrientation(LinearLayout.HORIZONTAL);
        // One LayoutParams object with weight 5 is shared by each label, field, spinner and
        // button, so each pair splits its row's weight sum of 10 in half.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight=5;
        TextView tvPromotion=new TextView(context);
        tvPromotion.setLayoutParams(params);
        tvPromotion.setText("Promotional:");

        promotionSMSBox.addView(tvPromotion);

        final EditText etPromotion=new EditText(context);
        etPromotion.setLayoutParams(params);
        etPromotion.setPadding(30,30,30,30);
        etPromotion.setGravity(Gravity.END);
        etPromotion.setTextColor(context.getResources().getColor(R.color.colorAccent));
        // Number input type limits the keyboard to digits, which Calculate parses with
        // Integer.parseInt.
        etPromotion.setInputType(InputType.TYPE_CLASS_NUMBER);

        promotionSMSBox.addView(etPromotion);
        smsBox.addView(promotionSMSBox);


        LinearLayout transactionSMSBox=new LinearLayout(context);
        transactionSMSBox.setWeightSum(10.0f);
        transactionSMSBox.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvTransaction=new TextView(context);
        tvTransaction.setLayoutParams(params);
        tvTransaction.setText("Transactional:");

        transactionSMSBox.addView(tvTransaction);

        final EditText etTransaction=new EditText(context);
        etTransaction.setLayoutParams(params);
        etTransaction.setPadding(30,30,30,30);
        etTransaction.setGravity(Gravity.END);
        etTransaction.setTextColor(context.getResources().getColor(R.color.colorAccent));
        etTransaction.setInputType(InputType.TYPE_CLASS_NUMBER);

        transactionSMSBox.addView(etTransaction);

        smsBox.addView(transactionSMSBox);

        // Hidden until the SMS box is checked.
        smsBox.setVisibility(View.GONE);

        mainLayout.addView(smsBox);

        final CheckBox cbSubscription=new CheckBox(context);
        cbSubscription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cbSubscription.setPadding(10,10,10,10);
        cbSubscription.setText("Pay for Subscription");
        mainLayout.addView(cbSubscription);


        LinearLayout subscriptionBox=new LinearLayout(context);
        subscriptionBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        subscriptionBox.setPadding(20,20,20,20);
        subscriptionBox.setOrientation(LinearLayout.HORIZONTAL);
        subscriptionBox.setWeightSum(10.0f);
        // Hidden until the subscription box is checked.
        subscriptionBox.setVisibility(View.GONE);

        TextView tvMonthSubscription=new TextView(context);
        tvMonthSubscription.setText("Month(s) to subscribe:");
        tvMonthSubscription.setLayoutParams(params);
        subscriptionBox.addView(tvMonthSubscription);

        Spinner spinner=new Spinner(context);
        spinner.setLayoutParams(params);
        // Builds "1,2,...,60" and later splits it, giving 60 entries where spinner position p
        // means p + 1 months.
        StringBuilder sbMonths=new StringBuilder();
        for (int i=0;i<60;i++){

            if(sbMonths.toString().length()>0){
                sbMonths.append(",");
            }

            sbMonths.append(i+1);
        }

        // Pricing comes from user.getPricings() under "app", with optional "discounts"; when
        // either is absent the spinner uses fixed tiers and Calculate uses the default monthly
        // price. A JSON error leaves whichever object was already set.
        JSONObject pricings=null,finalDiscounts=null;
        try{
            if(user.getPricings()!=null && user.getPricings().has("app")){
                pricings=user.getPricings().getJSONObject("app");
                if(pricings.has("discounts")){
                    finalDiscounts=pricings.getJSONObject("discounts");
                }
            }
        }catch(JSONException je){
            je.printStackTrace();
        }

        final String[] monthsList=sbMonths.toString().split(",");

        spinner.setAdapter(new ArrayAdapter<String>(context,android.R.layout.simple_spinner_dropdown_item,monthsList));
        // A lambda or anonymous class can only capture effectively final locals, and
        // finalDiscounts is assigned more than once, so this copy is captured instead.
        JSONObject finalDiscountObj1 = finalDiscounts;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 11 gives monthsList "12", so 12 months are stored.
                int months=Integer.parseInt(monthsList[position]);
                setSubscriptionMonths(months);
                // Reset before matching so a percent from an earlier pick cannot remain when the
                // new month count falls in no range.
                setDiscountPercent(0.0f);

                if(finalDiscountObj1 !=null){

                    // Discount keys are month ranges like "12-18"
                    Iterator<String> iterator= finalDiscountObj1.keys();
                    // Both ends of a key are inclusive, so 15 months matches "12-18". Each key
                    // must hold two dash-separated integers. When several keys match, each shows a
                    // toast and the last one iterated sets the percent.
                    while (iterator.hasNext()){
                        String disKey=iterator.next();
                        String[] interval=disKey.split("-");
                        if((months>=Integer.parseInt(interval[0])) &&(months<=Integer.parseInt(interval[1]))){

                            try {
                                // The value is a percent string such as "10", parsed to a float; a
                                // value that is not a number fails the parse.
                                setDiscountPercent(Float.parseFloat(finalDiscountObj1.getString(disKey)));
                                Toast.makeText(context,finalDiscountObj1.getString(disKey)+"% Discount Applied..",Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }



                        }
                    }

                }else{
                    // Fixed tiers used without pricing data: 12 to 18 months give 10%, 19 to 24
                    // give 15%, 25 to 36 give 18%, 37 to 48 give 20%, 49 to 59 give 22%, and 60
                    // gives 25%. For example, 30 months gives 18%, while 11 months gives none.
                    if(months>=12 && months<=18){
                        setDiscountPercent(10.0f);
                        Toast.makeText(context,"10% Discount Applied",Toast.LENGTH_SHORT).show();
                    }else if(months>18 && months<=24){
                        setDiscountPercent(15.0f);
                        Toast.makeText(context,"15% Discount Applied",Toast.LENGTH_SHORT).show();
                    }else if(months>24 && months<=36){
                        setDiscountPercent(18.0f);
                        Toast.makeText(context,"18% Discount Applied",Toast.LENGTH_SHORT).show();
                    }else if(months>36 && months<=48){
                        setDiscountPercent(20.0f);
                        Toast.makeText(context,"20% Discount Applied",Toast.LENGTH_SHORT).show();
                    }else if(months>48 && months<60){
                        setDiscountPercent(22.0f);
                        Toast.makeText(context,"22% Discount Applied",Toast.LENGTH_SHORT).show();
                    }else if(months==60){
                        setDiscountPercent(25.0f);
                        Toast.makeText(context,"25% Discount Applied",Toast.LENGTH_SHORT).show();
                    }
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        subscriptionBox.addView(spinner);

        mainLayout.addView(subscriptionBox);

        LinearLayout buttonBox=new LinearLayout(context);
        buttonBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonBox.setPadding(20,20,20,20);
        buttonBox.setOrientation(LinearLayout.HORIZONTAL);
        buttonBox.setGravity(Gravity.CENTER_HORIZONTAL);
        buttonBox.setWeightSum(10.0f);

        params.setMargins(10,10,10,10);

        Button btnCalculate=new Button(context);
        btnCalculate.setLayoutParams(params);
        btnCalculate.setBackgroundResource(R.drawable.button_style1);
        btnCalculate.setText("Calculate");
        btnCalculate.setTextColor(context.getResources().getColor(R.color.colorAccent));


        Button btnCancel=new Button(context);
        btnCancel.setLayoutParams(params);
        btnCancel.setBackgroundResource(R.drawable.button_style1);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(context.getResources().getColor(R.color.colorAccent));

        buttonBox.addView(btnCancel);
        buttonBox.addView(btnCalculate);

        mainLayout.addView(buttonBox);

        final TextView tvCart=new TextView(context);
        tvCart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tvCart.setPadding(20,20,20,20);
        tvCart.setTextColor(context.getResources().getColor(R.color.colorAccent));

        // Unchecking clears the counts, both fields and the service key, so old numbers cannot
        // reach a later cart or transaction details.
        cbSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    smsBox.setVisibility(View.VISIBLE);
                    addServiceForPayment("buySMS");
                }else{
                    smsBox.setVisibility(View.GONE);
                    setSMSPromotional(0);
                    setSMSTransactional(0);
                    etPromotion.setText("");
                    etTransaction.setText("");
                    removeServiceForPayment("buySMS");
                }
            }
        });

        // Unchecking zeroes the months and drops the service key; checking only shows the box and
        // adds the key, as months are set solely by the spinner listener.
        cbSubscription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    subscriptionBox.setVisibility(View.VISIBLE);
                    addServiceForPayment("buySubscription");
                }else {
                    setSubscriptionMonths(0);
                    subscriptionBox.setVisibility(View.GONE);
                    removeServiceForPayment("buySubscription");
                }
            }
        });

        // Not cancelable: only the Cancel button or a completed Pay Now dismisses it.
        final AlertDialog mDialog=new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Products Selection")
                .setCancelable(false)
                .setMessage("Please select option and set values to pay for it.")
                .setView(mainLayout)
                .create();


        // Same reason as the discounts copy: pricings is reassigned inside the try, so the
        // listener captures this copy.
        JSONObject finalPricings = pricings;
        btnCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cart is built as HTML with <br> breaks; entering a promotional count
                // replaces this header string with the header plus that line.
                String strCart="Your cart details as below:<br>";
                float total=0.0f;
                int promotional=0,transactional=0,totalSMS=0;
                // With SMS checked, both fields blank or summing to zero show a toast and stop
                // before anything is stored.
                if(cbSMS.isChecked()){

                    if(etPromotion.getText()!=null && etPromotion.getText().toString().length()>0){
                        promotional=Integer.parseInt(etPromotion.getText().toString());
                        strCart="Your cart details as below:<br>Promotional SMS: "+promotional+"<br>";
                    }
                    if(etTransaction.getText()!=null && etTransaction.getText().toString().length()>0){
                        transactional=Integer.parseInt(etTransaction.getText().toString());

                        strCart+="Transactional SMS: "+transactional+"<br>";
                    }

                    totalSMS=promotional+transactional;

                    if(totalSMS<1){
                        Toast.makeText(context,"Please enter valid SMS Credits to continue!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                }

                // Example: 100 promotional plus 50 transactional is 150 credits, priced at 150 ×
                // 0.25 = 37.5.
                if(totalSMS>0){
                    setSMSPromotional(promotional);
                    setSMSTransactional(transactional);

                    // Price per SMS is 0.25
                    strCart+="SMS Total Price: "+(totalSMS*0.25f)+"<br>";
                    total+=(totalSMS*0.25f);
                }else{
                    setSMSPromotional(0);
                    setSMSTransactional(0);
                }


                // totalMonth stays 0 when the subscription box is unchecked, which skips pricing
                // below; a checked box with 0 months shows a toast and stops.
                int totalMonth=0;
                if(cbSubscription.isChecked()){

                    totalMonth=getSubscriptionMonths();
                    if(totalMonth<1){
                        Toast.makeText(context,"Please enter valid Subscription month(s) to continue!",Toast.LENGTH_SHORT).show();
                        return;
                    }

                } else{
                    setSubscriptionMonths(0);
                }

                if(totalMonth>0){

                    // Defaults to 50 per month unless the pricing JSON has a parseable "monthly"
                    // value.
                    float subscriptionPrice=50.0f;

                    if(finalPricings !=null && finalPricings.has("monthly")){
                        try {
                            subscriptionPrice=Float.parseFloat(finalPricings.getString("monthly"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // This local shadows the field of the same name, so the field is read through
                    // the getter. The discount is computed per month and then multiplied: 12
                    // months at 50 with 10% gives 5 per month, a price of 600, a discount of 60
                    // and a subtotal of 540, or 577.5 together with 150 SMS credits.
                    float discount=0.0f,discountPercent=ContactPage.this.getDiscountPercent();

                    if(discountPercent>0.0f){
                        discount=(subscriptionPrice*discountPercent)/100.0f;
                    }
                    strCart+="Subscription Months: "+totalMonth+"<br>";

                    strCart+="Subscription Price: "+(subscriptionPrice*totalMonth)+"<br>";
                    total+=(subscriptionPrice*totalMonth);
                    if(discount>0.0f){
                        strCart+="Subscription Discount ("+discountPercent+"%): "+(discount*totalMonth)+"<br>";
                        total=(total-(discount*totalMonth));
                    }


                }

                // A total below 1 zeroes the stored amount and shows a toast; the product dialog
                // stays open for changes.
                if(total>=1){

                    setTransactionAmount(total);
                    strCart+="Total Amount for Transaction: "+total+"<br>";

                    // Final copies so the Pay Now listener can capture these values.
                    final float finalTotal = total;
                    final int finalPromotional = promotional;
                    final int finalTransactional = transactional;
                    final int finalTotalMonth = totalMonth;
                    new AlertDialog.Builder(context)
                            .setIcon(R.mipmap.ic_logo)
                            .setTitle("Confirmation")
                            .setMessage(Html.fromHtml("<p>"+strCart+"</p>"))
                            .setPositiveButton("Pay Now", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The payee values are fixed, and the amount is the float as
                                    // text, such as "577.5". This first URI, with reference
                                    // "order-0", is used only for the installed-app query below.
                                    final String iPayVPA = "merchant@examplebank", iPayName = "EXAMPLE MERCHANT", iPayMCC = "7372", iPayTNRId = "order-" + 0, iPayTRNote="DS Branding Payment", iPayAMNT = (finalTotal) + "", iPayCUR = "INR", iPayURL = "http://merchant.example";
                                    long transactionId=0;

                                    final Uri uri =
                                            new Uri.Builder()
                                                    .scheme("upi")
                                                    .authority("pay")
                                                    .appendQueryParameter("pa", iPayVPA) //VPA
                                                    .appendQueryParameter("pn", iPayName) // Vendor Name
                                                    .appendQueryParameter("mc", iPayMCC) // MCC CODE
                                                    .appendQueryParameter("tr", iPayTNRId) // Trx Id
                                                    .appendQueryParameter("tn",  iPayTRNote) // Trx Note
                                                    .appendQueryParameter("am", iPayAMNT) // Amount
                                                    .appendQueryParameter("cu", iPayCUR) // INR
                                                    .appendQueryParameter("url", iPayURL) // Site URL
                                                    .build();

                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(uri);


                                    //Check for installed apps
                                    PackageManager packageManager = getPackageManager();
                                    List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

                                    try {
                                        // Found handlers are only logged; the system picks or asks
                                        // for the app when the second intent is started.
                                        if (resolveInfoList.size() > 0) {
                                            for (ResolveInfo resolveInfo : resolveInfoList) {
                                                Log.w(TAG, "onClick: PackageName: " + resolveInfo.resolvePackageName);
                                                Log.w(TAG, "onClick: ActivityInfoe: " + resolveInfo.activityInfo);
                                                Log.w(TAG, "onClick: ActivityInfo: " + resolveInfo.getIconResource());
                                            }
                                        } else {
                                            Toast.makeText(ContactPage.this, "UPI Applications not found!", Toast.LENGTH_SHORT).show();

                                            new androidx.appcompat.app.AlertDialog.Builder(ContactPage.this)
                                                    .setIcon(R.mipmap.ic_logo)
                                                    .setTitle("UPI APP ERROR!")
                                                    .setMessage("Sorry! you don't have any installed UPI application in this device!\n" +
                                                            "Please Install Google Pay or pay with another device with QR code.")
                                                    .setPositiveButton("Install Google Pay", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                                            i.setData(Uri.parse("https://g.co/payinvite/example"));
                                                            startActivity(i);
                                                        }
                                                    })
                                                    .create()
                                                    .show();

                                            return;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.w(TAG, "onClick: HAVE UPI APPS");

                                    // The row is inserted before launch so its id can go in the
                                    // UPI reference; its details record the counts and months. If
                                    // insertion throws, transactionId stays 0 and the reference
                                    // becomes "ds-0", which onActivityResult will not look up.
                                    try{
                                        Transaction transaction=new Transaction();
                                        transaction.setFor(getServiceType());
                                        transaction.setAmount(finalTotal);

                                        JSONObject joDetails=new JSONObject();
                                        joDetails.put("promotional",finalPromotional);
                                        joDetails.put("transactional",finalTransactional);
                                        joDetails.put("subscriptionMonths",finalTotalMonth);
                                        transaction.setDetails(joDetails.toString());
                                        transactionId= dbHelper.insertTransaction(transaction);
                                        transaction.setId((int)transactionId);
                                        setTransaction(transaction);
                                    }catch(JSONException je){
                                        je.printStackTrace();
                                    }catch(Exception ex){
                                        ex.printStackTrace();
                                    }


                                    // Identical to the first URI except the reference, which is
                                    // "ds-" plus the row id, for example "ds-42"; onActivityResult
                                    // searches the returned extras for this text.
                                    final Uri uri2 =
                                            new Uri.Builder()
                                                    .scheme("upi")
                                                    .authority("pay")
                                                    .appendQueryParameter("pa", iPayVPA) //VPA
                                                    .appendQueryParameter("pn", iPayName) // Vendor Name
                                                    .appendQueryParameter("mc", iPayMCC) // MCC CODE
                                                    .appendQueryParameter("tr", "ds-"+transactionId) // Trx Id
                                                    .appendQueryParameter("tn",  iPayTRNote) // Trx Note
                                                    .appendQueryParameter("am", iPayAMNT) // Amount
                                                    .appendQueryParameter("cu", iPayCUR) // INR
                                                    .appendQueryParameter("url", iPayURL) // Site URL
                                                    .build();

                                    final Intent intent2 = new Intent(Intent.ACTION_VIEW);
                                    intent2.setData(uri2);


                                    // The request code ties this launch to onActivityResult. The
                                    // product dialog is dismissed after launch, and the
                                    // confirmation dialog closes through its own button.
                                    startActivityForResult(intent2, TEZ_REQUEST_CODE);

                                    mDialog.dismiss();

                                }
                            })
                            .create()
                            .show();
                }else{
                    setTransactionAmount(0.0f);
                    Toast.makeText(context,"Minimum Transaction amount is 1\nPlease select a option to pay!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog; fields keep whatever Calculate last stored.
                mDialog.dismiss();
            }
        });


        mDialog.show();
    }

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognise
     * the UPI app's reply.
     */
    private static final int TEZ_REQUEST_CODE = 7913;
    private static final String GOOGLE_TEZ_PACKAGE_NAME = "com.google.android.apps.nbu.paisa.user";

    private static final String TAG = "DS_CONTACT_PAGE";

    /**
     * Toggles one of the two panels. Opening one while the other is visible animates the other
     * closed first, so at most one is left visible. Opening resets the panel to invisible with
     * zero height scale, runs the zoom animation, then makes it visible after a timer. Closing
     * sets it to GONE at once with no animation.
     */
    public void showHideBoxs(View v){

        DSAnimations dsAnimations=new DSAnimations(this);

        if(v==contactUs){

            if (contactUs.getVisibility()== View.GONE) {
                // Invisible with scaleY 0, the panel is not seen while the animation starts; the
                // timer below sets VISIBLE when it ends.
                contactUs.setVisibility(View.INVISIBLE);
                contactUs.setScaleY(0);
                if (bankDetails.getVisibility() == View.VISIBLE) {
                    dsAnimations.runZoomInAnimation((ViewGroup) bankDetails.getParent(), bankDetails.getId(), 500, 1, 0, 100, new DecelerateInterpolator());
                    // The other panel is set to GONE only when its timer ends, after its closing
                    // animation has started.
                    showHideAfter(300,100,bankDetails,false);
                }
                dsAnimations.runZoomInAnimation((ViewGroup) contactUs.getParent(), contactUs.getId(), 500, 1, 1, 100, new DecelerateInterpolator());
                showHideAfter(300,100,contactUs,true);
            }else{
                contactUs.setVisibility(View.GONE);
            }
        }else if(v==bankDetails){

            if (bankDetails.getVisibility()== View.GONE) {
                bankDetails.setVisibility(View.INVISIBLE);
                bankDetails.setScaleY(0);
                if (contactUs.getVisibility() == View.VISIBLE) {
                    dsAnimations.runZoomInAnimation((ViewGroup) contactUs.getParent(), contactUs.getId(), 500, 1, 0, 100, new DecelerateInterpolator());
                    // The bank-details path uses 600 ms timers where the helpline path uses 300
                    // ms.
                    showHideAfter(600,100,contactUs,false);
                }
                dsAnimations.runZoomInAnimation((ViewGroup) bankDetails.getParent(),bankDetails.getId(),500,1,1,100,new DecelerateInterpolator());
                showHideAfter(600,100,bankDetails,true);
            }else{
                // An open bank panel closes immediately, as reached from the bank button when the
                // panel is shown.
                bankDetails.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Delays a visibility change: moost true sets VISIBLE and false sets GONE once totalTime ms
     * have passed. With 300 and 100, onTick fires about every 100 ms and does nothing, and
     * onFinish applies the change after about 300 ms. CountDownTimer posts its callbacks to the
     * thread that created it, here the main thread, so views can be changed from there.
     */
    public void showHideAfter(long totalTime, long interval, final View v, final boolean moost){
        CountDownTimer countDownTimer=new CountDownTimer(totalTime,interval) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (moost) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Picks up a user stored in mCons while this activity was stopped; a null there keeps the
        // current one.
        if(mCons.getUser()!=null) user=mCons.getUser();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(mCons.getUser()!=null) user=mCons.getUser();
    }

    public void openWhatsApp(View v){
        // User ID 57 gives "DS Branding User ID: 57\n"; with no positive ID the text ends in
        // "N/A". URLEncoder turns spaces into '+' and the newline into %0A for the query string.
        String text="DS Branding User ID: "+(user.getUserID()>0?user.getUserID()+"\n":"N/A");

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);

        sendIntent.setData(Uri.parse("https://wa.me/910000000000/?text=" + URLEncoder.encode(text)));

        startActivity(sendIntent);
    }
    /**
     * The subject uses the same ID text as the chat message, including a trailing newline when an
     * ID exists.
     */
    public void sendEmail(View v){
        String subj="DS Branding User ID: "+(user.getUserID()>0?user.getUserID()+"\n":"N/A");
        Intent i=new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto address limits handlers to mail apps; the three
        // comma-separated recipients are all addressed, and a chooser is shown each time.
        i.setData(Uri.parse("mailto:support@merchant.example,sales@merchant.example,info@merchant.example"));
        i.putExtra(Intent.EXTRA_SUBJECT,subj);

        startActivity(Intent.createChooser(i,"Send Mail"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only replies to the UPI launch are handled; other request codes fall through with
        // nothing done beyond the superclass call.
        if (requestCode == TEZ_REQUEST_CODE) {
            String status = "";
            JSONObject responseApp = new JSONObject();
            JSONObject transactionResponse = new JSONObject();
            try {

                Transaction transaction=getTransaction();

                // Reads the named UPI response extras; status defaults to an empty string only if
                // this line is never reached.
                final String txnId = intent.getStringExtra("txnId");
                final String responseCode = intent.getStringExtra("ApprovalRefNo");
                final String transactionRefId = intent.getStringExtra("txnRef");
                status = intent.getStringExtra("Status");
                String transactionRef=null;

                final Bundle extras = intent.getExtras();
                // Every extra is copied into both JSON objects. Any value whose lower-cased text
                // contains "ds-" is taken as the reference, and the last such extra wins, for
                // example txnRef "ds-42".
                if (extras != null) {
                    Set<String> keys = extras.keySet();
                    for (String key : keys) {
                        responseApp.put(key, extras.get(key));
                        try {
                            transactionResponse.put(key, extras.get(key));

                            if(extras.get(key)!=null && extras.get(key).toString().toLowerCase().contains("ds-")){
                                transactionRef=extras.get(key).toString();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Without a bundle only the four named values are stored, and no "ds-"
                    // reference is found, so the lookup below is skipped.
                    responseApp.put("status", status);
                    responseApp.put("txnId", txnId);
                    responseApp.put("ApprovalRefNo", responseCode);
                    responseApp.put("txnRef", transactionRefId);
                }

                // Recover the stored transaction from the "ds-<id>" reference
                if(transaction==null && transactionRef!=null){
                    // "ds-42" splits to ["ds", "42"], giving id 42 and a query by ID; the text
                    // after the first dash must be an integer. "ds-0" or no matching row leaves
                    // transaction null.
                    String[] ref=transactionRef.split("-");
                    int id=Integer.valueOf(ref[1]);
                    if(id>0){

                        ArrayList<Transaction> transactions=dbHelper.getTransactions("SELECT * FROM TRANSACTIONS WHERE ID = ?",new String[]{ref[1]});
                        if(transactions!=null && transactions.size()>0){
                            transaction=transactions.get(0);
                        }
                    }
                }

                try {
                    JSONObject dsDetails = new JSONObject();

                    // The stored row's details become the base; with no row, a new Transaction
                    // without an id is created, so it is inserted rather than updated below.
                    if (transaction != null) {

                        dsDetails=transaction.getDetails();
                    }else{
                        transaction = new Transaction();
                    }


                    try {
                        // Details already stored win: a response key is added only where the
                        // details have no key of that name.
                        Iterator<String> iterator=transactionResponse.keys();
                        while (iterator.hasNext()){
                            String key=iterator.next();
                            if(!dsDetails.has(key)){
                                dsDetails.put(key,transactionResponse.get(key));
                            }
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }


                    // Each default fills a gap only. A row created by Pay Now already holds the
                    // counts and months, so the fields below matter mainly when no stored row was
                    // found.
                    if(!dsDetails.has("amount"))
                        dsDetails.put("amount",getTransactionAmount());

                    if(!dsDetails.has("status"))
                        dsDetails.put("status",status);

                    if(!dsDetails.has("response"))
                        dsDetails.put("response",responseApp);

                    if(!dsDetails.has("type"))
                        dsDetails.put("type",getServiceType());
                    if(!dsDetails.has("subscriptionMonths"))
                        dsDetails.put("subscriptionMonths",getSubscriptionMonths());
                    if(!dsDetails.has("promotional"))
                        dsDetails.put("promotional",getSMSPromotional());
                    if(!dsDetails.has("transactional"))
                        dsDetails.put("transactional",getSMSTransactional());


                    // Saves by update when the row has an id above 0, else by insert; the
                    // resulting id is then added as "transactionID". A save failure is printed,
                    // and the details are still passed on.
                    try{
                        transaction.setFor(getServiceType());
                        transaction.setAmount(getTransactionAmount());
                        transaction.setStatus(status);
                        transaction.setDetails(dsDetails.toString());
                        transaction.setResponse(responseApp.toString());
                        if(transaction.getId()>0) {
                            dbHelper.updateTransaction(transaction);
                        } else{
                            long transactionId= dbHelper.insertTransaction(transaction);
                            transaction.setId((int)transactionId);
                        }

                        dsDetails.put("transactionID",transaction.getId());

                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    // The merged details, the user and the raw intent are passed on whatever the
                    // status; the same call runs for success, failure or a cancelled app.
                    mCons.processPayment(this, user, dsDetails, intent);
                }catch(Exception e){
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public float getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(float transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public int getSubscriptionMonths() {
        return subscriptionMonths;
    }

    public void setSubscriptionMonths(int subscriptionMonths) {
        this.subscriptionMonths = subscriptionMonths;
    }

    public int getSMSPromotional() {
        return SMSPromotional;
    }

    public void setSMSPromotional(int SMSPromotional) {
        this.SMSPromotional = SMSPromotional;
    }

    public int getSMSTransactional() {
        return SMSTransactional;
    }

    public void setSMSTransactional(int SMSTransactional) {
        this.SMSTransactional = SMSTransactional;
    }

    /**
     * Adds a key only once, so toggling a box on twice cannot list a service twice.
     */
    public void addServiceForPayment(String serviceType){
        if(!this.serviceType.contains(serviceType)){
            this.serviceType.add(serviceType);
        }
    }
    /**
     * Removes the key if present; removing an absent key changes nothing.
     */
    public void removeServiceForPayment(String serviceType){
        if(this.serviceType.contains(serviceType)){
            this.serviceType.remove(serviceType);
        }
    }
    /**
     * Joins keys in the order they were added, e.g. "buySMS,buySubscription". An empty list, or a
     * joined string of three characters or fewer, gives null.
     */
    public String getServiceType(){
        String strServiceType=null;
        if(serviceType.size()>0){
            StringBuilder sb=new StringBuilder();
            for (String serviceName:
                 serviceType) {

                if(sb.length()>0)
                    sb.append(",");

                sb.append(serviceName);
            }

            if(sb.toString().length()>3){
                strServiceType=sb.toString();
            }
        }
        return strServiceType;
    }

    /**
     * Set after the Pay Now insert and read by onActivityResult, which falls back to the database
     * when it is null.
     */
    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setDiscountPercent(float discountPercent) {
        this.discountPercent = discountPercent;
    }

    public float getDiscountPercent() {
        return discountPercent;
    }
}
