package com.jalvanor.utility;

/**
 * Held by the screens; none of them calls a member of it.
 */
public class AlertDialogManager {
}
