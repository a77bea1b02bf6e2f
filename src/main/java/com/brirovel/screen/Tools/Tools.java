/*
 * Copies files from one path to another or from an open stream to a named file, and sends shell
 * commands to a root shell process. Each copy method reports success as a boolean instead of
 * throwing. The public path-based copy checks the source, handles an existing destination, creates
 * missing parent folders, then hands the work to the private File-to-File copy.
 */
package com.brirovel.screen.Tools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tools {
	/**
	 * Returns false if the source is not an existing regular file, if the destination exists and
	 * bOverlay is false, or if creating missing parent directories fails. When bOverlay is true,
	 * an existing destination is deleted before copying.
	 */
	public static boolean CopyFile(String strSrcFilePath, String strDestFilePath, boolean bOverlay) {
		boolean bRet = false;
		File fSrc = new File(strSrcFilePath);
		if (fSrc.exists() && fSrc.isFile()) {
			File fDest = new File(strDestFilePath);
			if (fDest.exists()) {
				if (bOverlay) {
					new File(strDestFilePath).delete();
				} else {
					return bRet;
				}
			}
			
			File fParent = fDest.getParentFile();
			if (fParent != null && fParent.exists() == false) {
				if (fParent.mkdirs()) {
					bRet = CopyFile(fSrc, fDest);
				}
			} else {
				bRet = CopyFile(fSrc, fDest);
			}
		}
		
		return bRet;
	}

	/**
	 * Reads in to end of stream in 3 MB chunks and truncates any existing destination file. Any
	 * exception leaves the result false. The caller keeps ownership of in and closes it.
	 */
	public static boolean CopyFile(InputStream in, String strDstFileName) {
		final int bufSize = 3 * 1024 * 1024;
		boolean bRet = false;

		try (DataOutputStream os = new DataOutputStream(new FileOutputStream(strDstFileName, false))) {
			byte[] buffer = new byte[bufSize];
			int nTempLen = in.read(buffer);
			while (nTempLen != -1) {
				os.write(buffer, 0, nTempLen);
				nTempLen = in.read(buffer);
			}

			bRet = true;
		} catch (Exception e) {	
			
		}

		return bRet;
	}
	
	private static boolean CopyFile(File fSrc, File fDest) {
		final int bufSize = 1024;
		boolean bRet = false;
		// The source is checked again here because this overload can be reached without the public
		// path checks.
		if (fSrc.exists()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(fSrc);
				out = new FileOutputStream(fDest);

				byte[] buffer = new byte[bufSize];
				int nTempLen = -1;
				while ((nTempLen = in.read(buffer)) != -1) {
					out.write(buffer, 0, nTempLen);
				}
				bRet = true;
			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			} finally {
				// Both streams are closed whether the copy succeeded or failed, and close errors
				// are ignored.
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {

				}
			}
		}
		
		return bRet;
	}

	/**
	 * Starts su and writes each command followed by a newline, then exit, to its standard input.
	 * It does not wait for the process or read its output or exit code, so this method does not
	 * report failures of the commands themselves.
	 */
	public static void runRootCMD(String[] cmds){

		DataOutputStream os = null;
		try {
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			for (String cmd : cmds) {
				os.writeBytes(cmd);
				os.writeBytes("\n");
			}
			os.writeBytes("exit\n");
			os.flush();
		} catch (IOException e) {
			MyLog.debug("Failed to run super mode cmd.");
			e.printStackTrace();
		} finally {
			try {
				if (os != null) os.close();
			} catch (IOException e) {

			}
		}
	}
}
