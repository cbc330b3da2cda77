package com.jalvanor.utility;

import android.content.Context;
import android.os.Bundle;

import com.jalvanor.service.ManageData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManageFolderQKey {

	/**
	 * For each logged queue key that is in neither the list nor the last bundle (QKey0 up to
	 * QKey<NumQueues-1>) and has no close waiting to be sent ("closejobs" + QKey empty), removes
	 * its _Job, _Doc and _Sig picture folders under every drop folder and drops it from the log.
	 */
	public static void listDeleteQKey(ArrayList<Bundle> list, Bundle last, Context context) {
		Set<String> current = new HashSet<String>();
		List<Bundle> drops = new ArrayList<Bundle>(list);
		if (last != null) {
			drops.add(last);
		}
		for (Bundle drop : drops) {
			for (int i = 0; i < drop.getInt("NumQueues"); i++) {
				current.add(drop.getString("QKey" + i));
			}
		}

		File root = LogQKey.logFile().getParentFile();
		File[] dropFolders = root.listFiles(File::isDirectory);
		List<String> kept = new ArrayList<String>();
		for (String qkey : LogQKey.readKeys()) {
			if (current.contains(qkey) || !ManageData.retrievePre(context, "closejobs" + qkey).equals("")) {
				kept.add(qkey);
				continue;
			}
			for (File dropFolder : dropFolders == null ? new File[0] : dropFolders) {
				for (String suffix : new String[] { "_Job", "_Doc", "_Sig" }) {
					deleteFolder(new File(dropFolder, qkey + suffix));
				}
			}
		}
		LogQKey.writeKeys(kept);
	}

	private static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		folder.delete();
	}
}
