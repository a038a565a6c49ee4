/*
 * Loads and saves the IP blacklist, stored under the key blacklist as one semicolon-separated
 * string in BlackList.conf beneath the user's home directory. readConfig fills
 * GlobalVar.BLACK_LIST, and it must run before writeConfig, because only readConfig sets the
 * shared static path.
 */
package com.galtatix.homecloud.file;

import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.etc.UtilityGlobal;

public class ConfigBlacklist {
	static String path;

	public static void readConfig() {
		try {
			path = GlobalVar.USER_HOME + GlobalVar.FILE_PATH_DELIMITER
					+ ".LanMsg_ipMsg" + GlobalVar.FILE_PATH_DELIMITER
					+ "BlackList.conf";
			ConfigOperation configOp = new ConfigOperation(path);
			String blacklist = configOp.getValue("blacklist");

			if (blacklist == null || blacklist.equals("")) {
				return;
			}

			String[] blacklists = blacklist.split(";");
			// Reading back to front undoes the reversal in writeConfig: [a, b, c] is saved as
			// "c;b;a" and comes back as a, b, c. Entries that isIP rejects are dropped, and
			// duplicates are not checked.
			for (int i = blacklists.length - 1; i >= 0; i--) {
				if (UtilityGlobal.isIP(blacklists[i])) {
					GlobalVar.BLACK_LIST.add(blacklists[i]);
				}
			}
		} catch (ConfigurationException e) {
			// On a read failure the config file is recreated as an empty file.
			errorHappen();
		}

	}

	public static void writeConfig() {
		try {
			ConfigOperation configOp = new ConfigOperation(path);

			StringBuffer sb = new StringBuffer();
			// The loop stops above index 0 so that index 0 goes last with no trailing semicolon.
			for (int i = GlobalVar.BLACK_LIST.size() - 1; i > 0; i--) {
				sb.append(GlobalVar.BLACK_LIST.get(i) + ";");
			}
			if (GlobalVar.BLACK_LIST.size() > 0) {
				sb.append(GlobalVar.BLACK_LIST.get(0));
			}

			configOp.setValue("blacklist", sb.toString());

			configOp.saveFile();

		} catch (ConfigurationException ex) {
			ex.printStackTrace();
		}

	}

	private static void errorHappen() {
		UtilityConfig.creatFile(path, UtilityConfig.file);
	}

}
