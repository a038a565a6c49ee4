package com.galtatix.homecloud;

import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.FileLinkList;
import com.galtatix.homecloud.etc.FileNode;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.network.UtilityNet;

import java.io.File;

public class PutFileListDaemon extends Thread {
	@SuppressWarnings("unused")
	private static final String TAG = "HomeCloud.PutFileListDaemon";
	
	private String mRequestPath;
	private String mDesIp;
	
	public PutFileListDaemon(String resPath, String desIp) {
		mRequestPath = resPath;
		mDesIp = desIp;
	}
	
	public void run() {
		File dir = new File(GlobalVar.ROOT_PATH + mRequestPath);
		File [] fileList = dir.listFiles();
		FileNode fnode;
		File file;
		Command com1;
		FileLinkList flist;
		int i, j;
		if (fileList != null) {
			com1 = new Command(536870944);
			com1.setIp(mDesIp);
			flist = new FileLinkList();
			flist.setIp(mDesIp);
			flist.setPacketNo( com1.getPacketNo() );
			for(i = 0, j = 0; i < fileList.length; i++, j++) {
				file = fileList[i];
				fnode = new FileNode();
						
				if (file.isFile()) {
					fnode.setFileNo(i);
					fnode.setFileName(file.getPath());
					fnode.setFileLen(file.length());
					fnode.setFileKind(GlobalConstant.IPMSG_REGULAR_FILE);
					flist.getFiles().add(fnode);
				} else if (file.isDirectory()) {
					fnode.setFileNo(i);
					fnode.setFileName(file.getPath());
					fnode.setFileLen(file.length());
					fnode.setFileKind(GlobalConstant.IPMSG_DIRECTORY);
					flist.getFiles().add(fnode);
				}
				
				if (j >= 10) {
					com1.setAdditional(mRequestPath + '\u0007' + flist.exportPacket());
					UtilityNet.sendUdpPacket(com1);
					com1 = new Command(536870944);
					com1.setIp(mDesIp);
					flist = new FileLinkList();
					flist.setIp(mDesIp);
					flist.setPacketNo( com1.getPacketNo() );
					j = 0;
				}
			}
			
			com1.setAdditional(mRequestPath + '\u0007' + flist.exportPacket());
			UtilityNet.sendUdpPacket(com1);
		}
	}
}
