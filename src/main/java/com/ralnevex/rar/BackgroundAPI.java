/*
 * Connects a background archive command thread to the activity shown in host. Progress and status
 * callbacks post view updates to the UI thread with runOnUiThread. Questions such as replace,
 * volume and password open an activity with startActivityForResult and then block the calling
 * thread on queue. The thread wakes when onActivityResult or quitWaitMessage supplies an answer
 * through postResult. While host.hostActivity is null, the calling thread polls until an activity
 * is attached again, and the wake lock is released during every such wait.
 */
package com.ralnevex.rar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

public class BackgroundAPI
{
  /**
   * Supplies the activity reference, command data, cancel state, start time and message list used
   * by every callback.
   */
  BackgroundFragment host;
  /**
   * Filled by onActivityResult for request code 10, read by getPassword after its dialog returns,
   * and zeroed by clean.
   */
  private char[] pswResult;
  private String savedTitle;
  /**
   * Sticky answers: once either is set, askReplace returns immediately without a dialog for the
   * rest of this object's life.
   */
  private boolean autorenameAll, cancelAll;
  /**
   * Counts archive-name headers written by addMessage, so a blank separator line goes before every
   * header except the first.
   */
  private int msgArcNameCount;
  private String lastMsgArcName = "";

  /* Results posted by UI dialogs for the waiting background thread. */
  final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>( 20 );

  /**
   * Used as the password cache key, the password dialog's archive name and the message header
   * name.
   */
  String curArcName;

  int   currentCommand, totalArcNumber, totalArcProcessed;
  /**
   * Holds the first file name reported with R.string.extracting; later names never replace it.
   */
  String firstExtracted;
  /**
   * When groupTotalArcSize is non-zero, totalProgress adds these to per-archive progress so the
   * percent covers the whole group.
   */
  long groupTotalArcSize, groupProcessedArcSize;
  PowerManager.WakeLock wakeLock;

  BackgroundAPI( BackgroundFragment host )
  {
    this.host = host;
  }

  /**
   * Blocks while the queue already holds 20 answers; an interruption drops the answer silently.
   */
  void postResult( String result )
  {
    try { queue.put( result ); } catch( InterruptedException e ) { }
  }

  /**
   * For example, with a group total of 1000 and 400 already processed, a per-archive value of 50
   * is reported as 450 of 1000.
   */
  public void totalProgress( int command, long processed, long total )
  {
    if( host.hostActivity == null )
      return;

    /* For commands other than JNI_PROGRESS_PROCESS, use the whole group size if it is known. */
    if( command != RarJni.JNI_PROGRESS_PROCESS )
    {
      if( groupTotalArcSize != 0 )
      {
        processed += groupProcessedArcSize;
        total = groupTotalArcSize;
      }
    }

    // Keeps processed no greater than total before the percent is computed.
    if( processed > total )
      processed = total;

    /* Scale large values down before calculating the percent. */
    while( processed > 256 * 1048576 || total > 256 * 1048576 )
    {
      processed /= 4096;
      total /= 4096;
    }

    int percent = MixF.toPercent( processed, total );
    host.bckTask.totalProgress( percent );

    // Checked again because another thread can clear the activity reference after the first check.
    if( host.hostActivity != null )
      host.hostActivity.notifyProgress( percent );
  }

  /**
   * Runs on the UI thread. An error marks the errors field in bold; otherwise it shows current and
   * maximum speed, elapsed time and the processed amount in megabytes.
   */
  public void benchmarkProgress(
    long processedSize,
    long speedKB,
    long maxSpeedKB, /* KB/s */
    boolean error )
  {
    if( host.hostActivity == null )
      return;

    host.hostActivity.runOnUiThread( new Runnable() {
      @Override
      public void run()
      {
        // The activity may have been detached by the time the posted runnable executes.
        if( host.hostActivity == null )
          return;

        if( error )
        {
          TextView error_text = (TextView)host.hostActivity.findViewById( R.id.bckcmd_errors );
          error_text.setTypeface( null, Typeface.BOLD );
          error_text.setText( StrF.st( R.string.yes ) );
        }
        else
        {
          if( speedKB > 0 )
          {
            TextView cur_speed_text = (TextView)host.hostActivity.findViewById( R.id.bckcmd_curspeed );
            cur_speed_text.setText( StrF.spaceFormat( speedKB ) );

            if( maxSpeedKB > 0 )
            {
              TextView max_text = (TextView)host.hostActivity.findViewById( R.id.bckcmd_resspeed );
              max_text.setTypeface( null, Typeface.BOLD );
              max_text.setText( StrF.spaceFormat( maxSpeedKB ) );

              // Once a maximum speed is reported, the screen no longer needs to stay on.
              host.hostActivity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

            }
          }
          TextView textview = (TextView)host.hostActivity.findViewById( R.id.bckcmd_elapsedtime );

          textview.setText( getElapsedTime() );

          textview = (TextView)host.hostActivity.findViewById( R.id.bckcmd_processed );
          // Integer division, so 5,000,000 bytes shows as 4.
          textview.setText( StrF.spaceFormat(
            processedSize / 1048576 ) );
          host.hostActivity.notifyUpdate();
        }
      }
    } );
  }

