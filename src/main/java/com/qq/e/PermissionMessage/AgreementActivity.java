/*
 * Shows a text file from the app assets, named by the "url" intent extra, as UTF-8 text in a
 * single text view.
 */
package com.qq.e.PermissionMessage;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.qq.e.utils.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 显示assets中的协议文本，intent参数"url"为文件名
 */
public class AgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelp.getLayoutId(this, "tt_activity_agreement"));
        TextView tv_content = findViewById(ResourceHelp.getIdId(this, "agreement_tv_content"));
        try {
            // An asset that cannot be opened throws IOException, which is caught below and leaves
            // the text view empty.
            InputStream is = getAssets().open(getIntent().getStringExtra("url"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads in 4096-byte chunks until read returns -1, then decodes once at the end, so a
            // multibyte UTF-8 character is never split between two chunks.
            while ((len = is.read(buf)) != -1)
                out.write(buf, 0, len);
            is.close();
            tv_content.setText(out.toString("UTF-8"));
        } catch (IOException e) {
            MyLog.e("协议读取失败：" + e);
        }
    }
}
