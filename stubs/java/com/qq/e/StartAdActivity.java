// Stands in for the SDK's splash ad activity: shows no ad, goes on to the program's main activity.
package com.qq.e;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevex.rar.MainActivity;

public class StartAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