  /* Get elapsed testing or command execution time. */
  String getElapsedTime()
  {
    // Whole seconds since host.startTime; 3725 seconds is formatted as "01:02:05".
    long elapsed_time = ( System.currentTimeMillis() - host.startTime ) / 1000;

    return String.format( Locale.US, "%02d:%02d:%02d",
      elapsed_time / 3600, elapsed_time % 3600 / 60, elapsed_time % 60 );
  }

  /* Wait for a user response, releasing the wake lock while waiting. */
  String queueTake()
  {
    // Remembers whether the lock was held so it is acquired again only in that case.
    boolean release = wakeLock != null && wakeLock.isHeld();
    if( release )
      wakeLockRelease();
    // "C" is returned if the wait is interrupted, which callers treat as cancel.
    String result = "C";
    try { result = queue.take(); } catch( InterruptedException e ) { }
    // Discards any extra answers queued meanwhile so they cannot answer the next question.
    queue.clear();
    if( release )
      wakeLockAcquire();
    return result;
  }

  /**
   * Starting an activity needs an attached activity, so it waits for one first. The request code
   * tells onActivityResult which dialog answered.
   */
  private String intentToString( final Intent intent, final int requestCode )
  {
    if( host.isCancelled() )
      return "C";

    waitIfInBackground();

    host.hostActivity.runOnUiThread( new Runnable() {
      @Override
      public void run()
      {
        host.startActivityForResult( intent, requestCode );
      }
    } );

    return queueTake();
  }

  /**
   * Returns the dialog's answer; the all-answers are also remembered for later calls.
   */
  public String askReplace( String file_name, long file_size, long file_mtime,
    boolean renameOnly )
  {
    if( autorenameAll )
      return AskReplace.RENAME_AUTO;
    if( cancelAll )
      return AskReplace.CANCEL;

    Intent intent = new Intent( host.hostActivity, AskReplace.class );

    intent.putExtra( "fname", file_name );
    intent.putExtra( "fsize", file_size );
    intent.putExtra( "fmtime", file_mtime );
    intent.putExtra( "fnoren", renameOnly );

    String answer = intentToString( intent, 9 );

    // Replace-all and skip-all are stored in host.cmdData.overwriteMode as 'Y' or 'N'; the answer
    // itself is still returned to the caller.
    if( answer.equals( AskReplace.REPLACE_ALL ) )
    {
      host.cmdData.overwriteMode = 'Y';
    }
    if( answer.equals( AskReplace.SKIP_ALL ) )
    {
      host.cmdData.overwriteMode = 'N';
    }
    if( answer.equals( AskReplace.RENAME_AUTO ) )
      autorenameAll = true;

    if( answer.equals( AskReplace.CANCEL ) )
      cancelAll = true;

    return answer;
  }

  /**
   * Request code 11; blocks until the dialog answers.
   */
  public String askCreateVolume( String volumeName, long volumeSize )
  {
    Intent intent = new Intent( host.hostActivity, AskCreateVolume.class );
    intent.putExtra( "arcname", volumeName );
    intent.putExtra( "volsize", volumeSize );
    return intentToString( intent, 11 );
  }

  /**
   * Request code 12; blocks until the dialog answers.
   */
  public String askNextVolume( String volumeName )
  {
    Intent intent = new Intent( host.hostActivity, AskNextVolume.class );
    intent.putExtra( "arcname", volumeName );
    return intentToString( intent, 12 );
  }

