/*
 * Shows a full-screen feedback form built entirely in code. An instance from create() holds
 * caption texts set through the setters, and open() starts a fresh activity of this class, passing
 * those captions and a subject flag through the intent. The started activity reads them in
 * onCreate, lays out cancel and send buttons, a header, an info line, and email, optional subject
 * and body fields. On send it checks the email, hands the three texts to MRGSSupport.sendWithEMail
 * and finishes. onStart and onStop report the screen to MRGService.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MRGSSendFeedbackActivity extends Activity{

    /**
     * These defaults are shown when the launching intent carries no captions array.
     */
    private String _FeedBackSendFeedBackTitle = "Send Feedback";
    private String _FeedBackTitle = "If you have any questions and/or problems, don't hesitate to contact us. Thank you.";
    private String _FeedBackEmailTitle = "Email: your@email.here";
    private String _FeedBackSubjectTitle = "Subj: Write subject of mail here";
    private String _FeedBackBodyTitle = "Body: Text of question and/or problems";
    private String _FeedBackSendButton = "Send";
    private String _FeedBackCancelButton = "Cancel";
    private String _FeedBackEmailNotValid = "Please enter valid e-mail address";
    /**
     * Decides whether the subject field is built in onCreate.
     */
    private Boolean _FeedBackSubject = false;
    private EditText subjEt;
    private EditText bodyEt;
    private EditText emailEt;

    /**
     * The returned object is not started by the system; its setters and open() only touch its own
     * fields and MRGService, which is all it is used for before open().
     */
    public static MRGSSendFeedbackActivity create() {
        return new MRGSSendFeedbackActivity();
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        // The subject field is shown only when the launching intent sets "isShowSubj"; the
        // captions come from the instance that called open(), in the order open() puts them.
        _FeedBackSubject = launchIntent.getBooleanExtra("isShowSubj",false);
        // The array must hold at least eight entries in this order; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        String[] captions = launchIntent.getStringArrayExtra("captions");
        if (captions != null) {
            _FeedBackSendFeedBackTitle = captions[0]; _FeedBackTitle = captions[1]; _FeedBackEmailTitle = captions[2];
            _FeedBackSubjectTitle = captions[3]; _FeedBackBodyTitle = captions[4]; _FeedBackSendButton = captions[5];
            _FeedBackCancelButton = captions[6]; _FeedBackEmailNotValid = captions[7];
        }

        // Window features have to be requested before setContentView, which comes last in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        float density = getResources().getDisplayMetrics().density;

        // Converts dp to pixels with rounding. At density 2.0: 4dp gives (int)8.5 = 8 and 16dp
        // gives 32, while -5dp gives (int)-9.5 = -9 because the cast truncates toward zero.
        int padding_sm = (int)(4*density + 0.5f);
        int padding_16dp = (int)(16*density + 0.5f);
        int margin_m5dp = (int)(-5*density + 0.5f);


        // create UI
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lay_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lay_params);
        layout.setBackgroundColor(Color.rgb(230,230,235));
        layout.setPadding(padding_16dp, padding_16dp, padding_16dp, padding_16dp);

        // cancel button
        Button cancelBtn = new Button(this);
        // The ids 1 to 5 only need to be distinct, because the RelativeLayout rules below refer to
        // siblings through getId(); each id is set before any rule reads it.
        cancelBtn.setId(1);
        cancelBtn.setText(_FeedBackCancelButton);
        RelativeLayout.LayoutParams cancel_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        cancel_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cancel_param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cancelBtn.setLayoutParams(cancel_param);
        layout.addView(cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // send button
        Button sendBtn = new Button(this);
        sendBtn.setText(_FeedBackSendButton);
        sendBtn.setId(2);
        RelativeLayout.LayoutParams send_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        send_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        send_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendBtn.setLayoutParams(send_param);
        Drawable img;
        // Activity.getDrawable(int) exists from Lollipop on; older devices use the Resources
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            img = getDrawable(android.R.drawable.ic_dialog_email);
        } else {
            img = getResources().getDrawable(android.R.drawable.ic_dialog_email);
        }
        sendBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        sendBtn.setCompoundDrawablePadding(10);
        layout.addView(sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only the email field is checked; subject and body may be empty.
                if (isValidEmail(emailEt.getText())) {
                    String email = (emailEt.getText() != null)? emailEt.getText().toString() : "";
                    String subject = "";
                    // subjEt is null when the subject field is hidden, so the subject is then sent
                    // as an empty string.
                    if (subjEt != null) {
                        subject = (subjEt.getText() != null)? subjEt.getText().toString() : "";
                    }
                    String body = (bodyEt.getText() != null)? bodyEt.getText().toString() : "";

                    MRGSSupport.sendWithEMail(email, subject, body);
                    finish();
                } else {
                    Toast.makeText(MRGSSendFeedbackActivity.this, _FeedBackEmailNotValid, Toast.LENGTH_LONG).show();
                }
            }
        });

        // user information
        TextView user_info = new TextView(this, null, android.R.attr.textAppearanceSmall);
        user_info.setText(_FeedBackTitle);
        user_info.setId(3);
        RelativeLayout.LayoutParams info_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        info_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        info_param.addRule(RelativeLayout.BELOW, cancelBtn.getId());
        user_info.setLayoutParams(info_param);
        user_info.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(user_info);

        // send-feedback title
        TextView header = new TextView(this, null, android.R.attr.textAppearanceMedium);
        header.setText(_FeedBackSendFeedBackTitle);
        RelativeLayout.LayoutParams header_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together these rules put the header in the top row, between the two buttons and level
        // with the cancel button's top.
        header_param.addRule(RelativeLayout.ALIGN_TOP, cancelBtn.getId());
        header_param.addRule(RelativeLayout.RIGHT_OF, cancelBtn.getId());
        header_param.addRule(RelativeLayout.LEFT_OF, sendBtn.getId());
        // user_info already has id 3 here, so this rule resolves.
        header_param.addRule(RelativeLayout.ABOVE, user_info.getId());
        header.setLayoutParams(header_param);
        header.setGravity(Gravity.CENTER);
        header.setGravity(Gravity.CENTER);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(header);

        // user EMail field
        emailEt = new EditText(this);
        emailEt.setId(4);
        RelativeLayout.LayoutParams email_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        email_param.addRule(RelativeLayout.BELOW, user_info.getId());
        email_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
        email_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
        emailEt.setLayoutParams(email_param);
        emailEt.setMaxLines(1);
        emailEt.setBackgroundResource(android.R.drawable.editbox_background);
        emailEt.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
        emailEt.setHint(_FeedBackEmailTitle);
        emailEt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        emailEt.setEms(10);
        layout.addView(emailEt);

        // Reset here so the send handler sees null whenever the subject field was not built in
        // this onCreate.
        subjEt = null;
        if (_FeedBackSubject) {
            // user subject field
            subjEt = new EditText(this);
            subjEt.setId(5);
            RelativeLayout.LayoutParams subj_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subj_param.addRule(RelativeLayout.BELOW, emailEt.getId());
            subj_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
            subj_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
            // The negative top margin pulls the field up by about 5dp so it sits tight against the
            // box above.
            subj_param.setMargins(0, margin_m5dp, 0, 0);
            subjEt.setLayoutParams(subj_param);
            subjEt.setMaxLines(1);
            subjEt.setBackgroundResource(android.R.drawable.editbox_background);
            subjEt.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
            subjEt.setHint(_FeedBackSubjectTitle);
            subjEt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT | InputType.TYPE_CLASS_TEXT);
            subjEt.setEms(10);
            layout.addView(subjEt);
        }

        // user body field
        bodyEt = new EditText(this);
        RelativeLayout.LayoutParams body_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The body goes below the subject field when it is shown and below the email field
        // otherwise; its MATCH_PARENT height fills the rest of the screen.
        if (_FeedBackSubject) {
            if (subjEt != null) {
                body_param.addRule(RelativeLayout.BELOW, subjEt.getId());
            }
        } else {
            body_param.addRule(RelativeLayout.BELOW, emailEt.getId());
        }
        body_param.addRule(RelativeLayout.ALIGN_LEFT, user_info.getId());
        body_param.addRule(RelativeLayout.ALIGN_RIGHT, user_info.getId());
        body_param.setMargins(0, margin_m5dp, 0, 0);
        bodyEt.setLayoutParams(body_param);
        bodyEt.setBackgroundResource(android.R.drawable.editbox_background);
        bodyEt.setPadding(padding_16dp, padding_sm, padding_16dp, padding_sm);
        bodyEt.setHint(_FeedBackBodyTitle);
        bodyEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        bodyEt.setEms(10);
        bodyEt.setVerticalScrollBarEnabled(true);
        bodyEt.setGravity(Gravity.LEFT | Gravity.TOP);
        layout.addView(bodyEt);


        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen by its class name before passing the start on to MRGService.
        MRGService.instance().sendGAScreen(MRGSSendFeedbackActivity.class.getName());
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MRGService.instance().onStop(this);
    }

    /**
     * The plain form shows the subject field.
     */
    public void open() {
        open(true);
    }

    /**
     * Starts a new activity from the current one, passing this instance's captions through the
     * intent. Does nothing if no current activity is known.
     */
    public void open(boolean isShowSubject) {
        // Without a current activity from MRGService there is nothing to start from, and the call
        // returns without showing anything.
        Activity activity = MRGService.instance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MRGSSendFeedbackActivity.class);
        intent.putExtra("isShowSubj", isShowSubject);
        intent.putExtra("captions", new String[] {_FeedBackSendFeedBackTitle, _FeedBackTitle, _FeedBackEmailTitle,
                _FeedBackSubjectTitle, _FeedBackBodyTitle, _FeedBackSendButton, _FeedBackCancelButton, _FeedBackEmailNotValid});
        // FLAG_ACTIVITY_NEW_TASK lets the start go through whichever activity MRGService reports.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public void setFeedBackSendFeedBackTitle(String text) {
        _FeedBackSendFeedBackTitle = text;
    }

    public void setFeedBackTitle(String text) {
        _FeedBackTitle = text;
    }

    public void setFeedBackEmailTitle(String text) {
        _FeedBackEmailTitle = text;
    }

    public void setFeedBackSubjectTitle(String text) {
        _FeedBackSubjectTitle = text;
    }

    public void setFeedBackBodyTitle(String text) {
        _FeedBackBodyTitle = text;
    }

    public void setFeedBackSendButton(String text) {
        _FeedBackSendButton = text;
    }

    public void setFeedBackCancelButton(String text) {
        _FeedBackCancelButton = text;
    }

    public void setFeedBackEmailNotValid(String text) {
        _FeedBackEmailNotValid = text;
    }

    /**
     * open() does not put this flag into the intent; the started activity reads "isShowSubj",
     * which comes from open()'s argument.
     */
    public void setFeedBackSubject(Boolean show) {
        _FeedBackSubject = show;
    }

    /**
     * A null value returns false; otherwise the whole text must match Patterns.EMAIL_ADDRESS, so
     * empty text fails.
     */
    private static boolean isValidEmail(CharSequence target) {
        return (target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }
}
