package com.jalvanor.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class Application {

	/**
	 * Appends the time and the stack trace to log.txt on external storage. Failures to write are
	 * ignored.
	 */
	public static void appendLog(Exception ex) {
		File log = new File(Environment.getExternalStorageDirectory(), "log.txt");
		try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
			out.println(new Date());
			ex.printStackTrace(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
