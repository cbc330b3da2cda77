package com.jalvanor.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The queue keys seen in loaded shipments, one per line in logFile(). ManageFolderQKey reads it to
 * find the picture folders of queues that are gone.
 */
public class LogQKey {
	static File logFile() {
		return new File(Environment.getExternalStorageDirectory(), "DCIM/.OTS_PATH/qkey_log.txt");
	}

	/**
	 * Records qkey once; a key already in the log is not added again.
	 */
	public void LogItem(String qkey) {
		List<String> keys = readKeys();
		if (keys.contains(qkey)) {
			return;
		}
		keys.add(qkey);
		writeKeys(keys);
	}

	static List<String> readKeys() {
		try {
			return new ArrayList<String>(Files.readAllLines(logFile().toPath()));
		} catch (Exception e) {
			return new ArrayList<String>();
		}
	}

	static void writeKeys(List<String> keys) {
		try {
			logFile().getParentFile().mkdirs();
			FileWriter out = new FileWriter(logFile());
			for (String key : keys) {
				out.write(key + "\n");
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
