/*
 * Declares two public string constants, each a fully qualified action name in this package.
 */
package com.jalvanor.service;

public class Action {
	public static final String ACTION_PICK = "com.jalvanor.service.ACTION_PICK";
	public static final String ACTION_MULTIPLE_PICK = "com.jalvanor.service.ACTION_MULTIPLE_PICK";
}
