/*
 * Shows the properties of an archive passed in as a serializable ArcInfo. showInfo is the entry
 * point: it puts the name and the info into the intent and starts this activity. onCreate keeps
 * the info in the arcInfo field, which setInfo then reads to fill the views. If the archive
 * reports a comment that is not yet shown, it starts BackgroundCommand for a result, and
 * onActivityResult puts the returned text into the comment view. The maximize button opens
 * InfoComment with whatever comment text is currently shown.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.text.NumberFormat;

public class InfoArchive extends android.support.v7.app.AppCompatActivity {
    public static void showInfo(Activity activity,String arcName,ArcInfo arcInfo) {
        Intent intent=new Intent(activity,InfoArchive.class);
        intent.putExtra( "arcname", arcName );

        Bundle bundle=new Bundle();
        // ArcInfo implements Serializable so it can travel inside the bundle.
        bundle.putSerializable("arcinfo",arcInfo);
        intent.putExtras(bundle);

        activity.startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SystemF.setTheme(this,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_archive);
        Intent intent=getIntent();
        String arcName=intent.getStringExtra("arcname");
        setTitle(PathF.pointToName(arcName));
        // arcInfo must be set before setInfo, which reads every field from it.
        arcInfo=(ArcInfo)intent.getSerializableExtra("arcinfo");

        setInfo();
        TextView tv=(TextView)findViewById(R.id.info_arc_comment_text);
        String text=tv.getText().toString();
        // The comment is only fetched when the archive reports one and the view does not already
        // show text.
        if (arcInfo.comment && text.isEmpty()) {
            // Reading the comment with a background command.
            getComment(arcName);
        }
    }
    void getComment(String arcName) {
        Intent intent=new Intent(this,BackgroundCommand.class);
        // Only the archive name is set in the command data. Request code 26 is the one
        // onActivityResult checks.
        intent.putExtra("cmdoptype",10);
        RarJni.LibCmdData cmdData=new RarJni.LibCmdData();
        cmdData.arcName=arcName;
        intent.putExtra("cmddata",cmdData);
        startActivityForResult(intent,26);
    }
    public void btnmaximize_clicked(View v) {
        // Maximizing the archive comment window.
        Intent intent=new Intent(this,InfoComment.class);
        TextView tv=(TextView)findViewById(R.id.info_arc_comment_text);
        String text=tv.getText().toString();
        intent.putExtra("arccmt",text);
        startActivity(intent);
    }

    public void btnclose_clicked(View v) {
        setResult(RESULT_OK);
        finish();
    }


    public void btnhelp_clicked(View v) {
        Intent intent=new Intent(this,Help.class);
        intent.putExtra("helptopic","info_archive.html");
        startActivity(intent);

    }

    /**
     * Set once in onCreate from the intent; setInfo and onCreate read it.
     */
    ArcInfo arcInfo;

    private void setInfo() {

        // Locale-aware integer format, so counts and sizes get grouping separators.
        NumberFormat longIntFmt=NumberFormat.getIntegerInstance();

        TextView tv;

        tv=(TextView)findViewById(R.id.info_arc_type);
        // Builds the type line, for example format, solid text, volume text, then the volume
        // number in parentheses with no space before them; the number part is skipped when
        // volumeNumber is 0.
        String typeString=arcInfo.format;
        if (arcInfo.solid)
            typeString+=" "+StrF.st(R.string.info_solid);
        if (arcInfo.volume) {
            typeString+=" "+StrF.st(R.string.info_volume);
            if (arcInfo.volumeNumber!=0) {
                String volNumber=String.format(StrF.st(R.string.info_volume_number),arcInfo.volumeNumber);
                typeString+="("+volNumber+")";
            }
        }
        if (arcInfo.sfxSize>0)
            typeString+=" "+StrF.st(R.string.info_sfx);
        tv.setText(typeString);

        tv=(TextView)findViewById(R.id.info_unp_version);
        String unpackVer;
        if (arcInfo.unpVer==0) {
            unpackVer=StrF.st(R.string.unknown);
        } else {
            // The value holds the major version in its high byte and the minor in its low byte,
            // for example 1282 gives 1282/256 = 5 and 1282%256 = 2, shown as "5.2".
            unpackVer=String.format("%d.%d",arcInfo.unpVer/256,arcInfo.unpVer%256);
        }
        if (!arcInfo.algoName.isEmpty())
            unpackVer+=" / "+arcInfo.algoName;
        tv.setText(unpackVer);
        if (SystemF.isRTL()) {
            // Enforce left align for the version and method string in RTL layouts.
            tv.setGravity(Gravity.LEFT);
        }

        tv=(TextView)findViewById(R.id.info_host_os);
        if (arcInfo.hostOS.isEmpty())
            tv.setText(StrF.st(R.string.unknown));
        else
            tv.setText(arcInfo.hostOS);

        tv=(TextView)findViewById(R.id.info_file_count);
        tv.setText(longIntFmt.format(arcInfo.fileCount));

        tv=(TextView)findViewById(R.id.info_folder_count);
        tv.setText(longIntFmt.format(arcInfo.dirCount));

        tv=(TextView)findViewById(R.id.info_total_size);
        if (arcInfo.unpSize==9223372034707292159L) // Unknown unpacked size.
            tv.setText(StrF.st(R.string.unknown));
        else
            tv.setText(longIntFmt.format(arcInfo.unpSize));

        tv=(TextView)findViewById(R.id.info_packed_size);
        tv.setText(longIntFmt.format(arcInfo.packSize));

        tv=(TextView)findViewById(R.id.info_ratio);
        // The percentage comes from the packed and unpacked sizes computed by MixF.toPercentUnlim.
        tv.setText(MixF.toPercentUnlim(arcInfo.packSize,arcInfo.unpSize)+"%");


        tv=(TextView)findViewById(R.id.info_encrypted_files);
        // Shown as present when either the headers or the file data are encrypted.
        boolean besureEnc=arcInfo.encHeaders || arcInfo.encrypted;
        tv.setText(besureEnc ? R.string.present:R.string.absent);

        tv=(TextView)findViewById(R.id.info_dict_size);
        // A zero dictionary size hides only the title view; the value view is left untouched.
        if (arcInfo.dictSize==0) {
            tv=(TextView)findViewById(R.id.info_dict_size_title);
            tv.setVisibility(View.GONE);
        } else
            tv.setText(StrF.getShortSize(arcInfo.dictSize*1024L));

        tv=(TextView)findViewById(R.id.info_recovery_size);
        // Recovery information is shown only when arcFormat is 0. Then a positive size is shown as
        // a short size, a negative value as present, and 0 as absent.
        if (arcInfo.arcFormat!=0) {
            tv=(TextView)findViewById(R.id.info_recovery_size_title);
            tv.setVisibility(View.GONE);
        } else 
            if (arcInfo.recoverySize>0) {
                tv.setText(StrF.getShortSize(arcInfo.recoverySize));
            } else
                tv.setText(arcInfo.recoverySize<0 ? R.string.present:R.string.absent);

        tv=(TextView)findViewById(R.id.info_arc_comment);
        // With a comment the "absent" label is hidden and the comment text view shows it; without
        // one the maximize button is hidden and the label reads absent.
        if (arcInfo.comment) {
            tv.setVisibility(View.GONE);
        } else {
            Button btncmtmax=(Button) findViewById( R.id.info_comment_maximize);
            btncmtmax.setVisibility(View.GONE);
            tv.setText(R.string.absent);
        }
    }

    /**
     * Plain data holder filled outside this class; its fields are package-private and it travels
     * between activities by serialization.
     */
    public static class ArcInfo implements Serializable {
        int arcFormat;
        String format;
        boolean solid;
        boolean volume;
        int volumeNumber;
        int sfxSize;
        int unpVer;
        String algoName;
        String hostOS;
        long unpSize;
        long packSize;
        int dictSize;
        int fileCount;
        int dirCount;
        boolean encrypted;
        boolean encHeaders;
        long recoverySize;
        boolean comment;
        boolean passwords;
        boolean rar4;
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only the result for request code 26, the comment fetch started in getComment, is handled
        // here.
        if (requestCode==26) {
            if (resultCode==RESULT_OK) {
                String arcCmt=data.getStringExtra("arccmt");
                if (arcCmt!=null) {
                    // Cut the comment at the Ctrl+Z end-of-file mark.
                    TextView tv=(TextView)findViewById(R.id.info_arc_comment_text);
                    int eofPos=arcCmt.indexOf(26);
                    if (eofPos!=-1)
                        arcCmt=arcCmt.substring(0,eofPos);
                    tv.setText(arcCmt);
                    // Lets a long comment scroll inside the text view.
                    tv.setMovementMethod(new ScrollingMovementMethod());
                }
            }
        }
    }
}
