/*
 * Same callback pair as ConnectionListener, used by Connection_Image instead.
 */
package com.jalvanor.service;

import org.json.JSONTokener;

interface ConnectionListener_Image {
    void connectionFinish(JSONTokener tokener, String param ,String data);

    void connectionFail(String param);
}
