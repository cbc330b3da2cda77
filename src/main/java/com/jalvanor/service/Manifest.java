/*
 * Holds the app's maps-receive permission name as a string constant.
 */
package com.jalvanor.service;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "com.jalvanor.service.permission.MAPS_RECEIVE";
    }
}
