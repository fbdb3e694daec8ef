/*
 * Callback contract: one method receives a response string, the other takes no arguments.
 */
package com.ralvatra.driver.conncetdb;

public interface DbResponseListener {
    void onServerResponse(String jsonres);

    void onTouchBack();
}
