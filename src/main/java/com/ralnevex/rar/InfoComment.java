/*
 * Shows the archive comment text from the "arccmt" extra in an EditText, and its OK button closes
 * with RESULT_OK without returning any data.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class InfoComment extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_comment);
        Intent intent=getIntent();
        String arcCmt=intent.getStringExtra("arccmt");
        EditText tv=(EditText)findViewById(R.id.info_comment_text);
        tv.setText(arcCmt);
    }

    public void btnok_clicked(View v) {
        setResult(RESULT_OK);
        finish();
    }

}
