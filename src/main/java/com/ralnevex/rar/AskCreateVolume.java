/*
 * Asks for a volume's file name and size, prefilled from the arcname and volsize extras. It
 * returns the answer as one string in the resstr extra, always with RESULT_OK, so the caller must
 * read the first character to tell cancel from success. The browse button picks a folder and puts
 * it in front of the current file name.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

public class AskCreateVolume extends AppCompatActivity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		SystemF.setTheme(this,2);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_create_volume);
		Intent intent=getIntent();
		String arcName=intent.getStringExtra("arcname");
		EditText et=(EditText)findViewById(R.id.askcreatevol_name);
		et.append(arcName);

		AutoCompleteTextView volSize=(AutoCompleteTextView)findViewById(R.id.askcreatevol_volsize);
		Spinner volSizeItem=(Spinner)findViewById(R.id.askcreatevol_volsizeitem);
		VolumeSize.fillVolSizeList(this,volSize,volSizeItem);
		VolumeSize.fillVolItemList(this,volSizeItem);
		VolumeSize.setVolSizeValue(volSize,volSizeItem,intent.getLongExtra("volsize",0));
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

	/**
	 * The answer is A for all or Y for this one, then the size, a bar and the name. For example,
	 * size 1048576 and name /sdcard/a.rar with Create give Y1048576|/sdcard/a.rar, and Cancel
	 * gives C.
	 */
	private void btnsuccess_clicked(boolean proceedAll)
	{
		EditText et=(EditText)findViewById(R.id.askcreatevol_name);
		String arcName=et.getText().toString();
		AutoCompleteTextView volSize=(AutoCompleteTextView)findViewById(R.id.askcreatevol_volsize);
		Spinner volSizeItem=(Spinner)findViewById(R.id.askcreatevol_volsizeitem);
		long nVolSize=VolumeSize.getVolSize(volSize,volSizeItem);
		done((proceedAll ? "A":"Y")+String.valueOf(nVolSize)+"|"+arcName);
	}

	public void btncreate_clicked(View v)
	{
		btnsuccess_clicked(false);
	}


	public void btncreateall_clicked(View v)
	{
		btnsuccess_clicked(true);
	}

	public void btnbrowse_clicked(View v)
	{
		Intent i=new Intent(this,Browse.class);
		i.putExtra("browseflonly",true);
		i.putExtra("browsetitle",R.string.browse_for_folder);
		EditText et=(EditText)findViewById(R.id.askcreatevol_name);
		String path=et.getText().toString();
		path=PathF.removeNameFromPath(path);
		i.putExtra("browsesrc",path);
		// Request code 3 is matched in onActivityResult.
		startActivityForResult(i,3);
	}

	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);

		if (requestCode==3)
		   if (resultCode==RESULT_OK)
			{
			  String path=data.getStringExtra("browseres");
			  path=PathF.addEndSlash(path);

			  EditText et=(EditText)findViewById(R.id.askcreatevol_name);
			  String volName=et.getText().toString();
			  // Keeps the name part of the edited text and puts the chosen folder in front of it.
			  volName=PathF.addEndSlash(path)+PathF.pointToName(volName);

			  et.setText(volName);
			  // Puts the cursor after the last character.
			  et.setSelection(et.getText().length());
			}
	}

}
