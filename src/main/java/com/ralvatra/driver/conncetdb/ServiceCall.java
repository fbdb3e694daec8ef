/*
 * Thin front for the single ConnectDb request object created with each ServiceCall, bound to the
 * given activity and set to POST mode. Each execute overload copies the given arrays into new
 * lists. It hands them, the listener and any dialog flag or image lists to that ConnectDb, then
 * starts it with the URL. Null arrays make Arrays.asList throw before the request starts. The
 * three stop methods do the same thing: cancel the request with interruption unless it is already
 * cancelled.
 */
package com.ralvatra.driver.conncetdb;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;

public class ServiceCall {
    ConnectDb connectDb = new ConnectDb();
    Activity activity;

    public ServiceCall(Activity activity) {
        this.activity = activity;
        connectDb.setAppActivity(this.activity);
        connectDb.setMode(ConnectDb.MODE_POST);
    }

    public ConnectDb getConnectDB() {
        return connectDb;
    }

    /**
     * Every array here must be non-null. The image lists are always passed on, even when empty.
     */
    public void execute(String url, int iShowDialog, String names[], String values[], String imgnames[], String imgvalues[], DbResponseListener listener) {
        connectDb.setShowdialog(iShowDialog);
        connectDb.setListener(listener);
        connectDb.setNames(new ArrayList<>(Arrays.asList(names)));
        connectDb.setValues(new ArrayList<>(Arrays.asList(values)));
        connectDb.SendImage(new ArrayList<>(Arrays.asList(imgnames)), new ArrayList<>(Arrays.asList(imgvalues)));
        connectDb.execute(url);
    }

    public void execute(String url, String names[], String values[], String imgnames[], String imgvalues[], DbResponseListener listener) {
        // No dialog flag is set here, so ConnectDb gets no new value for it from this call.
        connectDb.setListener(listener);
        connectDb.setNames(new ArrayList<>(Arrays.asList(names)));
        connectDb.setValues(new ArrayList<>(Arrays.asList(values)));
        try {
            // Images are sent only when the first image value is non-empty. An empty or null image
            // array throws here and the exception is swallowed, so {""}, {} and null all skip
            // SendImage and the request still goes out.
            if (!imgvalues[0].equalsIgnoreCase("")) {
                connectDb.SendImage(new ArrayList<>(Arrays.asList(imgnames)), new ArrayList<>(Arrays.asList(imgvalues)));
            }
        } catch (Exception e) {
        }

        connectDb.execute(url);
    }

    public void execute(String url, int images, int iShowDialog, String names[], String values[], DbResponseListener listener) {
        connectDb.setShowdialog(iShowDialog);
        connectDb.setListener(listener);
        // images decides what the arrays mean. 0 sends them as form fields; any other value passes
        // them to SendImage as image names and values, and sets no plain fields.
        if (images == 0) {
            connectDb.setNames(new ArrayList<>(Arrays.asList(names)));
            connectDb.setValues(new ArrayList<>(Arrays.asList(values)));
        } else
            connectDb.SendImage(new ArrayList<>(Arrays.asList(names)), new ArrayList<>(Arrays.asList(values)));
        connectDb.execute(url);
    }

    public void execute(String url, int iShowDialog, String names[], String values[], DbResponseListener listener) {
        connectDb.setShowdialog(iShowDialog);
        connectDb.setListener(listener);
        connectDb.setNames(new ArrayList<>(Arrays.asList(names)));
        connectDb.setValues(new ArrayList<>(Arrays.asList(values)));
        connectDb.execute(url);
    }

    public void execute(String url, String names[], String values[],
                        DbResponseListener listener) {
        connectDb.setNames(new ArrayList<>(Arrays.asList(names)));
        connectDb.setListener(listener);
        connectDb.setValues(new ArrayList<>(Arrays.asList(values)));
        connectDb.execute(url);
    }

    public void execute(String url, DbResponseListener listener) {
        // Sets only the listener before starting; no names, values or images are passed by this
        // call.
        connectDb.setListener(listener);
        connectDb.execute(url);
    }

    /**
     * stopService, closeService and dismissService have identical bodies.
     */
    public void stopService() {
        if (connectDb != null) {
            if (!connectDb.isCancelled())
                connectDb.cancel(true);
        }
    }

    public void closeService() {
        if (connectDb != null) {
            if (!connectDb.isCancelled())
                connectDb.cancel(true);
        }
    }

    public void dismissService() {
        if (connectDb != null) {
            if (!connectDb.isCancelled())
                connectDb.cancel(true);
        }
    }
}
