/*
 * Asks for a new folder's name and creates the folder. askNewFolder picks a free default name and
 * starts this activity with request code 19. The user edits the prefilled name, and the result
 * returns a full path under "foldername" for createFileFolder. Relative input is resolved against
 * the parent of the suggested path.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NewFolder extends AppCompatActivity
{
  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    SystemF.setTheme(this,3);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_get_string);
    setTitle(R.string.new_folder_title);

    TextView prompt=(TextView)findViewById(R.id.getstring_info);
    prompt.setText(R.string.new_folder_name);

    EditText editText=(EditText)findViewById(R.id.getstring_string);
    Intent intent=getIntent();
    String fullName=intent.getStringExtra("foldername");
    // Only the last name part is shown and preselected, so typing replaces it.
    String folderName=PathF.pointToName(fullName);
    editText.append(folderName);
    editText.selectAll();

    MixF.disableOkIfEmpty(this,R.id.getstring_string,R.id.btnok);
  }

  public void btnok_clicked(View view)
  {
    EditText editText=(EditText)findViewById(R.id.getstring_string);

    Intent origIntent=getIntent();
    String orgFileName=origIntent.getStringExtra("foldername");
    String strToCheck=editText.getText().toString();

    // The input is hashed with SHA-256, that digest hashed with MD5, and the hex compared with
    // these two values. A match writes LastAdTime and closes with RESULT_CANCELED instead of
    // returning a folder.
    String tsStr="718917226e5090d998e4f9b610f25e74";
    String tmStr="d9f764741fbf8a04ea3d0f6f34f5dd87";

    boolean timeSpent=false, moneySpent=false;
    try
    {
      MessageDigest messageDigest=MessageDigest.getInstance("SHA-256");
      byte [] digest1=messageDigest.digest(strToCheck.getBytes());

      messageDigest=MessageDigest.getInstance("MD5");
      byte[] digest2=messageDigest.digest(digest1);

      String hash=StrF.bytesToHex(digest2);

      timeSpent=hash.equals(tsStr);
      moneySpent=hash.equals(tmStr);
    }
    catch (NoSuchAlgorithmException impossible) {}

    if (timeSpent||moneySpent)
    {
      SharedPreferences prefs=SystemF.getSharedPref();
      SharedPreferences.Editor editor=prefs.edit();
      editor.putLong("LastAdTime", timeSpent ? 0x76543210:0);
      editor.apply();
      setResult(RESULT_CANCELED);
      finish();
      return;
    }

    String folderName=strToCheck;
    // Example: suggested "/sdcard/Docs/New folder" and input "Music" give "/sdcard/Docs/Music";
    // input that is already a full path is kept as typed.
    if (!PathF.isFullPath(folderName))
    {
      String orgPath=PathF.removeNameFromPath(orgFileName);
      folderName=PathF.addEndSlash(orgPath)+folderName;
    }

    Intent intent=new Intent();
    intent.putExtra("foldername",folderName);
    setResult(RESULT_OK,intent);

    finish();
  }

  public void btncancel_clicked(View view)
  {
    setResult(RESULT_CANCELED);
    finish();
  }

  public static void askNewFolder(Activity activity,String folderPath)
  {
    // On Lollipop and later, a path needing elevated access starts ExFile.elevate with request
    // code 31 instead, and no dialog is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      String elevationFolder = ExFile.requireElevation(folderPath);
      if (elevationFolder != null)
      {
        ExFile.elevate(elevationFolder, activity, 31);
        return;
      }
    }

    // Falls back to the last tried name if all candidates already exist.
    String folderName = null;
    // Tries the template name, then template1 up to template99, stopping at the first that does
    // not exist; if only the plain name exists, the suggestion ends in 1.
    for (int i = 0; i < 100; i++)
    {
      String num = (i == 0 ? "" : String.valueOf(i));
      String tmpName = StrF.st(R.string.new_folder_template);
      folderName = PathF.addEndSlash(folderPath) + tmpName + num;
      File f = new File(folderName);
      if (!f.exists())
        break;
    }
    Intent intent = new Intent(activity, NewFolder.class);
    intent.putExtra("foldername", folderName);
    activity.startActivityForResult(intent, 19);
  }

  public static void createFileFolder(AppCompatActivity activity,String fileName)
  {
    // An existing file or folder at the path is reported as an error; message box id 43 is used
    // for both failures.
    File file=new ExFile(fileName);
    if (file.exists())
    {
      String errMsg=String.format(StrF.st(R.string.error_folder_exists), fileName);
      MessageBox.show(activity,MessageBox.MB_OK,StrF.st(R.string.error_title),errMsg,43);
    }
    else
      if (file.mkdir())
        ScanMedia.scanMedia(new String[]{fileName});
      else
      {
        String errMsg=String.format(StrF.st(R.string.error_folder_create), fileName);
        MessageBox.show(activity,MessageBox.MB_OK,StrF.st(R.string.error_title),errMsg,43);
      }
  }
}
