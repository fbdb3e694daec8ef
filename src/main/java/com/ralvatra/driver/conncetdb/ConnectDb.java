/*
 * Configured through its setters and then executed once, with the URL as the first argument.
 * onPreExecute runs on the main thread and may show a progress dialog. doInBackground posts form
 * fields through ServiceHandler when no file paths were set, and otherwise builds a multipart body
 * itself. onPostExecute dismisses the dialog and passes the body, which may be null, to the
 * listener. Cancelling through the dialog stops the task, so onCancelled runs instead and the
 * listener gets onTouchBack but never onServerResponse. A listener must be set, because both
 * outcomes call it.
 */
package com.ralvatra.driver.conncetdb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.ralvatra.driver.ServiceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the set names and values to the URL given to execute, form-encoded, or as multipart with
 * each SendImage file as a part, and hands the response body (null on failure) to the listener.
 * A cancelable progress dialog is shown while it runs unless showdialog is 0.
 */
public class ConnectDb extends AsyncTask<String, Void, String> {
    public static final int MODE_POST = 2;

    private Activity activity;
    /**
     * mode only reaches ServiceHandler.makeServiceCall, which sends a POST whatever its value; the
     * multipart path does not read it.
     */
    private int mode = MODE_POST;
    private int showdialog = 1;
    private DbResponseListener listener;
    /**
     * names and values pair up by index, so values needs at least as many entries as names. A
     * shorter values list throws IndexOutOfBoundsException, which is uncaught on the form path and
     * becomes a null result on the multipart path.
     */
    private ArrayList<String> names = new ArrayList<String>();
    private ArrayList<String> values = new ArrayList<String>();
    private ArrayList<String> imageNames = new ArrayList<String>();
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private ProgressDialog progressDialog;

    public void setAppActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setShowdialog(int showdialog) {
        this.showdialog = showdialog;
    }

    public void setListener(DbResponseListener listener) {
        this.listener = listener;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    /**
     * Stores the caller's lists themselves, paired by index; any non-empty path list switches the
     * request to multipart.
     */
    public void SendImage(ArrayList<String> names, ArrayList<String> filePaths) {
        imageNames = names;
        imagePaths = filePaths;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showdialog != 0) {
            // The activity is the dialog's context, so setAppActivity must be called before
            // execute whenever showdialog is nonzero.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back cancels the dialog, the request with it, and tells the listener.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) interrupts the background thread, and AsyncTask then calls
                    // onCancelled rather than onPostExecute.
                    cancel(true);
                    listener.onTouchBack();
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (imagePaths.isEmpty()) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            for (int i = 0; i < names.size(); i++) {
                params.add(new BasicNameValuePair(names.get(i), values.get(i)));
            }
            return ServiceHandler.makeServiceCall(urls[0], mode, params);
        }
        return postMultipart(urls[0]);
    }

    private String postMultipart(String url) {
        // The boundary is the fixed prefix followed by the current time in milliseconds.
        String boundary = "----ConnectDb" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ServiceHandler.resolve(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            for (int i = 0; i < names.size(); i++) {
                // A null value becomes an empty part, as ServiceHandler does for form fields.
                String value = values.get(i) == null ? "" : values.get(i);
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names.get(i)
                        + "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
            }
            for (int i = 0; i < imagePaths.size(); i++) {
                File file = new File(imagePaths.get(i));
                // The filename is the last segment of the path, so /sdcard/a/photo.jpg is sent as
                // photo.jpg.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + imageNames.get(i)
                        + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes("UTF-8"));
                // A missing or unreadable file throws here; the exception is caught below, so the
                // listener gets null.
                InputStream in = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The boundary followed by two dashes closes the multipart body after the last part.
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            return ServiceHandler.readBody(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dismissDialog();
        listener.onServerResponse(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissDialog();
    }

    private void dismissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // the activity may already be gone
        }
    }
}
