/*
 * Sends a firmware image to the keypad while the object is being constructed and reports the
 * outcome in errCode (0 for success, 1 for failure) and errMsg. The constructor picks the first
 * listed file whose name contains ".hex". packFirmwire splits that file into a length frame,
 * 1000-byte chunks and an empty closing frame. startUpdateDevice then sends each piece as an
 * UpdateFirmware command in order, stopping at the first failure.
 */
package com.welbera.keypos;

import android.util.Log;

import com.welbera.bluetooth.exception.CommException;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TmsSend {
	private final int PACKAGE_LENGTH = 1000;
	public String errMsg = "";
	public int errCode = 0;

	public TmsSend(BlueKeypos keypos, String folder) {
		List<String> mStrFileList = searchFile(folder);
		if (mStrFileList.isEmpty()) {
			errCode = 1;
			errMsg = "no file found";
			return ;
		}
		
		int i = 0;
		String filePath = null;
		while (i < mStrFileList.size() && mStrFileList.get(i).indexOf(".hex") == -1) i++;
		if (i < mStrFileList.size()) {
			filePath = folder + "/" + mStrFileList.get(i);
		}
		startUpdateDevice(keypos, filePath);
	}

	private List<String> searchFile(String filePath) {
		List<String> mStrFileList = new ArrayList<String>();
		File files = new File(filePath + "/");
		// listFiles returns null when the path is not a directory or an I/O error occurs, and that
		// case yields an empty list.
		File[] fileArray = files.listFiles();
		if (fileArray != null) {
			for (File file : fileArray) {
				mStrFileList.add(file.getName());
			}
			return mStrFileList;
		} else {
			return mStrFileList;
		}
	}
	
	private void startUpdateDevice(BlueKeypos keypos, String fileName) {
		List<byte[]> fileData = packFirmwire(fileName);
		if (fileData == null) {
			errCode = 1;
			errMsg = "pack firmware data fail";
			return ;
		}
	
		// For a 2500-byte file the list is: length frame, 1000, 1000, 500, empty frame. Index 0 is
		// sent as FirstPackage through execute, indexes 1 to 3 as OtherPackage, and index 4 as
		// LastPackage, with every index after 0 going through executeWithoutWake.
		for (int i = 0; i < fileData.size(); i++) {
			// An interrupt only cuts the 500 ms pause short, and sending still goes on.
			if (i == fileData.size() - 1) {
				try {  
					// 发送最后一包前稍作等待
					Thread.sleep(500);  
				} catch (InterruptedException e) {  
					e.printStackTrace();  
				}
			}

			Command cmd;
			if (i == 0) {
				cmd = new UpdateFirmware(UpdateFirmware.PackageState.FirstPackage, fileData.get(i));		
			} else if (i == fileData.size() -1) {
				cmd = new UpdateFirmware(UpdateFirmware.PackageState.LastPackage, fileData.get(i));		
			} else {
				cmd = new UpdateFirmware(UpdateFirmware.PackageState.OtherPackage, fileData.get(i));
			}

			// Any of the three caught exceptions ends the update at this package with errCode 1,
			// so later packages are never sent.
			try {
				if (i == 0)
					keypos.execute(cmd, 10);
				else
					keypos.executeWithoutWake(cmd, 10);
			} catch (CommException e) {
				Log.e("TmsSend", "TmsSend onFail: " + e.getErrorCode());
				errCode = 1;
				errMsg = "TmsSend onFail(CommException): " + e.getErrorCode();
				return;
			} catch (ContinueException e) {
				Log.e("TmsSend", "TmsSend onFail: data" );
				errCode = 1;
				errMsg = "TmsSend onFail(ContinueException)";
				return; 
			} catch (MyCommandException e) {
				Log.e("TmsSend", "TmsSend onFail: " + e.getErrorCode());
				errCode = 1;
				errMsg = "TmsSend onFail(MyCommandException): " + e.getErrorCode();
				return;
			}
		}
		// This is also reached for an empty file, whose list has no entries, so nothing is sent.
		errCode = 0;
		errMsg = "update success";
	}

	private byte[] packSendBuf(byte[] fp, int packCnt, int sndLen, boolean finishFlag) {
		byte[] sourceData = new byte[sndLen];
		byte[] resultData = null;
		int destPos = 0;
		// A packCnt of 0xffffffff, which is -1 as an int, marks the opening frame: nothing is
		// copied and a four-byte big-endian file length is written instead. Otherwise sndLen bytes
		// are copied from offset packCnt * 1000.
		if (packCnt != 0xffffffff) {
			System.arraycopy(fp, packCnt * PACKAGE_LENGTH, sourceData, 0, sndLen);
		}
		if (packCnt == 0xffffffff) {
			resultData = new byte[sourceData.length + 4];
			int length = fp.length & 0xffffffff;
			resultData[destPos++] = (byte) ((length >> 24) & 0xff);
			resultData[destPos++] = (byte) ((length >> 16) & 0xff);
			resultData[destPos++] = (byte) ((length >> 8) & 0xff);
			resultData[destPos++] = (byte) (length & 0xff);
		} else {
			resultData = new byte[sourceData.length];
		}
	
		System.arraycopy(sourceData, 0, resultData, destPos, sourceData.length);
		destPos += sourceData.length;
		return resultData;
	}

	private List<byte[]> packFirmwire(String filePath) {
		if (filePath == null) {
			return null;
		}
		List<byte[]> sndBufList = new ArrayList<byte[]>();
		try {
			// If the file could not be read, fp is null, and the resulting exception is caught
			// below, so errMsg set by getBytesFromFile is replaced by the caller's message.
			byte[] fp = getBytesFromFile(filePath);
			// The count rounds up, for example (2500 + 999) / 1000 = 3 chunks.
			int totalPackCnt = (fp.length + PACKAGE_LENGTH - 1) / PACKAGE_LENGTH;
			boolean finishFlag = false;
			int sndLen =PACKAGE_LENGTH;
			for (int packCnt = 0; packCnt < totalPackCnt; packCnt++) {
				if (packCnt == (totalPackCnt - 1)) {
					// The last chunk takes the remainder, for example 2500 - 2 * 1000 = 500.
					sndLen = (fp.length - packCnt * PACKAGE_LENGTH);
					finishFlag = true;
				}
				
				// 第一包时打包一个预操作帧
				if (packCnt == 0) {
					byte[] sndBuf = packSendBuf(fp, 0xffffffff, 0,finishFlag);
					sndBufList.add(sndBuf);
				}

				byte[] sndBuf = packSendBuf(fp, packCnt, sndLen,finishFlag);
				sndBufList.add(sndBuf);

				// 最后一包时打包一个发送完成帧
				if (finishFlag) {
					// A zero length copies nothing, so the closing frame is an empty array.
					sndBuf = packSendBuf(fp, packCnt, 0, finishFlag);
					sndBufList.add(sndBuf);
				}
			}

			return sndBufList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private byte[] getBytesFromFile(String fp) {
		File file = new File(fp);
		byte[] fileBytes = null;
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			fileBytes = new byte[in.available()];
			in.read(fileBytes);
			in.close();
		} catch (FileNotFoundException e) {
			errCode = 1;
			errMsg = fp + " not found";
			e.printStackTrace();
		} catch (IOException e) {
			errCode = 1;
			errMsg = fp + " IOException";
			e.printStackTrace();
		}
		return fileBytes;
	}
}
