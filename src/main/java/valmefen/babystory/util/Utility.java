/*
 * Gathers app-wide static helpers for an Android app: flags kept in the default SharedPreferences,
 * toasts and dialogs, logging, a network check, shutting the client down, and a self-update flow.
 * The toast and the wait dialog live in static fields, so a new one reuses or replaces the
 * previous one. Logging goes to standard output and, while debug is true, is also appended to
 * debug.log under APP_DIR. installUpdate ties these together: it shows a cancelable wait dialog
 * bound to a background download done through WebUtils, writes the APK to external storage, and
 * compares its signatures with the installed package. It then either launches the installer or
 * reports an error, and for a required update it exits through exitClient.
 */
package valmefen.babystory.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.valmefen.android.minjiangushi.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import valmefen.babystory.activity.DownloadService;
import valmefen.babystory.activity.PlayerService;
import valmefen.babystory.entity.ResponseError;
import valmefen.babystory.trans.RequestPacket;
import valmefen.babystory.trans.ResponsePacket;

/**
 * 程序用的工具类
 */
public class Utility {
    /**
     * Computed once, when the class loads, from the external storage root; the trailing slash lets
     * file names such as "debug.log" be appended directly.
     */
    public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/babystory/";
    public static final String PIC_CACHE_DIR = APP_DIR + "/pic/";

    public static final int RESULT_EXIT = -99;

    public static final int Notification_RunatBackgroud = 1;
    /**
     * While true, println and printStackTrace also append to APP_DIR + "debug.log"; it is a
     * mutable static, so changing it switches file logging for every caller at once.
     */
    public static boolean debug = true;

