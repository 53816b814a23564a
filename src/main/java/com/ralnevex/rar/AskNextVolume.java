/*
 * Asks for the next volume's file name, prefilled from the arcname extra. It returns the name in
 * resstr as Y plus the name, or C on cancel, always with RESULT_OK. Browse lets the user pick a
 * file, which replaces the edited text.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class AskNextVolume extends AppCompatActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		SystemF.setTheme(this,2);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_next_volume);
		Intent intent=getIntent();
		String arcName=intent.getStringExtra("arcname");
		EditText et=(EditText)findViewById(R.id.asknextvol_name);
		et.append(arcName);
	}
	
	private void done(String res)
	{
		Intent i=new Intent();
		i.putExtra("resstr",res);
		setResult(RESULT_OK,i);
		finish();
	}

	public void btncancel_clicked(View v)
	{
		done("C");
	}

	public void btnok_clicked(View v)
	{
		EditText et=(EditText)findViewById(R.id.asknextvol_name);
		String str=et.getText().toString();
		done("Y"+str);
	}

	public void btnbrowse_clicked(View v)
	{
		Intent i=new Intent(this,Browse.class);
		i.putExtra("browseflonly",false);
		i.putExtra("browsetitle",R.string.browse_for_archive);
		EditText et=(EditText)findViewById(R.id.asknextvol_name);
		String curr=et.getText().toString();
		String path=PathF.removeNameFromPath(curr);
		// A name without a folder part starts browsing at the root.
		i.putExtra("browsesrc",path.isEmpty() ? "/":path);
		String ext=PathF.getExt(curr);
		// Browse lists only files with the current name's extension, with the dot added in front.
		String[] flt={"."+ext};
		i.putExtra("browseflt",flt);
		startActivityForResult(i,3);
	}

	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);

		// Only a successful browse with request code 3 changes the text.
		if (requestCode==3)
	      if (resultCode==RESULT_OK)
		  {
			String arcPath=data.getStringExtra("browseres");
			EditText et=(EditText)findViewById(R.id.asknextvol_name);
		    et.setText(arcPath);
		    et.setSelection(et.getText().length());
		  }
	}
}