  /**
   * Tries the password cache first and only opens a dialog on a miss. It returns false only when
   * the dialog answers "C".
   */
  boolean getPassword( Def.UIPASSWORD_TYPE getPswType, String fileName, char[] result )
  {
    /* For a file password with an empty file name, look up the cached
       password by the current archive name. */
    boolean forFile = getPswType == Def.UIPASSWORD_TYPE.UIPASSWORD_FILE &&
      fileName.isEmpty() && curArcName != null;

    if( getPswType == Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE ||
        getPswType == Def.UIPASSWORD_TYPE.UIPASSWORD_FILE )
    {
      char[] cachedPassword = PasswordCache.getInstance()
        .getPassword( forFile ? curArcName : fileName );

      if( cachedPassword != null )
      {
        // Copies at most result.length characters, so a longer cached password is truncated and
        // any remaining slots of result are left untouched.
        System.arraycopy( cachedPassword, 0, result, 0,
          Math.min( cachedPassword.length, result.length ) );
        return true;
      }
    }

    Intent intent = new Intent( host.hostActivity, GetPassword.class );
    intent.putExtra( "cmdoptype", 2 );
    intent.putExtra( "pswtype", getPswType.ordinal() );
    intent.putExtra( "arcname", curArcName );
    intent.putExtra( "fname", fileName );

    String behaviour = intentToString( intent, 10 );
    if( behaviour.equals( "C" ) )
      return false;

    System.arraycopy( pswResult, 0, result, 0, Math.min( pswResult.length, result.length ) );

    // Only non-empty archive passwords are cached, keyed by fileName, with 60000 as the lifetime
    // argument.
    if( getPswType == Def.UIPASSWORD_TYPE.UIPASSWORD_ARCHIVE && pswResult.length > 0 && pswResult[ 0 ] != '\0' )
      PasswordCache.getInstance().addPassword( fileName, pswResult, 60000 );

    return true;
  }

  /**
   * Its return value tells the caller whether to continue: false once the command is cancelled,
   * and true without any view update while no activity is attached.
   */
  public boolean startFileProcess( final String fileName, final int msgid )
  {
    if( firstExtracted == null && msgid == R.string.extracting )
      firstExtracted = fileName;

    if( host.hostActivity == null )
      return true;

    host.hostActivity.runOnUiThread( new Runnable() {
      @Override
      public void run()
      {
        if( host.hostActivity == null )
          return;

        TextView textView = (TextView)host.hostActivity.findViewById( R.id.bckcmd_subtitle );
        textView.setText( msgid );
        textView = (TextView)host.hostActivity.findViewById( R.id.bckcmd_filename );
        textView.setText( fileName );
        host.hostActivity.notifyUpdate();
      }
    } );
    return !host.isCancelled();
  }

