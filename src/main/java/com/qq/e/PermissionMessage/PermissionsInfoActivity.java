/*
 * Shows a first-run consent screen that lists the permission groups the app uses, links to the
 * user agreement and privacy texts, and gates entry into StartAdActivity. onCreate first reads the
 * saved agreement flag from AdvertSp; if it is already true, it starts StartAdActivity and
 * finishes. initview then builds the texts, the permission list and the two buttons. Tapping agree
 * requests the permissions from OtherUtil.getPermissionInfo, and the flag is saved as true only
 * when no permission is needed, the platform is below Android M, or no listed required permission
 * was denied. Tapping disagree saves false and calls OtherUtil.exit, and every view and image is
 * resolved by name through ResourceHelp.
 */
package com.qq.e.PermissionMessage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.StartAdActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionsInfoActivity extends Activity {

    private ListViewForScrollView listview;
    private TextView tv_msg,tv_agreement,tv_unagree,tv_welcome;
    private Button btn_agree;
    /**
     * This initial text is overwritten in initview with a version that contains the app name.
     */
    private String agreementStr = "请您在使用本产品前仔细阅读并同意《用户服务协议》和《隐私政策说明》";

    /**
     * Rows for the permission list, filled by recyclerViewsetData and read by MyAdapter by
     * position.
     */
    private List<PermissionsBean> mdata = new ArrayList<>();
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult so that only this
     * screen's own request is handled.
     */
    private static final int REQUESTCODE = 102030;
    private Activity activity;

    /**
     * Every path that lets the user in goes through here; finishing removes this screen from the
     * back stack so Back does not return to it.
     */
    private void startToActivity(){
        startActivity(new Intent(activity,StartAdActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelp.getLayoutId(this,"tt_activity_permissions_info"));

        activity = this;

        // Runs before initview so that a user who already agreed is forwarded at once.
        isFirst();

        initview();
    }

    /**
     * 判断是否适用本页面
     */
    private void isFirst() {
        boolean isagree = AdvertSp.getAgreement_isAgree();
        if (isagree) {
            startToActivity();
            return;
        }
    }

    /**
     * 数据适配
     */
    private void recyclerViewsetData() {

        // Each entry is a group label in Chinese; only the nine labels below produce a row, and
        // any other label is skipped silently.
        List<String> permissionItems = OtherUtil.getPermissionGroups(this);

        if (permissionItems.size() > 0) {
            for (String permission : permissionItems) {
                switch (permission) {

                    case "位置":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_location"), "位置权限", "用于读取您当前的位置信息"));
                        break;

                    case "相机":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_camera"), "相机权限", "用于访问您的相机"));
                        break;

                    case "麦克风":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_record_audio"), "麦克风权限", "用于访问您的麦克风"));
                        break;

                    case "存储":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_storage"), "存储权限", "用于对数据进行读写操作"));
                        break;

                    case "日历":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_calendar"), "日历权限", "用于读写日历"));
                        break;

                    case "传感器":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_body_sensors"), "传感器权限", "用于访问您的手机传感器"));
                        break;

                    case "手机":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_phone"), "手机权限", "用于读取您的手机信息，如IMEI"));
                        break;

                    case "联系人":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_contacts"), "联系人权限", "用于读写手机通讯录"));
                        break;
                    case "短信":
                        mdata.add(new PermissionsBean(ResourceHelp.getMipmapId(this,"tt_sms"), "短信权限", "用于访问您的短信息"));
                        break;
                    default:
                        break;

                }
            }
        } else {
            // An empty group list still yields one placeholder row, and its icon is looked up as a
            // drawable rather than a mipmap.
            mdata.add(new PermissionsBean(ResourceHelp.getDrawableId(this,"tt_xiaolian"), "暂无特殊权限申请", "非常感谢您的使用(#^.^#)"));
        }

        // mdata is never cleared, so calling this method a second time would duplicate every row.
        listview.setAdapter(new MyAdapter());
    }

    private void initview(){

        tv_msg = findViewById(ResourceHelp.getIdId(this,"permission_msg"));
        tv_msg.setText("为了给您提供优质的服务体验，"+getAppName()+"将向您申请以下权限：");

        tv_agreement = findViewById(ResourceHelp.getIdId(this,"Permissionsinfo_tv_agreement"));
        agreementStr = "请您在使用"+getAppName()+"前仔细阅读并同意\n";
        SpannableStringBuilder ssp = new SpannableStringBuilder(agreementStr);
        String user_rule = "《用户服务协议》";
        SpannableStringBuilder user_spanStr = new SpannableStringBuilder(user_rule);
        // Each link is built as its own builder with a span covering its whole text, so appending
        // keeps the span on just that segment; true marks the user agreement, false the privacy
        // policy.
        user_spanStr.setSpan(new TextClick(true),0,user_rule.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String private_rule = "《隐私政策说明》";
        SpannableStringBuilder private_spanStr = new SpannableStringBuilder(private_rule);
        private_spanStr.setSpan(new TextClick(false),0,private_rule.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssp.append(user_spanStr).append("和").append(private_spanStr);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        tv_agreement.setMovementMethod(LinkMovementMethod.getInstance());
        tv_agreement.setText(ssp);

        // Must be found before recyclerViewsetData runs, because that method sets the adapter on
        // it.
        listview = findViewById(ResourceHelp.getIdId(this,"Permissionsinfo_listview"));

        recyclerViewsetData();

        btn_agree = findViewById(ResourceHelp.getIdId(this,"Permissionsinfo_btn_agree"));
        tv_unagree = findViewById(ResourceHelp.getIdId(this,"Permissionsinfo_tv_unagree"));
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions();
            }
        });
        tv_unagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining clears the agreement flag, so the next launch shows this screen again.
                AdvertSp.setAgreement_isAgree(false);
                OtherUtil.exit(PermissionsInfoActivity.this);
            }
        });
        tv_welcome = findViewById(ResourceHelp.getIdId(this,"permission_welcome"));
        tv_welcome.setText("欢迎使用"+getAppName());

    }

    private String getAppName(){
        return OtherUtil.getAppName(this);
    }

    /**
     * 权限申请适配器
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mdata.size();
        }

        @Override
        public Object getItem(int i) {
            return mdata.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder = null;

            // Holder pattern: a new row inflates the layout and looks up its three child views
            // once, storing them in the tag, while a recycled row only rebinds the data.
            if (view == null) {
                viewHolder = new ViewHolder();
                // Inflated with no parent, so layout parameters declared on the item's root
                // element are not applied.
                view = LayoutInflater.from(getApplicationContext()).inflate(ResourceHelp.getLayoutId(PermissionsInfoActivity.this,"tt_item_permissions_info_message_onlyline"), null, false);
                viewHolder.img = view.findViewById(ResourceHelp.getIdId(PermissionsInfoActivity.this,"permission_img"));
                viewHolder.tv_name = view.findViewById(ResourceHelp.getIdId(PermissionsInfoActivity.this,"permission_name"));
                viewHolder.tv_message = view.findViewById(ResourceHelp.getIdId(PermissionsInfoActivity.this,"permission_message"));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            PermissionsBean bean = mdata.get(i);
            viewHolder.img.setImageResource(bean.getIcon());
            viewHolder.tv_name.setText(bean.getName());
            viewHolder.tv_message.setText(bean.getMessage());

            return view;
        }

        private class ViewHolder {
            private ImageView img;
            private TextView tv_name;
            private TextView tv_message;
        }
    }

    /**
     * One list row: an icon resource id, from either a mipmap or a drawable, and the two texts
     * MyAdapter shows.
     */
    private class PermissionsBean {

        private int icon;
        private String name;
        private String message;

        public PermissionsBean(int icon, String name, String message) {
            this.icon = icon;
            this.name = name;
            this.message = message;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * 权限申请
     */
    private void requestPermissions(){
        try {
            // A null or empty array means there is nothing to request, so the user passes straight
            // through with the flag set.
            String[] permissionInfo = OtherUtil.getPermissionInfo(this);

            if (permissionInfo == null || permissionInfo.length < 1) {
                AdvertSp.setAgreement_isAgree(true);
                //如果没有则跳转
                startToActivity();
                return;
            }

            // Before Android M permissions are granted at install time, so there is nothing to ask
            // and agreement is recorded directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The result arrives later in onRequestPermissionsResult, and this screen stays
                // open until then.
                requestPermissions(permissionInfo, REQUESTCODE);
            } else {
                AdvertSp.setAgreement_isAgree(true);
                startToActivity();
            }
        }catch (Exception e){
            // Any failure leaves the user on this screen with the flag false, so tapping agree can
            // be retried.
            AdvertSp.setAgreement_isAgree(false);
            Log.e("Error","权限申请异常："+e);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){

            case REQUESTCODE:

                // Success is assumed unless the results are empty; afterwards only a denied
                // permission that appears in mustPermissions flips it, and denials of any other
                // permission are ignored. Example: permissions [CAMERA, ACCESS_FINE_LOCATION] with
                // results [DENIED, GRANTED] stays true and proceeds, while results [GRANTED,
                // DENIED] become false and show the toast.
                boolean isGetPermission = grantResults.length > 0;//是否成功授权，空结果为请求被取消
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                        String mustPermissions[] = {
                                Manifest.permission.READ_PHONE_STATE,//设备的电信信息
                                Manifest.permission.ACCESS_COARSE_LOCATION,//运营商定位
                                Manifest.permission.INTERNET,//访问网络
                                Manifest.permission.ACCESS_NETWORK_STATE,//访问网络状态
                                Manifest.permission.ACCESS_WIFI_STATE,//访问路由器wifi网络信息
                                Manifest.permission.GET_TASKS,//用于启动时的初始化
                                Manifest.permission.ACCESS_FINE_LOCATION,//精确定位
                                Manifest.permission.WAKE_LOCK,//设置待机不断点
                        };
                        for (String must : mustPermissions) {
                            // permissions and grantResults are parallel arrays, so index i names
                            // the permission that was denied.
                            if(permissions[i].equals(must)){
                                isGetPermission = false;
                                break;
                            }
                        }
                    }
                }

                // On failure the flag is left unchanged and the user stays here to tap agree
                // again.
                if(!isGetPermission){
                    Toast.makeText(PermissionsInfoActivity.this,"权限获取失败，请重新授权",Toast.LENGTH_SHORT).show();
                }else {
                    AdvertSp.setAgreement_isAgree(true);
                    startToActivity();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Draws the two agreement titles as blue links without underline; a tap opens
     * AgreementActivity.
     */
    private class TextClick extends ClickableSpan {

        private boolean isUser_license = false;

        public TextClick(boolean isUser_license) {
            this.isUser_license = isUser_license;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PermissionsInfoActivity.this,AgreementActivity.class);
            // The extra named url carries a text file name, chosen by the flag given to the
            // constructor.
            intent.putExtra("url",isUser_license?"tt_User_License_Agreement.txt":"tt_Privacy_policy_statement.txt");
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.parseColor("#00BFFF"));
            ds.setUnderlineText(false);
        }
    }

}
