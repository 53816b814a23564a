/*
 * Asks how to handle a name clash for fname. It shows the size and time of the file on disk next
 * to the incoming size and time from the fsize and fmtime extras. It returns one of the codes
 * below in the resstr extra, always with RESULT_OK, and rename answers carry the new name after R.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class AskReplace extends AppCompatActivity
{
	/**
	 * Codes starting with A come from the all buttons and the automatic rename.
	 */
	public static final String SKIP="N";
	public static final String SKIP_ALL="AN";
	public static final String REPLACE="Y";
	public static final String REPLACE_ALL="AY";
	public static final String RENAME="R";
	public static final String RENAME_AUTO="AR";

	public static final String CANCEL="C";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SystemF.setTheme(this,2);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_replace);
		Intent intent=getIntent();
		String fname=intent.getStringExtra("fname");

		// When renaming is not allowed, both rename buttons are disabled, but replace with an
		// edited name still sends a rename code.
		boolean fnoren=intent.getBooleanExtra("fnoren",false);
		if (fnoren)
		{
			TextView tv=(TextView)findViewById(R.id.askreplace_rename);
			tv.setEnabled(false);
			tv=(TextView)findViewById(R.id.askreplace_renameauto);
			tv.setEnabled(false);
		}

		TextView tv=(TextView)findViewById(R.id.askreplace_filename1);
		tv.append(fname);
		EditText et=(EditText)findViewById(R.id.askreplace_filename2);
		et.append(fname);

		String info="";
		File file=new File(fname);
		// A missing file leaves its info line empty.
		if (file.exists())
		{
		  long length=file.length();
		  info+=length+" "+StrF.st(R.string.bytes);
		  Date date=new Date(file.lastModified());

		  // SHORT format omits seconds.
		  DateFormat df=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT); 
		  info+=", "+StrF.st(R.string.modified_on)+" "+df.format(date);
		}
		
		tv=(TextView)findViewById(R.id.askreplace_info1);
		tv.setText(info);

		info="";
		long fsize=intent.getLongExtra("fsize",0);
		if (fsize<0x0FFFFFFFFFFFFFFFL) // Skip implausibly large sizes.
		  info+=fsize+" "+StrF.st(R.string.bytes);
		// fmtime is in seconds, hence the factor 1000, and 0 means there is no time to show.
		long fmtime=intent.getLongExtra("fmtime",0);
		if (fmtime!=0)
		{
		  Date date=new Date(fmtime*1000);
		  DateFormat df=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT); 
		  info+=", "+StrF.st(R.string.modified_on)+" "+df.format(date);
		}

		tv=(TextView)findViewById(R.id.askreplace_info2);
		tv.setText(info);
	}
	
	private void done(String res)
	{
		Intent i=new Intent();
		i.putExtra("resstr",res);
		setResult(RESULT_OK,i);
		finish();
	}

	public void btnskip_clicked(View v)
	{
		done(SKIP);
	}

	public void btnreplace_clicked(View v)
	{
		EditText et=(EditText)findViewById(R.id.askreplace_filename2);
		String newname=et.getText().toString();
		String oldname=getIntent().getStringExtra("fname");
		// Editing the name and pressing replace turns the answer into a rename, for example
		// R/sdcard/b.txt after changing a.txt to b.txt.
		done(newname.equals(oldname) ? REPLACE:RENAME+newname);
	}

	public void btnskipall_clicked(View v)
	{
		done(SKIP_ALL);
	}

	public void btnreplaceall_clicked(View v)
	{
		done(REPLACE_ALL);
	}

	public void btnrename_clicked(View v)
	{
		EditText et=(EditText)findViewById(R.id.askreplace_filename2);
		String newname=et.getText().toString();
		String oldname=getIntent().getStringExtra("fname");
		// Rename needs a changed name, and an unchanged one only shows a hint and keeps the dialog
		// open.
		if (newname.equals(oldname))
		{
			Toast.makeText(this,R.string.rename_enter_name,Toast.LENGTH_SHORT).show();
			return;
		}
		done(RENAME+newname);
	}

	public void btnrenameauto_clicked(View v)
	{
		done(RENAME_AUTO);
	}

	public void btncancel_clicked(View v)
	{
		done(CANCEL);
	}

	public void btnhelp_clicked(View v)
	{
		Intent i=new Intent(this,Help.class);
		i.putExtra("helptopic","ask_replace.html");
		startActivity(i);
	}

}
