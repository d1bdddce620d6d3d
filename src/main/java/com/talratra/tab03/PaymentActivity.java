/*
 * Shows a purchase prompt where the user picks one of two payment radio buttons, checks that the
 * matching payment app is installed, and then hands an order name, body and amount to BP.pay. The
 * PListener callbacks update one shared ProgressDialog through showDialog and hideDialog. On
 * success they write a marker string into private SharedPreferences and finish with RESULT_OK;
 * Cancel finishes with RESULT_CANCELED. When the second path's version check fails, or fail()
 * reports code -3, an APK bundled in assets is copied to internal storage and opened with the
 * package installer, after a storage permission check.
 */
package com.talratra.tab03;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import c.b.BP;
import c.b.PListener;
import c.b.QListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PaymentActivity extends Activity {

    RadioButton btnAlipay,btnWeixin;
    TextView txtPay;
    Button btnCancel, btnOK;

    /**
     * Passed to BP.init as the first step of onCreate, before any other BP call made by this
     * activity.
     */
    String APP_ID = "YOUR_BMOB_APP_ID";

    /**
     * Created lazily by showDialog and then reused, so every later message replaces the text in
     * the same dialog.
     */
    ProgressDialog dialog; // 进度框

    boolean IsPaid = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BP.init(APP_ID);
        IsPaid = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        txtPay = (TextView)findViewById(R.id.textViewPay);
        btnAlipay = (RadioButton)findViewById(R.id.radioButtonAlipay);
        btnWeixin = (RadioButton)findViewById(R.id.radioButtonWeixin);

        txtPay.setText("乐博士帮您算算账：1本免费电子教材提前学、随身带，1本教材剖析随时答疑解惑，1套详尽的习题答案可供参考，72道经典奥数题让您无需再报课外辅导班！只需支付10元即可开启所有锁定内容，少吃一根雪糕来投资您的孩子吧，乐博士一定会给您一个大大的惊喜回报！");

        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnOK = (Button)findViewById(R.id.btnOK);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentActivity.this.setResult(Activity.RESULT_CANCELED);
                PaymentActivity.this.finish();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than the first button being checked, including neither button
                // checked, takes the second payment path.
                if(btnAlipay.isChecked())
                    pay(true);
                else
                    pay(false);
            }
        });
    }

    /**
     * 关闭提示框
     */
    void hideDialog() {
        // The null and isShowing guard lets callbacks call this whether or not a dialog was ever
        // shown; dismiss errors are swallowed.
        if (dialog != null && dialog.isShowing())
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
    }
    /**
     * 获取支付价格
     */
    double getPrice() {
        return 0.02;
    }

    /**
     * 获取商品名称
     */
    String getName() {
        return "";
    }

    /**
     * 获取商品描述
     */
    String getBody() {
        return "";
    }

    /**
     * 获取订单号
     */
    String getOrder() {
        return "";
    }





    /**
     *
     * @param packname   Android系统中每个apk应用的唯一包名
     * @param dwnurl   Android系统中没有安装相应apk时跳转的链接
     * @return 应用是否已安装
     */
    private boolean checkPackageInstalled(String packname, String dwnurl)
    {
        // getPackageInfo throws NameNotFoundException when the package is absent. The fallbacks
        // then try a market details page, then the given URL, then a toast. The method returns
        // false at once without waiting, so the caller shows its own toast and stops.
        boolean isExist = false;
        try {
            getPackageManager().getPackageInfo(packname, 0);
            isExist = true;
        } catch(PackageManager.NameNotFoundException e) {
            isExist = false;
            try{
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse("market://details?id="+ packname));
                startActivity(it);
            }catch (Exception ec){
                try{
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(Uri.parse(dwnurl));
                    startActivity(it);
                }catch (Exception ed){
                    Toast.makeText(this,"您的手机上没有没有应用市场也没有浏览器，我也是醉了，你去想办法安装支付宝/微信吧",Toast.LENGTH_SHORT).show();
                }

            }
        }

        return isExist;
    }



    /**
     安装apk插件！
     */
    private static final int REQUESTPERMISSION = 101;
    /**
     * When WRITE_EXTERNAL_STORAGE is not yet granted, this call only requests it with code 101 and
     * installs nothing. installBmobPayPlugin runs only when the permission is already held.
     */
    private void installApk(String dbName) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUESTPERMISSION);
        } else {
            installBmobPayPlugin(dbName);
        }
    }

    /**
     * The first path checks only that the app is installed. The second path also requires
     * BP.isAppUpToDate to pass; otherwise it starts the bundled plugin install and returns, so the
     * user must press OK again afterwards.
     */
    void pay(boolean isAlipay){
        if (isAlipay) {
            if (!checkPackageInstalled("com.eg.android.AlipayGphone","https://www.alipay.com")) {
                Toast.makeText(this, "请安装支付宝客户端", Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            //这里是微信服务了。
            if (!checkPackageInstalled("com.tencent.mm", "http://weixin.qq.com")) {
                Toast.makeText(this, "请安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }
            //检查支付插件是否为最新版
            if(!BP.isAppUpToDate(this, "cn.bmob.knowledge", 8)) {
                Toast.makeText(this,
                        "监测到本机的支付插件不是最新版,最好进行更新,请先更新插件(无流量消耗)",
                        Toast.LENGTH_SHORT).show();
                // 使用assets目录下的插件文件
                installApk("bp.db");
                return;
            }
        }
        // Shown before BP.pay so that the hideDialog calls in every callback except orderId have a
        // dialog to dismiss.
        showDialog("正在获取订单...\nSDK版本号:" + BP.getPaySdkVersion());

        // Launches a fixed component by explicit ComponentName. A missing target only prints a
        // stack trace, and the payment still goes ahead.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName componentName = new ComponentName("com.bmob.app.sport",
                "com.bmob.app.sport.wxapi.BmobActivity");
        intent.setComponent(componentName);
        try {
            startActivity(intent);
        } catch (Throwable e) {// 防止Activity找不到崩溃
            e.printStackTrace();
        }



        // Only the name changes with the chosen method; the body is empty for both.
        String tmpName="使用支付宝支付乐博士二年级（上）";
        String tmpBody="";
        if(!isAlipay){
            tmpName="使用微信支付乐博士二年级（上）";
            tmpBody="";
        }
        // The amount passed is the literal 10.0 that the prompt text quotes.
        BP.pay(tmpName, tmpBody, 10.0, isAlipay, new PListener() {

            // 支付结果未知,稍后手动查询
            @Override
            public void unknow() {
                // An unknown result leaves the activity open with no result set, so the user can
                // still retry or cancel.
                Toast.makeText(PaymentActivity.this, "支付结果未知,请稍后手动查询", Toast.LENGTH_SHORT)
                        .show();
                hideDialog();
            }

            // 支付成功
            @Override
            public void succeed() {
                Toast.makeText(PaymentActivity.this, "支付成功!", Toast.LENGTH_SHORT).show();
                // The paid marker is written before setResult and finish, so the flag is already
                // stored when the caller receives RESULT_OK.
                setAppStatus(getApplicationContext(), "appstatus");
                hideDialog();
                setResult(Activity.RESULT_OK);
                PaymentActivity.this.finish();
            }

            // 返回订单号
            @Override
            public void orderId(String orderId) {
                // This only changes the message; the dialog stays up until unknow, succeed or fail
                // hides it.
                showDialog("获取订单成功!请等待跳转到支付页面~");

            }

            // 支付失败
            @Override
            public void fail(int code, String reason) {

                // code为-3意味着没有安装BmobPlugin插件
                if (code == -3) {
                    Toast.makeText(
                            PaymentActivity.this,
                            "监测到你尚未安装支付插件,无法进行支付,请先安装插件(已打包在本地,无流量消耗),安装结束后重新支付",
                            Toast.LENGTH_SHORT).show();
                    // This only starts the install; as the toast says, the user has to pay again
                    // once it finishes.
                    installApk("bp.db");
                } else {
                    Toast.makeText(PaymentActivity.this, "支付中断!", Toast.LENGTH_SHORT).show();
                }
                // Runs for every failure code, so the dialog never outlives a failed attempt.
                hideDialog();

            }
        });
    }

    /**
     * 查询订单
     */
    void query() {
        // Uses the shared dialog; both query callbacks hide it again.
        showDialog("正在查询订单...");

        String orderId = getOrder();
        BP.query(orderId, new QListener() {

            @Override
            public void succeed(String status) {
                Toast.makeText(PaymentActivity.this, "查询成功!该订单状态为 : " + status,
                        Toast.LENGTH_SHORT).show();
                hideDialog();
            }

            @Override
            public void fail(int code, String reason) {
                Toast.makeText(PaymentActivity.this, "查询失败", Toast.LENGTH_SHORT).show();
                hideDialog();
            }
        });
    }

    /**
     * 显示进度条对话框
     */
    void showDialog(String message) {
        try {
            // Made cancelable so the user can dismiss it with Back. Exceptions from show(), such
            // as when the activity's window is gone, are ignored.
            if (dialog == null) {
                dialog = new ProgressDialog(this);
                dialog.setCancelable(true);
            }
            dialog.setMessage(message);
            dialog.show();
        } catch (Exception e) {
            // 忽略显示对话框时的异常
        }
    }




    /**
     设置已付费。
     */
    private void setAppStatus(Context context,String key){
        String ddee="ddee";
        String strValue="ILoveYou!";

        // The context parameter is not used; the activity's own private preferences file "ddee"
        // receives the fixed string under the given key.
        SharedPreferences settings = getSharedPreferences(ddee, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();  //使用获取到的编辑器拥有修改或保存配置文件的功能
        ed.putString(key, strValue); //键和值的形式保存下来
        // commit writes synchronously, so the value is on disk before the activity finishes.
        ed.commit();
    }







    /**
     安装本地支付插件！
     */
    void installBmobPayPlugin(String fileName) {
        try {
            // The asset is copied to the app's files directory with ".apk" appended, for example
            // "bp.db" becomes "bp.db.apk".
            InputStream is = getAssets().open(fileName);
            File file = new File(getFilesDir(), fileName + ".apk");
            // Deleting any earlier copy first means a stale or partial file is replaced rather
            // than appended to.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // Each pass writes exactly the count read, up to 1024 bytes; the loop ends when read
            // returns -1 at end of stream.
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            // Makes the file world-readable, because the installer runs as another app and opens
            // it through a plain file URI.
            file.setReadable(true, false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + file),
                    "application/vnd.android.package-archive");
            startActivity(intent);

        } catch (Exception e) {
            // Any failure, such as a missing asset, is only printed, and no installer opens.
            e.printStackTrace();
        }

    }













}
