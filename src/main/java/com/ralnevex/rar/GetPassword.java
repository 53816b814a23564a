/*
 * Shows a password prompt and returns the typed password and the chosen options to the calling
 * activity through setResult. onCreate builds the hint text from the password type and the names
 * in the intent. It also hides the encrypt-names and remember-minutes controls for some operation
 * values, and restores the show-password and encrypt-names states from shared preferences.
 * btnshowpsw_clicked switches masking and stores the choice. btnok_clicked is reached from the OK
 * button and from the keyboard Done or Enter action; it fills the result intent and saves the
 * settings, and cancel returns RESULT_CANCELED with no data.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

public class GetPassword extends android.support.v7.app.AppCompatActivity {
    /**
     * Preference keys read in onCreate to restore the dialog state and written by the click
     * handlers when the user changes it.
     */
    private static final String KEY_SHOW_PASSWORD="ShowPassword";
    private static final String KEY_ENCRYPT_NAMES="EncryptNames";
    private static final String KEY_REMEMBER_MINUTES="PswRememberMinutes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,2);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_get_password);
        
        Intent intent=getIntent();
        
        String infoText=StrF.st(R.string.get_password_hint)+"\r\n\r\n";
        // The type arrives as an enum ordinal and defaults to the file type; values()[pswType]
        // throws for an ordinal outside the enum.
        int pswType=intent.getIntExtra("pswtype",Def.UIPASSWORD_TYPE.UIPASSWORD_FILE.ordinal());
        Def.UIPASSWORD_TYPE pType=Def.UIPASSWORD_TYPE.values()[pswType];
        String fileName=intent.getStringExtra("fname");
        TextView tvinfo=(TextView) findViewById(R.id.getpsw_info);
        
        switch (pType) {
            // For a file password the text is the archive name, then ": ", then the formatted file
            // string; the separator is added only when both parts are present, so an empty fname
            // leaves just the archive name.
            case UIPASSWORD_FILE:
                String arcName=intent.getStringExtra("arcname");
                if (arcName!=null) {
                    infoText +=PathF.pointToName(arcName);
                    if (!fileName.isEmpty())
                        infoText+=": ";
                }
                if (!fileName.isEmpty())
                    infoText+=String.format(StrF.st(R.string.file_string),fileName);
                break;
            case UIPASSWORD_ARCHIVE:
                infoText+=String.format(StrF.st(R.string.archive_string),PathF.pointToName(fileName));
                break;
            case UIPASSWORD_GLOBAL:
                // The global type hides the info view; setText below still runs, but on a hidden
                // view.
                tvinfo.setVisibility(View.GONE);
                break;
        }
        tvinfo.setText(infoText);
        EditText et=(EditText)findViewById(R.id.getpsw_edit);
        // Starts masked; the preference check below switches to visible text if the user chose
        // that before.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                // IME_NULL is what the editor reports for the Enter key, so a hardware Enter also
                // submits. The isFinishing check keeps a second Enter from building and sending
                // another result after OK has already finished the activity.
                if (actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_NULL) {
                    if (!isFinishing()) {
                        btnok_clicked(findViewById(R.id.btnok));
                        return true;
                    }
                }
                return false;
            }
        });
        int arcFmt=intent.getIntExtra("arcfmt",0);
        // When the extra is absent this defaults to 2, which hides the encrypt-names box and shows
        // the remember controls below.
        int cmdOpType=intent.getIntExtra("cmdoptype",2);
        
        if (cmdOpType==2 || arcFmt==1)
            findViewById(R.id.getpsw_encnames).setVisibility(View.GONE);
        
        if (SystemF.getSharedPref().getBoolean(KEY_SHOW_PASSWORD,false)) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            ((CheckBox)findViewById(R.id.getpsw_showpsw)).setChecked(true);
        }
        if (SystemF.getSharedPref().getBoolean(KEY_ENCRYPT_NAMES,false))
            ((CheckBox)findViewById(R.id.getpsw_encnames)).setChecked(true);
        
        EditText minText=(EditText)findViewById(R.id.getpsw_minutes);
        if (cmdOpType==2) {
            // Uses 5 minutes when no value has been saved yet.
            int remMin=SystemF.getSharedPref().getInt(KEY_REMEMBER_MINUTES,5);
            minText.setText(String.valueOf(remMin));
        } else {
            minText.setVisibility(View.GONE);
            findViewById(R.id.getpsw_remember).setVisibility(View.GONE);
            findViewById(R.id.getpsw_minutes_text).setVisibility(View.GONE);
        }
    }

    public void btnshowpsw_clicked(View v) {
        CheckBox cb=(CheckBox) findViewById(R.id.getpsw_showpsw);
        EditText et=(EditText)findViewById(R.id.getpsw_edit);
        // The caret position is taken before changing the input type and set again afterwards, so
        // switching masking keeps the caret where the user left it.
        int cursorPos=et.getSelectionStart();
        boolean checked=cb.isChecked();
        if (checked)
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        else
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        et.setSelection(cursorPos);
        SharedPreferences.Editor prefEd=SystemF.getSharedPref().edit();
        prefEd.putBoolean(KEY_SHOW_PASSWORD,checked);
        prefEd.apply();
    }

    public void btnok_clicked(View v) {
        Intent res=new Intent();
        EditText et=(EditText) findViewById(R.id.getpsw_edit);
        int pswLen=et.length();
        
        // The text is copied into a char array rather than a String so this copy can be
        // overwritten with zeros at the end.
        char password[]=new char[pswLen];
        et.getText().getChars(0,pswLen,password,0);
        if (password.length>0 && password[0]=='\ufeff') // Strip a leading byte order mark.
            password=Arrays.copyOfRange(password,1,password.length);

        res.putExtra("respsw",password);
        CheckBox encNames=(CheckBox)findViewById(R.id.getpsw_encnames);
        boolean encryptNames=encNames.isChecked();
        // The flag string is "YH" when the encrypt-names box is checked and "Y" otherwise.
        res.putExtra("resstr",encryptNames?"YH":"Y");
        
        int rememberMinutes=0;

        EditText minText=(EditText)findViewById(R.id.getpsw_minutes);
        try {
            // Empty, non-numeric or out-of-int-range text throws NumberFormatException and leaves
            // the value at 0.
            rememberMinutes=Integer.valueOf(minText.getText().toString());
        } catch (NumberFormatException e) {
            // Leaving minutes at 0.
        }
        SharedPreferences.Editor prefEd=SystemF.getSharedPref().edit();
        prefEd.putBoolean(KEY_ENCRYPT_NAMES,encryptNames);
        // Only a positive count is saved, so the previous value stays stored. A zero or negative
        // entry ends up as 0, for example "-3" gives 0.
        if (rememberMinutes>0)
            prefEd.putInt(KEY_REMEMBER_MINUTES, rememberMinutes);
        else
            rememberMinutes=0;
        prefEd.apply();

        CheckBox remCheck=(CheckBox)findViewById(R.id.getpsw_remember);
        // The remember extra goes into the result only when the box is checked and the password is
        // not empty; otherwise it is left out.
        if (remCheck.isChecked() && pswLen>0)
            res.putExtra("resrempsw",rememberMinutes);
        
        setResult(RESULT_OK,res);
        finish();
        // Clean up the password copy in memory.
        Arrays.fill(password,'\0');
    }

    public void btnhelp_clicked(View v) {
        Intent intent=new Intent(this,Help.class);
        intent.putExtra("helptopic","get_password.html");
        startActivity(intent);

    }

    /**
     * Cancel returns no intent, so the caller gets RESULT_CANCELED without any password data.
     */
    public void btncancel_clicked(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
