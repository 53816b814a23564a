/*
 * Shows a summary of the selected paths and, on request, per-file checksums. A background pass
 * counts files and folders and totals their sizes. The user can then compute MD5, SHA-1, SHA-256
 * or CRC32 for every file found, and copy or save the resulting list. The work lives in a
 * retained, view-less TaskFragment that keeps the selection, counters, hash list and both
 * AsyncTasks across rotation, while onAttach and onDetach re-point hostActivity at the current
 * activity. InfoTask must finish first, because it fills hashItems and enables the hash buttons.
 * Closing always goes through the fragment's cancel, which stops running tasks before doClose
 * reports the result.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class InfoFiles extends AppCompatActivity
{
  /**
   * Starts this activity with request code 25, passing the paths under "selnames". An empty
   * selection only shows a toast and starts nothing.
   */
  public static void showInfo(AppCompatActivity ctx,String[] selNames)
  {
    if (selNames.length==0)
    {
      Toast.makeText(ctx,R.string.no_files_selected,Toast.LENGTH_SHORT).show();
      return;
    }
    Intent intent=new Intent(ctx,InfoFiles.class);
    intent.putExtra("selnames",selNames);
    ctx.startActivityForResult(intent,25);
  }



  /**
   * Path of the last checksum file written by saveChecksumListComplete. It survives recreation
   * through onSaveInstanceState and is returned by doClose as "fname".
   */
  private String savedName;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this,0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info_files);
    setFinishOnTouchOutside(false);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    if (savedInstanceState!=null)
    {
      savedName=savedInstanceState.getString("savedName");
    }

    String[] selNames=getIntent().getStringArrayExtra("selnames");
    EditText name=(EditText)findViewById(R.id.info_file_pathname);
    // With one item, the title shows its name and the field its full path. With several items, the
    // path field is hidden, since no single path applies.
    if (selNames.length==1)
    {
      setTitle(PathF.pointToName(selNames[0]));
      name.setText(selNames[0]);
    }
    else
    {
      name.setVisibility(View.GONE);
    }



    // Check to see if we have retained the worker fragment.
    FragmentManager fm=getSupportFragmentManager();
    retainedFragment=(TaskFragment)fm.findFragmentByTag("InfoFragment");
    // If not retained (or first time running), we need to create it.
    if (retainedFragment==null)
    {
      retainedFragment=new TaskFragment();
      // The selection travels in the fragment arguments because TaskFragment.onCreate reads it
      // from there. The fragment is created only once, so a recreated activity reuses the counts,
      // hashes and running tasks.
      Bundle args = new Bundle();
      args.putStringArray("selnames", selNames);
      retainedFragment.setArguments(args);
      fm.beginTransaction().add(retainedFragment,"InfoFragment").commit();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("savedName",savedName);
  }

  /**
   * Counts close requests. The first Back or Close press only asks the fragment to cancel, and
   * cancel closes the activity itself through doClose when no task is running. A second press
   * finishes the activity whether or not the tasks have stopped.
   */
  int cancelCount;
  @Override
  public void onBackPressed()
  {
    // Cancel and try to interrupt the background task(s).
    retainedFragment.cancel();
    if (++cancelCount>1)
    {
      super.onBackPressed();
    }
  }

  public void btnclose_clicked(View v)
  {
    retainedFragment.cancel();
    if (++cancelCount>1)
    {
      finish();
    }
  }


  /**
   * Always reports RESULT_OK. The extra "fname" is added only when a checksum file was saved, so
   * the caller can tell whether a save happened.
   */
  void doClose()
  {
    Intent intent=new Intent();
    if (savedName!=null)
    {
      intent.putExtra("fname",savedName);
    }
    setResult(RESULT_OK,intent);
    finish();
  }



  /**
   * Joins all selected paths with newlines and no trailing newline. For example, {"/a/x","/a/y"}
   * gives "/a/x\n/a/y".
   */
  public void btn_copy_names_clicked(View v)
  {
    String[] selNames=getIntent().getStringArrayExtra("selnames");
    String name="";
    for (String n : selNames)
    {
      if (!name.isEmpty())
      {
        name+="\n";
      }
      name+=n;
    }
    SystemF.copyToClipboard(name);
    Toast.makeText(this,R.string.selected_names_copied,Toast.LENGTH_SHORT).show();
  }



  public void btnhelp_clicked(View v)
  {
    Intent intent=new Intent(this,Help.class);
    intent.putExtra("helptopic","info_files.html");
    startActivity(intent);
  }



  TaskFragment retainedFragment;
  /**
   * Headless fragment, since onCreateView returns no view. It owns the work state and attaches its
   * listeners to views that belong to the host activity.
   */
  public static class TaskFragment extends Fragment implements View.OnClickListener
  {
    private String[] selNames;
    /**
     * Filled by InfoTask on its worker thread and shown in its onPostExecute. totalSize also
     * scales HashTask progress across all files.
     */
    long totalSize,fileCount,folderCount;
    /**
     * One entry per non-directory path found under the selection, in traversal order. The hash
     * stays null until HashTask computes it.
     */
    ArrayList<HashItem> hashItems;

    InfoFiles hostActivity;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setRetainInstance(true); // do not destroy during rotation

      Bundle args=getArguments();
      selNames=args.getStringArray("selnames");
      // The buttons stay disabled while sizes are counted. InfoTask's onPostExecute enables the
      // hash buttons only when at least one file was found, and save/copy wait until a HashTask
      // finishes.
      int[] hash_ids=new int[]{R.id.info_md5,R.id.info_sha1,R.id.info_sha256,
              R.id.info_crc32,R.id.info_save,R.id.info_copy};
      for (int id : hash_ids)
      {
        hostActivity.findViewById(id).setEnabled(false);
      }
      hashItems=new ArrayList<>();
      infoTask=new InfoTask();
      infoTask.execute();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      int[] hash_ids=new int[]{R.id.info_md5,R.id.info_sha1,R.id.info_sha256,
              R.id.info_crc32,R.id.info_save,R.id.info_copy};
      for (int id : hash_ids)
      {
        // Runs whenever the fragment's view is created, so the listeners also reach the button
        // views of an activity rebuilt after rotation.
        hostActivity.findViewById(id).setOnClickListener(this);
      }

      // An adapter exists only after a HashTask has started. In that case a fresh one is bound to
      // the rebuilt ListView so the already computed hashes remain visible.
      if (listAdapter!=null)
      {
        listAdapter=new HashListAdapter(hostActivity,hashItems,PathF.removeNameFromPath(selNames[0])); // Rows of this activity.
        ((ListView)hostActivity.findViewById(R.id.info_checksum_list)).setAdapter(listAdapter);
        ((ListView)hostActivity.findViewById(R.id.info_checksum_list)).setOnItemClickListener(clickListener);
      }

      return null;
    }


    @Override
    public void onAttach(Context context)
    {
      super.onAttach(context);
      // hostActivity is nulled in onDetach. Task callbacks check for null so they skip UI work
      // while no activity is attached.
      if (context instanceof Activity)
      {
        hostActivity=(InfoFiles)context;
      }
    }


    @Override
    public void onDetach()
    {
      super.onDetach();
      hostActivity=null;
    }



    /**
     * Because && binds tighter than ||, the test reads "InfoTask running or HashTask running".
     * Cancellation is cooperative (cancel(false)): the tasks poll isCancelled, and their
     * onCancelled calls doClose. If nothing is running, the activity closes at once.
     */
    void cancel()
    {
      if (infoTask!=null && infoTask.getStatus()==AsyncTask.Status.RUNNING
              || hashTask!=null && hashTask.getStatus()==AsyncTask.Status.RUNNING)
      {
        if (infoTask!=null)
        {
          infoTask.cancel(false);
        }
        if (hashTask!=null)
        {
          hashTask.cancel(false);
        }
      }
      else
      {
        hostActivity.doClose();
      }
    }



    // Start/switch hash calculation on 'hash type' button click
    private int hashButton;
    HashListAdapter listAdapter;
    AdapterView.OnItemClickListener clickListener;
    /**
     * Set when the user switches algorithm during a run, so the cancelled task's onCancelled keeps
     * the activity open. onCancelled clears the flag afterwards.
     */
    private boolean preserveHostActivity;

    @Override
    public void onClick(View v)
    {
      switch (v.getId())
      {
        case R.id.info_md5:
        case R.id.info_sha1:
        case R.id.info_sha256:
        case R.id.info_crc32:
          // hashButton chooses the algorithm in doInBackground and the suffix of the proposed save
          // name.
          hashButton=v.getId();
          // A task that is pending or running is cancelled before the new one starts, so the
          // activity is not closed by that cancellation.
          if (hashTask!=null && hashTask.getStatus()!=AsyncTask.Status.FINISHED)
          {
            preserveHostActivity=true;
            hashTask.cancel(false);
          }
          hashTask=new HashTask();
          hashTask.execute();
          break;

        case R.id.info_save:
          saveChecksumListStart();
          break;

        case R.id.info_copy:
          Toast.makeText(hostActivity,R.string.copied_to_clipboard,Toast.LENGTH_SHORT).show();
          SystemF.copyToClipboard(getChecksumList());
          break;
      }
    }



    /**
     * Builds one "hash  name" line per hashed file, with two spaces between hash and name. Names
     * are made relative to the first selection's folder. For example, a 5-character folder gives
     * pathLength 6, so "/sd/d/sub/x" becomes "sub/x". Math.min keeps substring in range for
     * shorter names. Files without a hash (unopened, or not reached) are left out.
     */
    private String getChecksumList()
    {
      String text="";
      int pathLength=PathF.removeNameFromPath(selNames[0]).length()+1;
      for (HashItem item : hashItems)
      {
        if (item.hash!=null)
        {
          int origLength=item.name.length();
          String name=item.name.substring(Math.min(origLength,pathLength));
          text+=item.hash+"  "+name+"\n";
        }
      }
      return text;
    }



    /**
     * Opens Browse in save mode in the first selection's folder, and the reply arrives in
     * onActivityResult with request code 3. The proposed name is the single item's name passed
     * through PathF.setExt with a null extension plus "_", or "checksum_" for several items,
     * followed by the algorithm and ".txt". For example, several items with SHA-256 give
     * "checksum_sha256.txt".
     */
    private void saveChecksumListStart()
    {
      Intent intent=new Intent(hostActivity,Browse.class);
      intent.putExtra("browsesavefile",true);
      intent.putExtra("browsetitle",R.string.save_file);
      intent.putExtra("browsesrc",PathF.removeNameFromPath(selNames[0]));
      String name;
      if (selNames.length==1)
      {
        name=PathF.setExt(PathF.pointToName(selNames[0]),null)+"_";
      }
      else
      {
        name="checksum_";
      }
      switch (hashButton)
      {
        case R.id.info_md5:
          name+="md5";
          break;
        case R.id.info_sha1:
          name+="sha1";
          break;
        case R.id.info_sha256:
          name+="sha256";
          break;
        case R.id.info_crc32:
          name+="crc32";
          break;
      }
      name+=".txt";
      intent.putExtra("fname",name);
      startActivityForResult(intent,3);
    }



    /**
     * Writes the list as UTF-8. Only on success is savedName set on the host, so doClose reports
     * it. A failure to create or write shows an error box, and the stream is closed in finally
     * with close errors ignored.
     */
    private void saveChecksumListComplete(String name)
    {
      File file=new File(name);
      OutputStream os=null;
      try
      {
        os=ExFile.getOutputStream(file);
        String text=getChecksumList();
        byte[] buf=text.getBytes(Charset.forName("UTF-8"));
        os.write(buf);
        if (hostActivity!=null)
        {
          hostActivity.savedName=name;
        }
      }
      catch (IOException e)
      {
        String msg=String.format(StrF.st(R.string.error_file_create),name);
        MessageBox.show(hostActivity,MessageBox.MB_OK,StrF.st(R.string.error_title),msg,43);
      }
      finally
      {
        try
        {
          if (os!=null)
          {
            os.close();
          }
        }
        catch (IOException ignored)
        {
        }
      }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
      super.onActivityResult(requestCode,resultCode,intent);
      // Request code 3 matches the save dialog started by saveChecksumListStart. "browseres" holds
      // the chosen full path.
      if (requestCode==3 && resultCode==RESULT_OK)
      {
        String name=intent.getStringExtra("browseres");
        saveChecksumListComplete(name);
      }
    }



    private InfoTask infoTask;

    /**
     * Walks each selected path on a worker thread. isCancelled is checked per top-level path and
     * on each recursive call, so cancellation stops the walk early.
     */
    class InfoTask extends AsyncTask<Void,Void,Void>
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        for (String fname : selNames)
        {
          if (isCancelled())
          {
            break;
          }
          File f=new File(fname);
          calcItemSize(f);
        }

        return null;
      }



      private void calcItemSize(File f)
      {
        // Symlinked folders are not recursed into, to avoid infinite loops.

        if (isCancelled() || !f.exists())
        {
          return;
        }
        // Real folders are counted and descended into. A symlink to a folder takes the else
        // branch, so it is counted as one file with its own length and becomes a hash item. When
        // listFiles returns null (an unreadable folder), the folder is still counted but adds no
        // children.
        if (f.isDirectory() && !SystemF.isSymlink(f))
        {
          folderCount++;
          File[] children=f.listFiles();

          if (children!=null)
          {
            for (File child : children)
            {
              calcItemSize(child);
            }
          }
        }
        else
        {
          fileCount++;
          totalSize+=f.length();

          HashItem item=new HashItem();
          item.name=f.getAbsolutePath();
          hashItems.add(item);
        }
      }



      /**
       * A cancelled count means the user asked to close, so the activity is closed as soon as one
       * is attached.
       */
      @Override
      protected void onCancelled()
      {
        if (hostActivity!=null)
        {
          hostActivity.doClose();
        }
      }



      @Override
      protected void onPostExecute(Void result)
      {
        super.onPostExecute(result);
        if (hostActivity==null)
        {
          return;
        }
        // Integers are formatted by the current locale. For example, 1234567 shows as "1,234,567"
        // in English locales.
        NumberFormat nf=NumberFormat.getIntegerInstance();
        ((TextView)hostActivity.findViewById(R.id.info_file_count)).setText(nf.format(fileCount));
        ((TextView)hostActivity.findViewById(R.id.info_folder_count)).setText(nf.format(folderCount));
        ((TextView)hostActivity.findViewById(R.id.info_total_size)).setText(nf.format(totalSize));
        if (fileCount>0)
        {
          int[] hash_ids=new int[]{R.id.info_md5,R.id.info_sha1,R.id.info_sha256,R.id.info_crc32};
          for (int id : hash_ids)
          {
            hostActivity.findViewById(id).setEnabled(true);
          }
        }
      }
    }



    private HashTask hashTask;

    class HashTask extends AsyncTask<Void,Integer,Void>
    {
      @Override
      protected void onPreExecute()
      {
        // Clears hashes from a previous run, so the list and the copied or saved text hold only
        // results for the current algorithm.
        for (int i=0;i<hashItems.size();i++)
        {
          HashItem item=hashItems.get(i);
          item.hash=null;
          hashItems.set(i,item);
        }
        hostActivity.findViewById(R.id.info_save).setEnabled(false);
        hostActivity.findViewById(R.id.info_copy).setEnabled(false);

        ListView lv=(ListView)hostActivity.findViewById(R.id.info_checksum_list);
        String path=PathF.removeNameFromPath(selNames[0]);
        // A new adapter is built for every run and stored in the fragment, so onCreateView can
        // rebind it after rotation. clickListener is kept for the same reason.
        listAdapter=new HashListAdapter(hostActivity,hashItems,path);
        lv.setAdapter(listAdapter);
        clickListener= new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(AdapterView<?> parent,final View view,final int position,final long id)
          {
            HashItem item=(HashItem)parent.getItemAtPosition(position);
            // A tap on a row copies its hash only once that hash has been computed.
            if (item.hash!=null)
            {
              Toast.makeText(hostActivity,R.string.copied_to_clipboard,Toast.LENGTH_SHORT).show();
              SystemF.copyToClipboard(item.hash);
            }
          }
        };

        lv.setOnItemClickListener(clickListener);
        ((ProgressBar)hostActivity.findViewById(R.id.info_progress)).setProgress(0);
      }



      // do not access UI controls here, the screen can rotate
      @Override
      protected Void doInBackground(Void... params)
      {
        // Uses a 32 KiB read buffer. readSize accumulates over all files so that progress reflects
        // the whole job rather than a single file.
        int bufSize=32*1024;
        byte[] buf=new byte[bufSize];
        long readSize=0;
        for (int i=0;i<hashItems.size();i++)
        {
          if (isCancelled())
          {
            break;
          }
          HashItem item=hashItems.get(i);
          FileInputStream is=null;
          try
          {
            is=new FileInputStream(item.name);
          }
          catch (Exception e)
          {
            // A file that cannot be opened is skipped and keeps a null hash, so it is left out of
            // the saved or copied list.
            continue;
          }
          MessageDigest md=null;
          Checksum cs=null;
          try
          {
            // If the button id matches no case, or the algorithm is unavailable, md and cs both
            // stay null. The file is then not read and its hash stays null.
            switch (hashButton)
            {
              case R.id.info_md5:
                md=MessageDigest.getInstance("MD5");
                break;
              case R.id.info_sha1:
                md=MessageDigest.getInstance("SHA-1");
                break;
              case R.id.info_sha256:
                md=MessageDigest.getInstance("SHA-256");
                break;
              case R.id.info_crc32:
                cs=new CRC32();
                break;
            }
          }
          catch (NoSuchAlgorithmException nsae)
          {
          }
          try
          {
            if (md!=null || cs!=null)
            {
              int readSizeCounter=0;
              while (true)
              {
                int reads=is.read(buf);
                // read returns -1 at end of file, and a zero-length read is treated the same way.
                if (reads<=0)
                {
                  break;
                }
                if (cs!=null)
                {
                  cs.update(buf,0,reads);
                }
                else
                {
                  md.update(buf,0,reads);
                }
                readSize+=reads;
                if (isCancelled())
                {
                  break;
                }

                // Update the progress every 16 reads.
                if (++readSizeCounter%16==0)
                {
                  // Overall percentage of totalSize read so far, computed in float. For example,
                  // 48 MiB read of 192 MiB gives 25. Publishing every 16 reads (every 512 KiB)
                  // limits UI updates.
                  publishProgress((int)(readSize/(float)totalSize*100));
                }
              }
              if (!isCancelled()) // A checksum of the part read is not the file's hash.
              {
                if (cs!=null)
                {
                  // Zero-padded to 8 hex digits. For example, the value 0xABC is shown as
                  // "00000abc".
                  item.hash=String.format("%08x",cs.getValue());
                }
                else
                {
                  item.hash=StrF.bytesToHex(md.digest());
                }
                hashItems.set(i,item);
                // Progress is also published after each finished file, so hashes of small files
                // appear without waiting for 16 reads.
                publishProgress((int)(readSize/(float)totalSize*100));
              }
            }
          }
          catch (IOException ignored)
          {
          }
          catch (Exception ignored)
          {
          }
          if (is!=null)
          {
            try
            {
              is.close();
            }
            catch (Exception ignored)
            {
            }
          }
        }
        return null;
      }
      @Override
      protected void onProgressUpdate(Integer... progress)
      {
        if (hostActivity==null)
        {
          return;
        }
        ProgressBar pb=(ProgressBar)hostActivity.findViewById(R.id.info_progress);
        int max=pb.getMax();
        // Scales the 0–100 percentage to the bar's range. For example, 25 with max 1000 sets 250.
        // The adapter is notified so newly filled hashes are redrawn.
        pb.setProgress(progress[0]*max/100);
        listAdapter.notifyDataSetChanged();
      }

      @Override
      protected void onCancelled()
      {
        // A cancellation caused by switching algorithm keeps the activity open, while any other
        // cancellation closes it.
        if (hostActivity!=null && !preserveHostActivity)
        {
          hostActivity.doClose();
        }
        preserveHostActivity=false;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        if (hostActivity==null)
        {
          return;
        }
        // Save and copy are enabled even when some files got no hash, since those files are simply
        // left out of the list.
        hostActivity.findViewById(R.id.info_save).setEnabled(true);
        hostActivity.findViewById(R.id.info_copy).setEnabled(true);
      }
    }



    class HashListAdapter extends ArrayAdapter<HashItem>
    {
      private Context context;
      private List<HashItem> objects;
      private int curDirLength;

      public HashListAdapter(Context context,List<HashItem> objects,String path)
      {
        super(context,R.layout.listview_checksums,objects);
        // The +1 also strips the separator after the folder, the same way getChecksumList does.
        this.curDirLength=path.length()+1;
        this.context=context;
        this.objects=objects;
      }

      @Override
      public View getView(final int position,final View convertView,final ViewGroup parent)
      {
        // Inflates a new row on every call without reusing convertView.
        final HashItem item=objects.get(position);
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView=inflater.inflate(R.layout.listview_checksums,parent,false);
        TextView tv=(TextView)itemView.findViewById(R.id.checksums_name);
        int origLength=item.name.length();
        String name=item.name.substring(Math.min(origLength,curDirLength));
        tv.setText(name);
        tv=(TextView)itemView.findViewById(R.id.checksums_value);
        tv.setText((item.hash==null) ? "" : item.hash);
        return itemView;
      }
    }



    /**
     * Absolute file path, and the hex checksum or null when not yet computed.
     */
    class HashItem
    {
      String name;
      String hash;
    }
  }
}
