package com.ralnevex.rar;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class AboutRAR extends AppCompatActivity
{
	int clickCount;
    protected void onCreate(Bundle savedInstanceState)
    {        
		SystemF.setTheme(this,3);

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_rar);
		String ver=StrF.st(R.string.app_name);
		// If the package lookup fails, the line shows only the app name.
		try {
			PackageManager pm=getPackageManager();
			PackageInfo pi=pm.getPackageInfo(getPackageName(),0);
			ver+=" "+pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView tv=(TextView)findViewById(R.id.about_rar_version);
		
		// Replaces the version markers with localized words, so a versionName such as 2.0.build5
		// becomes 2.0, the localized build word, then 5.
		tv.setText(
			ver.replace("beta",StrF.st(R.string.about_beta)).
			replace(".build"," "+StrF.st(R.string.about_build)+" ")
		);
		tv=(TextView)findViewById(R.id.about_rar_copyright);
	    int nYear=RarJni.libGetBuildYear();
		tv.setText(String.format(StrF.st(R.string.about_rar_copyright),2014,nYear));

		tv=(TextView)findViewById(R.id.about_translator);
		String trTxt=StrF.st(R.string.about_translator);
		// A translation that still holds the placeholder text, or holds nothing, hides the credit
		// line.
		if (trTxt.contains("your_name") || trTxt.isEmpty())
			tv.setVisibility(View.GONE);
		else
			tv.setText(trTxt);

      
		findViewById(R.id.about_logo).setOnClickListener(
			new View.OnClickListener(){
			public void onClick(View view){
			  Animation anim=AnimationUtils.loadAnimation(AboutRAR.this, R.anim.about_logo);
			  // Every third click animates the whole screen.
			  View v=clickCount++%3==2 ? findViewById(android.R.id.content):view;
		      v.startAnimation(anim);
			}});
    }

	public void btnok_clicked(View v)
	{
		setResult(RESULT_OK,new Intent());
		finish();
	}
	
}