    /**
     * Returns false when the key has never been written.
     */
    public static boolean getEnableOffLine(Context context) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        return setting.getBoolean("EnableOffLine", false);
    }

    public static void setEnableOffLine(Context context, boolean v) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean("EnableOffLine", v);
        // commit() writes synchronously on the calling thread, so the value is stored before this
        // method returns.
        editor.commit();
    }

    /**
     * True only when the state is MEDIA_MOUNTED; a read-only card reports MEDIA_MOUNTED_READ_ONLY
     * and so yields false, as does a removed or unmounted card.
     */
    public static boolean getSDCanWrite() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static boolean getLoopPlayMode(Context context) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        return setting.getBoolean("LoopPlayMode", false);
    }

    /**
     * Removes one notification by its id, for example Notification_RunatBackgroud (1); ids this
     * app never posted are ignored by the system.
     */
    public static void cancelNotification(Context context, int msgId) {
        NotificationManager ntfManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ntfManager.cancel(msgId);
    }

    /**
     * Clears every notification this app posted, then passes the app's own package name to
     * ActivityManager.restartPackage.
     */
    public static void cancelAllNotificationMessage(Context context) {

        NotificationManager ntfManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ntfManager.cancelAll();
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        am.restartPackage(context.getPackageName());
    }

    /**
     * One Toast shared by all callers, so rapid calls swap the text of a single toast instead of
     * queuing several; it is built with the context of the first caller.
     */
    private static Toast toast;

    /**
     * Any RuntimeException from building or showing the toast is logged through printStackTrace
     * and swallowed, so callers never see it.
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        try {
            if (toast == null) {
                toast = Toast.makeText(context, text, duration);
            } else {
                toast.setText(text);
                toast.setDuration(duration);
            }
            toast.show();
        } catch (RuntimeException e) {
            printStackTrace(e);
        }
    }

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    /**
     * Only the most recent wait dialog is tracked; a newer dialog overwrites this reference, and
     * cancelWaitDialog dismisses whatever it points to.
     */
    private static ProgressDialog progressDialog = null;

    //显示一个等待对话框
    public static void showWaitDialog(Context context, CharSequence hint,
                                      boolean cancelable) {
        // Dismisses the previous wait dialog first, so through this field at most one is on
        // screen.
        cancelWaitDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(hint);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    //显示一个等待对话框
    public static void showWaitDialog(Context context, int resId, boolean cancelable) {
        cancelWaitDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(resId));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /**
     * The dialog can be cancelled only when a task is given; cancelling it, for example with the
     * back key, cancels that task.
     */
    public static void showWaitDialog(Context context, int resId, final AsyncTask asyncTask) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(resId));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(asyncTask != null);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Tasks still PENDING or already FINISHED are left alone; cancel(true) may
                // interrupt doInBackground and sends completion to onCancelled instead of
                // onPostExecute.
                if (asyncTask != null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    asyncTask.cancel(true);
                    println("asyncTask cancel");
                }
            }
        });
        progressDialog.show();
    }

    //隐藏当前的等待对话框
    public static void cancelWaitDialog() {
        // Does nothing when no dialog was ever shown; an IllegalArgumentException, which dismiss
        // throws when the dialog's window is no longer attached, is logged and ignored.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                printStackTrace(e);
            }
        }
    }

    // 显示一个消息提示对话框
    public static void showMessageDialog(Context context, String msg) {

        // 创建一个提示框
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        // Single OK button that only closes the dialog; back or an outside tap also closes it
        // because it is cancelable.
        dlgBuilder.setCancelable(true);

        dlgBuilder.setTitle(R.string.alert_title);//标题
        dlgBuilder.setMessage(msg);//内容
        // 加入按钮,注意这里 DialogInterface 是 android.content 里面的,而不是.view
        dlgBuilder.setPositiveButton(
                context.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
        );

        // 显示出提示框
        dlgBuilder.create().show();
    }

    // 显示一个确认提示对话框
    public static void showMessageDialog(Context context, String msg, DialogInterface.OnClickListener onOkClicked) {

        // 创建一个提示框
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setCancelable(true);
        dlgBuilder.setTitle(R.string.alert_title);//标题
        dlgBuilder.setMessage(msg);//内容
        // 加入按钮,注意这里 DialogInterface 是 android.content 里面的,而不是.view
        dlgBuilder.setPositiveButton(
                context.getString(R.string.btn_ok),
                onOkClicked
        );
        // AlertDialog closes itself after any button click, so the empty listener just gives a
        // Cancel button that closes without further action.
        dlgBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        // 显示出提示框
        dlgBuilder.create().show();
    }

    /**
     * Same layout as the OK/Cancel form of showMessageDialog, but the caller supplies both
     * listeners; a null listener leaves that button only closing the dialog.
     */
    public static void showConfirmDialog(Context context, String msg, DialogInterface.OnClickListener onOkClicked, DialogInterface.OnClickListener onCancelClicked) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setCancelable(true);

        dlgBuilder.setTitle(R.string.alert_title);//标题
        dlgBuilder.setMessage(msg);//内容

        dlgBuilder.setPositiveButton(context.getString(R.string.btn_ok), onOkClicked);
        dlgBuilder.setNegativeButton(context.getString(R.string.btn_cancel), onCancelClicked);

        dlgBuilder.create().show();
    }

    /**
     * Identical to showConfirmDialog except that the buttons read Yes and No.
     */
    public static void showQuestionDialog(Context context, String msg, DialogInterface.OnClickListener onOkClicked, DialogInterface.OnClickListener onCancelClicked) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
        dlgBuilder.setCancelable(true);

        dlgBuilder.setTitle(R.string.alert_title);//标题
        dlgBuilder.setMessage(msg);//内容

        dlgBuilder.setPositiveButton(context.getString(R.string.btn_yes), onOkClicked);
        dlgBuilder.setNegativeButton(context.getString(R.string.btn_no), onCancelClicked);

        dlgBuilder.create().show();
    }

    //退出确认
    public static void confirmQuit(final Activity activity) {
        // Only the OK button leads to exitClient; Cancel or back leaves the app running.
        showMessageDialog(activity,
                activity.getString(R.string.alert_quit),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        exitClient(activity);
                    }
                });
    }

    /**
     * Stops the player and download services, then finishes either the activity or, when it is
     * embedded in a parent, that parent. A non-Activity context only stops the services.
     */
    public static void exitClient(Context context) {
        Intent newIntent = new Intent(context, PlayerService.class);
        context.stopService(newIntent);
        Intent intent = new Intent(context, DownloadService.class);
        context.stopService(intent);
        if (context instanceof Activity) // a tab closes the MainTabs that holds it
            (((Activity) context).getParent() != null ? ((Activity) context).getParent() : (Activity) context).finish();
    }

    /**
     * Each log line is the Date.toString() time, a tab, the text and CRLF, appended (append flag
     * true) through FileUtils.writeTextToFile.
     */
    public static void println(String v) {
        System.out.println(v);
        if (Utility.debug) {
            FileUtils.writeTextToFile(Utility.APP_DIR + "debug.log", new Date().toString() + "\t" + v + "\r\n", true);
        }
    }

    /**
     * The trace always goes to stderr and, while debug is true, is appended to the same debug.log
     * as println. If the file cannot be opened, for example because the directory or storage is
     * missing, that error is only printed, and finally closes any stream that was opened.
     */
    public static void printStackTrace(Throwable e) {
        e.printStackTrace();
        if (Utility.debug) {
            PrintStream debugPrint = null;
            try {
                debugPrint = new PrintStream(new FileOutputStream(Utility.APP_DIR + "debug.log", true));
                e.printStackTrace(debugPrint);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } finally {
                if (debugPrint != null) {
                    debugPrint.close();
                }
            }
        }
    }

    /**
     * True only when an active network exists and is both connected and available; a null active
     * network, as with no connection at all, gives false.
     */
    public static boolean onNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = manager.getActiveNetworkInfo();

        if (ninfo == null || !(ninfo.isConnected()) || !(ninfo.isAvailable())) {
            return false;
        }

        return true;
    }

    /**
     * Guards against a second concurrent update download; set just before execute and cleared in
     * onPostExecute or onCancelled, and shared by every activity because it is static.
     */
    private static boolean updating = false;

    /**
     * necessary marks a required update: on any failure the client is shut down through
     * exitClient.
     */
    public static void installUpdate(final Activity context, final String url, final boolean necessary) {
        // While a download is running, a second call only shows a toast and returns.
        if (Utility.updating) {
            showToast(context, R.string.Setting_version_updateing, Toast.LENGTH_LONG);
            return;
        } else {
            println(url);
            // The local task class captures the final url, context and necessary parameters; it
            // ignores the packet it is given.
            class AsyncTaskDownload extends AsyncTask<RequestPacket, Void, ResponsePacket> {
                @Override
                protected ResponsePacket doInBackground(RequestPacket... packet) {
                    ResponsePacket result = new ResponsePacket();
                    // The whole APK is buffered in memory; null means a network or IO failure,
                    // reported with the string resource id as Code and its text as Message.
                    byte[] buff = WebUtils.Download(url);
                    if (buff == null) {
                        result.Error = new ResponseError();
                        result.Error.Code = R.string.error_NetWorkErr;
                        result.Error.Message = context.getString(R.string.error_NetWorkErr);
                    } else {
                        try {
                            // Fixed path at the external storage root, not under APP_DIR.
                            String apkFile = Environment.getExternalStorageDirectory() + "/BabyStory2.apk";

                            File file = new File(apkFile);
                            // An existing file is deleted and a missing one created; in both cases
                            // FileOutputStream then opens a fresh, empty file.
                            if (file.exists())
                                file.delete();
                            else
                                file.createNewFile();
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                fos.write(buff);
                            } finally {
                                fos.close();
                            }
                            // Checked after writing. On a mismatch the file is deleted and a
                            // failure is reported, so only an APK with the same set of signers
                            // reaches the installer.
                            if (hasSameSignatures(context, apkFile)) {
                                result.Result = apkFile;
                            } else {
                                file.delete();
                                result.Error = new ResponseError();
                                result.Error.Code = R.string.Setting_version_update_fail;
                                result.Error.Message = context.getString(R.string.Setting_version_update_fail);
                            }
                        } catch (IOException e) {
                            Utility.printStackTrace(e);
                            result.Error = new ResponseError();
                            result.Error.Code = R.string.Setting_version_update_fail;
                            result.Error.Message = context.getString(R.string.Setting_version_update_fail);
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ResponsePacket response) {
                    // Cleared before the outcome is handled, so a later call can start a new
                    // update whatever happened here.
                    updating = false;

                    // An error and a missing Result are handled alike: a toast, then exit when the
                    // update is required.
                    if (response.Error != null) {
                        Utility.showToast(context, response.Error.Message, Toast.LENGTH_LONG);
                        if (necessary)
                            Utility.exitClient(context);
                    } else if (response.Result == null) {
                        Utility.showToast(context, R.string.Setting_version_update_fail, Toast.LENGTH_LONG);
                        if (necessary)
                            Utility.exitClient(context);
                    } else {
                        File apkfile = new File(((String) response.Result));
                        // Opens the system installer on the file URI, with the MIME type looked up
                        // from the ".apk" extension; NEW_TASK is set because the intent starts a
                        // separate app.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setDataAndType(Uri.fromFile(apkfile),
                                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apkfile.getPath())));
                        context.startActivity(i);
                    }
                    // Closes the wait dialog on every outcome of a finished download; a cancelled
                    // task began from cancelling that dialog, which has already closed it.
                    Utility.cancelWaitDialog();
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    updating = false;
                    Utility.println("AsyncTaskRequest Canceled");
                }
            }
            AsyncTaskDownload downloadTask = new AsyncTaskDownload();
            // The dialog is bound to this task before it runs, so cancelling the dialog cancels
            // the download.
            Utility.showWaitDialog(context, R.string.Setting_version_updateing_wait, downloadTask);
            RequestPacket packet = new RequestPacket();
            // The packet only satisfies execute's signature; doInBackground never reads it.
            packet.action = "Upload";
            updating = true;
            downloadTask.execute(packet);
        }


    }

    /**
     * Compares signer sets as HashSets, so order is ignored but the sets must be equal: installed
     * {A} against archive {A, B} gives false. An unparsable archive, an empty signature list on
     * either side or an unknown own package also gives false.
     */
    private static boolean hasSameSignatures(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (self.signatures == null || self.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(self.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            printStackTrace(e);
            return false;
        }
    }

    public static int getIgnoreUpdate(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 1000 when the key has never been stored.
        return settings.getInt("IgnoreUpdate", 1000);
    }

    public static boolean getAutoPlay(Context context) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        return setting.getBoolean("AutoPlay", false);
    }

    public static void setAutoPlay(Context context, boolean v) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean("AutoPlay", v);
        editor.commit();
    }


    //播放器随机规划
    public static boolean getRandPlayMode(Context context) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        return setting.getBoolean("RandPlayMode", false);
    }

    public static void setRandPlayMode(Context context, boolean v) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean("RandPlayMode", v);
        editor.commit();
    }

    public static int getSleepMinute(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 15 when no value has been saved.
        return settings.getInt("SleepMinute", 15);
    }

    public static void setSleepMinute(Context context, int v) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("SleepMinute", v);
        editor.commit();
    }

    public static boolean getWakeLock(Context context) {
        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other flags here, defaults to true.
        return setting.getBoolean("WakeLock", true);
    }
}