  public void startArchiveTitle( int command, final String arcName )
  {
    currentCommand = command;
    // Empty archive names are not counted as processed archives.
    if( !arcName.isEmpty() )
      totalArcProcessed++;

    if( host.hostActivity == null )
      return;

    String titleMsg = "";

    // Command letters select the title prefix; for 'D' an empty archive name selects the plain
    // deleting text.
    switch( command )
    {
      case 'A':
        titleMsg = StrF.st( R.string.creating );
        break;
      case 'X':
        titleMsg = StrF.st( R.string.extracting_from );
        break;
      case 'U':
        titleMsg = StrF.st( R.string.updating );
        break;
      case 'D':
        titleMsg = StrF.st( arcName.isEmpty() ? R.string.deleting : R.string.deleting_from );
        break;
      case 'T':
        titleMsg = StrF.st( R.string.testing );
        break;
      default:
        break;
    }
    final String title = titleMsg;
    host.hostActivity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        if( host.hostActivity == null )
          return;
        host.hostActivity.setTitle( title + " " + PathF.pointToName( arcName ) );
      }
    } );
  }

  /* Pause the calling thread until the activity is available. */
  public void waitIfInBackground()
  {
    // Polls every 500 ms with no timeout, so the calling thread stays blocked until an activity
    // attaches.
    if( host.hostActivity == null )
    {
      // Release the wake lock while waiting and acquire it again afterwards.
      boolean release = wakeLock != null && wakeLock.isHeld();
      if( release )
        wakeLockRelease();

      while( host.hostActivity == null )
        SystemClock.sleep( 500 );

      if( release )
        wakeLockAcquire();
    }
  }

  /**
   * When more than one archive is processed, a header with the archive name goes before that
   * archive's first message.
   */
  public void addMessage( final int UIEVENT, final String message, final boolean requestError )
  {
    if( host.isCancelled() )
      return;

    waitIfInBackground();

    // Captured now because curArcName can change before the runnable runs.
    final String arcName = curArcName;

    host.hostActivity.runOnUiThread( new Runnable()
    {
      public void run()
      {
        if( host.hostActivity == null )
          return;
        if( totalArcNumber > 1 && arcName != null && !lastMsgArcName.equals( arcName ) )
        {
          lastMsgArcName = arcName;
          if( msgArcNameCount++ > 0 )
            host.hostActivity.addMessage( -1, host.msgList, host.msgCodes, "", false );
          host.hostActivity.addMessage( -1, host.msgList, host.msgCodes, arcName, false );
        }
        host.hostActivity.addMessage( UIEVENT, host.msgList, host.msgCodes, message, requestError );
      }
    } );
  }

  /**
   * Shows an OK box and blocks until an answer is queued, such as the "Y" posted by
   * quitWaitMessage.
   */
  public void waitMessage( final String message )
  {
    if( host.isCancelled() )
      return;

    waitIfInBackground();

    host.hostActivity.runOnUiThread( new Runnable() {
      @Override
      public void run()
      {
        MessageBox.show( host.hostActivity, MessageBox.MB_OK, "", message, 45 );
      }
    } );

    queueTake();
  }


  public void quitWaitMessage()
  {
    postResult( "Y" ); /* Release the thread waiting in waitMessage. */
  }

  /**
   * Saves the subtitle when checksum, protection or recovery-record testing starts and restores it
   * when that step ends.
   */
  public void eventMessage( final int UIEVENT, final String message )
  {
    if( host.isCancelled() )
      return;

    waitIfInBackground();

    host.hostActivity.runOnUiThread( new Runnable() {
      @Override
      public void run()
      {
        if( host.hostActivity == null )
          return;

        Messages event = Messages.getInstance().getItem( UIEVENT );
        TextView Subtitle = (TextView)host.hostActivity.findViewById( R.id.bckcmd_subtitle );
        if( event == Messages.UIEVENT_FILESUMSTART ||
            event == Messages.UIEVENT_PROTECTSTART ||
            event == Messages.UIEVENT_RRTESTINGSTART )
          savedTitle = Subtitle.getText().toString();

        switch( event )
        {
          case UIEVENT_SEARCHDUPFILESSTART:
          case UIEVENT_DELADDEDSTART:
            Subtitle.setText( message );
            break;

          case UIEVENT_DELADDEDFILE:
            TextView FileNameText = (TextView)host.hostActivity.findViewById( R.id.bckcmd_filename );
            FileNameText.setText( message );
            break;

          case UIEVENT_FILESFOUND:
          case UIEVENT_FILESUMPROGRESS:
          case UIEVENT_PROTECTSTART:
          case UIEVENT_RRTESTINGSTART:
            Subtitle.setText( message );
            break;

          case UIEVENT_FILESUMEND:
          case UIEVENT_PROTECTEND:
          case UIEVENT_RRTESTINGEND:
            // The end cases then fall through, so savedTitle ends up holding the window title,
            // just as TESTADDEDSTART does.
            if( savedTitle != null )
              Subtitle.setText( savedTitle );
            // Falls through.
          case UIEVENT_TESTADDEDSTART:
            savedTitle = host.hostActivity.getTitle().toString();
            break;

          case UIEVENT_TESTADDEDEND:
            // Restores the window title saved by the earlier start or end event.
            host.hostActivity.setTitle( savedTitle );
            break;

          default:
            break;
        }
      }
    } );
  }


  /**
   * Every non-OK result for codes 9 to 12 posts "C", so the waiting thread always wakes up. An OK
   * result posts the "resstr" string; for code 10 it first stores the "respsw" password.
   */
  public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    switch( requestCode )
    {
      case 9:
      case 10:
      case 11:
      case 12:
        if( resultCode == Activity.RESULT_OK )
        {
          if( requestCode == 10 )
            pswResult = data.getCharArrayExtra( "respsw" );
          String behaviour = data.getStringExtra( "resstr" );
          int pswTime;
          // A positive "resrempsw" value asks for the current password to be remembered for that
          // time.
          if( ( pswTime = data.getIntExtra( "resrempsw", 0 ) ) > 0 && pswResult != null )
          {
            PasswordCache.getInstance().remember( pswResult, pswTime );
          }
          postResult( behaviour );
          break;
        }
        else
          postResult( "C" );
        break;

      default:
        break;
    }
  }

  /* To prevent passwords left in memory. */
  public void clean()
  {
    if( pswResult != null )
      Arrays.fill( pswResult, (char)0 );
  }

  /**
   * Releases any earlier lock first so only one is held. The lock is not reference counted, so one
   * release frees it, and it is acquired without a timeout.
   */
  @SuppressLint("WakelockTimeout")
  public void wakeLockAcquire()
  {
    wakeLockRelease();
    PowerManager pm = (PowerManager)App.ctx().getSystemService( Context.POWER_SERVICE );
    wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK,
      "wake:com.ralnevex.rar/BackgroundAPI" );
    wakeLock.setReferenceCounted( false );
    wakeLock.acquire();
  }

  public void wakeLockRelease()
  {
    if( wakeLock != null )
    {
      wakeLock.release();
      // Cleared so that the isHeld checks in queueTake and waitIfInBackground treat the lock as
      // absent.
      wakeLock = null;
    }
  }
}
