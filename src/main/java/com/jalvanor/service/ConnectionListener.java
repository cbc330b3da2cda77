/*
 * Callback pair through which Connection reports a read body or a failure.
 */
package com.jalvanor.service;

import org.json.JSONTokener;

interface ConnectionListener {
    void connectionFinish(JSONTokener tokener, String param ,String data);
    void connectionFail(String param);
}
