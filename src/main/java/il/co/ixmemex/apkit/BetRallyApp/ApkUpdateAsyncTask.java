package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * ApkUpdateAsyncTask async task that handle the download of update
 */
public class ApkUpdateAsyncTask extends AsyncTask {

    //location of the file on server
    private String mAppLocation;
    //location of the file on device
    private String mFileLocation;
    private Context mContext;
    private OnApkTaskCompleted mTaskCompleted;
    public static final String APP_APK_NAME ="unblocker.apk";

    /**
     * ApkUpdateAsyncTask constructor
     * @param context the currentcontext
     * @param  activityContext activity to update once download completed
     * @param siteURL inital site url
     */
    public ApkUpdateAsyncTask(Context context, OnApkTaskCompleted activityContext, String siteURL) {
        // when the task completed send to him the install result
        this.mTaskCompleted = activityContext;
        mAppLocation = siteURL;
        mFileLocation= context.getFilesDir() + "/" + APP_APK_NAME;
        mContext = context;
    }

    /**
     * download files func
     * @return true - when the whole file was downloaded
     */
    public boolean DownloadFiles() {
        try {
            URL u = new URL(mAppLocation);

            InputStream is = u.openStream();
            DataInputStream dis = new DataInputStream(is);
            byte[] buffer = new byte[1024];
            int length;
            File file = new File(mFileLocation);
            try (dis; FileOutputStream fos = new FileOutputStream(file)) {
                while ((length = dis.read(buffer)) > 0)
                    fos.write(buffer, 0, length);
            }
            return true;
        } catch (MalformedURLException mue) {
            LogUtil.writeExceptionLog("ApkUpdateAsyncTask- malformed url error",mue);
        } catch (IOException ioe) {
            LogUtil.writeExceptionLog("ApkUpdateAsyncTask - io error",ioe);
        } catch (SecurityException se) {
            LogUtil.writeExceptionLog("ApkUpdateAsyncTask - security error",se);
        }
        return false;

    }

    /**
     * func that initiate the installation of the apk, through a file provider on newer devices
     * @param fileLocation location of the file
     * @return true - in case of success
     */
    public boolean installAPKFromFile(String fileLocation)
    {
        boolean result;
        try {
            File toInstall = new File(fileLocation);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(mContext,  BuildConfig.APPLICATION_ID + ".provider", toInstall);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mContext.startActivity(intent);
            } else {
                Uri apkUri = Uri.fromFile(toInstall);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            result = true;
        }
        catch (Exception ex) {
            LogUtil.writeExceptionLog("downloadAPK", ex);
            result = false;
        }

        return result;

    }

    /**
     * run in background
     * @param urls not used
     * @return String that include the location of the downloaded file
     */
    @Override
    protected Object doInBackground(Object... urls) {
        Object result = null;
        try {
            result = DownloadFiles() ? mFileLocation : null;
        }
        catch (Exception ex) {
            LogUtil.writeExceptionLog("DownloadFiles", ex);
            result =  null;
        }

        return result;
    }

    /**
     * handle output on the UI thred
     * @param path downloaded file location or null
     */
    @Override
    protected void onPostExecute(Object path) {

        boolean result = false;
        if (path != null && !(PreferencesHelper.isEmptyString(path.toString()))) {
            // file downloaded, start the installation
            try {
                result = installAPKFromFile(mFileLocation);
            } catch(Exception e)
            {
                LogUtil.writeExceptionLog("ApkUpdateAsyncTask", e);
            }
        }

        mTaskCompleted.onTaskCompleted(result);

    }

}
