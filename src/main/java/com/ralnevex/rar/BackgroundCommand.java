/*
 * Shows the progress and messages of an operation whose state lives in a headless fragment found
 * by tag. Because of that, the messages and the result outlive a recreation of this activity.
 * onCreate reuses or creates the fragment and binds the list view to the fragment's message list;
 * progress, message and close calls then arrive as the operation advances. The background button
 * adds a notification, which is removed when the activity resumes or finishes. Type 7, the
 * benchmark, shows extra controls and keeps the screen on.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

// Progress screen of a background operation running in the retained BackgroundFragment.
public class BackgroundCommand extends AppCompatActivity
{
  /**
   * Lets onCreate find the fragment that already exists after recreation, so no second operation
   * is started.
   */
  private static final String FRAGMENT_TAG="bckcmd_fragment";

  BackgroundFragment fragment;
  private BackgroundNotify notify; // Not null while the operation runs in background.
  private ArrayAdapter<String> msgAdapter;
  private int opType;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate so the views are inflated with it.
    SystemF.setTheme(this,2);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_background_command);

    Intent intent=getIntent();
    opType=intent.getIntExtra("cmdoptype",0);
    if (opType==7) // Benchmark.
    {
      setTitle(R.string.maincmd_benchmark);
      findViewById(R.id.bckcmd_benchmark).setVisibility(View.VISIBLE);
      findViewById(R.id.bckcmd_restart).setVisibility(View.VISIBLE);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // After recreation, the saved title replaces the one set above.
    if (savedInstanceState!=null)
      setTitle(savedInstanceState.getCharSequence("title"));

    FragmentManager fm=getSupportFragmentManager();
    fragment=(BackgroundFragment)fm.findFragmentByTag(FRAGMENT_TAG);
    // The message lists are created only together with a new fragment, so after recreation the
    // adapter binds to the same lists and earlier messages stay visible.
    if (fragment==null)
    {
      fragment=new BackgroundFragment();
      fragment.setArguments(intent.getExtras());
      fragment.msgList=new ArrayList<>();
      fragment.msgCodes=new ArrayList<>();
      fm.beginTransaction().add(fragment,FRAGMENT_TAG).commit();
    }

    // The adapter wraps fragment.msgList itself; addMessage changes that list and then refreshes
    // it through showMessages.
    msgAdapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,fragment.msgList);
    ((ListView)findViewById(R.id.bckcmd_messages)).setAdapter(msgAdapter);
    showMessages();
    // If the operation finished while no activity instance existed, the close step runs now.
    if (fragment.isDone())
      requestClose();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putCharSequence("title",getTitle());
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    deleteNotify(); // Back from background.
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Only a finishing activity removes its notification here; a destroy caused by recreation
    // leaves it.
    if (isFinishing())
      deleteNotify();
  }

  private void deleteNotify()
  {
    if (notify!=null)
      notify.delete();
    notify=null;
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    super.onActivityResult(requestCode,resultCode,data); // Fragment's own requests go to the fragment.
    if (requestCode==45) // Message shown by BackgroundAPI.waitMessage is closed.
      fragment.api.quitWaitMessage();
  }

  // Called when the operation is over and the result is set.
  public void requestClose()
  {
    // The activity finishes at once only when there are no messages and no errors; otherwise it
    // stays open so the user can read the messages.
    if (fragment.msgList.isEmpty() && fragment.errCount==0)
      finish();
    else
      ((Button)findViewById(R.id.bckcmd_cancel)).setText(R.string.btn_close); // Stay to show messages.
  }

  public void notifyProgress(int percent) // Called by the background thread.
  {
    // The field is copied to a local first, so deleteNotify on the UI thread cannot null it
    // between the check and the call.
    BackgroundNotify n=notify;
    if (n!=null)
      n.progress(percent);
  }

  public void notifyUpdate()
  {
    if (notify!=null)
      notify.update();
  }

  public void notifyComplete()
  {
    if (notify!=null)
      notify.complete();
  }

  public void onProgressUpdate(int percent)
  {
    ((ProgressBar)findViewById(R.id.bckcmd_progress)).setProgress(percent);
    ((TextView)findViewById(R.id.bckcmd_percent)).setText(percent+"%");
  }

  /**
   * The success message gets code -1; without autoClose, requestClose keeps the screen open
   * because the message list is no longer empty.
   */
  public void reportTestSuccess(boolean autoClose)
  {
    addMessage(-1,fragment.msgList,fragment.msgCodes,StrF.st(R.string.bckcmd_test_success),false);
    if (autoClose)
      finish();
    else
      requestClose();
  }

  /**
   * list and codes are parallel, so the message at each index has its code at the same index; an
   * error also raises errCount, which stops requestClose from finishing.
   */
  public void addMessage(int code,ArrayList<String> list,ArrayList<Integer> codes,String msg,boolean error)
  {
    list.add(msg);
    codes.add(code);
    if (error)
      fragment.errCount++;
    showMessages();
  }

  private void showMessages()
  {
    ListView lv=(ListView)findViewById(R.id.bckcmd_messages);
    lv.setVisibility(fragment.msgList.isEmpty() ? View.GONE:View.VISIBLE);
    msgAdapter.notifyDataSetChanged();
    // With an empty list this passes -1 while the list is hidden.
    lv.setSelection(fragment.msgList.size()-1);
  }

  public void btncancel_clicked(View v)
  {
    fragment.cancel(); // First asks the task to stop, then closes.
  }

  public void btnbackground_clicked(View v)
  {
    // Repeated presses reuse the same notification.
    if (notify==null)
    {
      notify=new BackgroundNotify(this);
      notify.add(opType);
    }
    moveTaskToBack(true);
  }

  public void btnrestart_clicked(View v) // Restart the benchmark.
  {
    // The flag is set before cancel() runs, so the fragment already sees it during cancel;
    // cancelCount is cleared only afterwards.
    fragment.benchRestart=true;
    fragment.cancel();
    fragment.cancelCount=0;
    int[] ids={R.id.bckcmd_curspeed,R.id.bckcmd_resspeed,R.id.bckcmd_processed};
    for (int id : ids)
      ((TextView)findViewById(id)).setText("");
    ((TextView)findViewById(R.id.bckcmd_errors)).setText(R.string.bckcmd_no);
    // Turns keep-screen-on back on, as onCreate does when a benchmark starts.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
