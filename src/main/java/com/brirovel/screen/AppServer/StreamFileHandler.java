/*
 * Moves files between the phone and a remote computer, confined to FileMgr.recent_file_dir.
 * MessageToPhone handles control requests that prepare a transfer (check or create a directory,
 * clear an upload target, start or end progress). StreamToComputer then reads chunks by offset and
 * StreamToPhone appends chunks, each adding to sendDataSize and posting a progress message to the
 * UI handler. All state is static, so every instance shares one handler, context, set of counters
 * and outgoing queue. A null handler, set by UnitStreamFileHandler, makes every operation fail or
 * return an empty answer.
 */
package com.brirovel.screen.AppServer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brirovel.screen.AppServer.Thrift.FileChunk;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToComputer;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToPhone;
import com.brirovel.screen.FileManager.FileMgr;
import com.brirovel.screen.Views.FileManagerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class StreamFileHandler {
	private static Handler mHandler;
	
    
    private static Context mCtx;
    
    public static final int MAX_MESSAGE_QUEUE = 20;
    
    
    
    /**
     * Sentinel held in totalDataSize: while it is set, CheckTransferState reports
     * TRANSFER_DATA_END_ID and MAKE_DIRECTION_ID requests are refused.
     */
    public static final int SHUT_DOWN_FILE_TRANSFER = -2;
    
    /**
     * Bytes moved in the current transfer. START_DOWNLOAD_PROGRESS_ID and
     * DOWNLOAD_PROGRESS_FINISHED_ID reset it, and it is compared with totalDataSize to decide when
     * a transfer is over.
     */
    public static long sendDataSize;
    
    public static long totalDataSize;  
    
    /**
     * Outgoing options handed out one per GetPhoneMessage call, oldest first.
     */
    public static Queue<FileTransferOptionToComputer> messageQueueToComputer = 
    		new LinkedBlockingQueue<FileTransferOptionToComputer>();
    
    public static int messageQueueCount = 0;
    
    /**
     * Option ids read from FileTransferOptionToPhone.iOptionId by MessageToPhone;
     * TRANSFER_DATA_END_ID is also the value CheckTransferState returns.
     */
    public static final int UPLOAD_NEW_FILE_ID = 1;
    public static final int MAKE_DIRECTION_ID = 2;
    public static final int REFRESH_FILELIST_ID = 3;
    public static final int DOWNLOAD_NEW_FILE_ID = 4;
    public static final int DOWNLOAD_NEW_FLODER_ID = 5;
    public static final int START_DOWNLOAD_PROGRESS_ID = 6;
    public static final int DOWNLOAD_PROGRESS_FINISHED_ID = 7;
    public static final int TRANSFER_DATA_END_ID = 8;
    public static final int CHECK_DIRECTION_AVAILABLE = 9;
    
    public StreamFileHandler() {
	}
    
	public StreamFileHandler(Context ctx, Handler handler) {
		mCtx = ctx;
		mHandler = handler;
		
	}
    
    public static void InitStreamFileHandler(Context ctx, Handler handler) {
		mCtx = ctx;
		mHandler = handler;
		
    }
    
    public static void UnitStreamFileHandler() {	
    	
    	mHandler = null;
	}
    
	public void SetContext(Context ctx) {
		mCtx = ctx;
	}
	
	public void SetHandler(Handler uiHandler) {
		mHandler = uiHandler;
	}
	
	/**
	 * Reads up to size bytes, starting at offset, from an existing file whose canonical path lies
	 * under the recent-file directory. Any other request, or a read failure, gives a chunk holding
	 * the text "Transfer Error" with a remaining size of 0.
	 */
	public FileChunk StreamToComputer(String fileName, long offset, int size)
    {
		FileChunk oFileData;
    	File downloadfile = new File(fileName);
    	
    	if(( mHandler != null) && downloadfile.exists() && isInsideDir(FileMgr.recent_file_dir + "/", fileName)){
    		try {
    			long filesize = downloadfile.length();
    			
    			byte[] bytes = new byte[size];

    			FileInputStream fis = new FileInputStream(downloadfile);
    			fis.skip(offset);
    			// A read at or past the end of the file returns -1, which is clamped to 0 so the
    			// buffer and counters stay valid.
    			int n = Math.max(fis.read(bytes), 0);
    			fis.close();
    			
    			sendDataSize += n;

    			ByteBuffer filedata = ByteBuffer.wrap(bytes, 0, n);
    			long remainsize;
    			
    			// Once more bytes than were announced have been sent, the remaining size is forced
    			// to 0. Otherwise, for a 1000-byte file with offset 800 and size 512, n is 200 and
    			// the remaining size is 1000 - 200 - 800 = 0.
    			if(sendDataSize > totalDataSize) {
    				remainsize = 0;
    			} else {
    				remainsize = filesize - n - offset;
    			}
    			
    			oFileData = new FileChunk(filedata, remainsize);
    			
    			Message message = Message.obtain();
    			message.what = FileManagerActivity.REFRESH_DOWNLOAD_PROGRESS;
    			mHandler.sendMessage(message);
    		} catch (IOException e) {
            	System.out.println("download file failed while read ");
            	String strMsgToClient = "Transfer Error";
            	
            	oFileData = new FileChunk(ByteBuffer.wrap(strMsgToClient.getBytes()), 0);

            	e.printStackTrace();
    		}
    	} else {
        	String strMsgToClient = "Transfer Error";
        	
        	oFileData = new FileChunk(ByteBuffer.wrap(strMsgToClient.getBytes()), 0);
        }

		return oFileData;
    }
    
	/**
	 * Appends size bytes of the chunk to fileName under the recent-file directory. Returns true
	 * while more data is expected. Returns false once sendDataSize exceeds totalDataSize, on an
	 * I/O error, for a path outside the directory, or when no handler is set.
	 */
	public boolean StreamToPhone(FileChunk oFileData, String fileName, long offset, int size) 
	{
		String curentpath;
		boolean flag = true;
		
    	if(mHandler == null) {
    		flag = false;
    	} else {
	    	try {
	    		curentpath = FileMgr.recent_file_dir;
	    		curentpath = curentpath + "/";
	
	    		curentpath = curentpath + fileName;

	    		if(!isInsideDir(FileMgr.recent_file_dir + "/", curentpath)) {
	    			return false;
	    		}
	
	    		// The file is opened in append mode, so chunks must arrive in order and an earlier
	    		// copy must be removed first, which UPLOAD_NEW_FILE_ID does.
	    		try (FileOutputStream fos = new FileOutputStream(curentpath,true)) {
	
		    		// The whole buffer capacity is copied, and size must not exceed it or write
		    		// throws IndexOutOfBoundsException.
		    		byte[] bytes = new byte[oFileData.data.capacity()];
		    		oFileData.data.get(bytes, 0, bytes.length);

		    		fos.write(bytes , 0 , size);
	    		}
	    		
	    		sendDataSize += size;
	    		
	    		Message message = Message.obtain();
    			message.what = FileManagerActivity.REFRESH_DOWNLOAD_PROGRESS;
    			mHandler.sendMessage(message);
    			
    			if(sendDataSize > totalDataSize) {
    				flag = false;
    			} else {
    				flag = true;
    			}
	
	    	}catch(IOException e) {
	        	System.out.println("streamtophoen catch IO exception");
	        	flag = false;
	    	}
    	}
		return flag;
	}
	

	/**
	 * Carries out one control request and returns whether it succeeded; every request fails when
	 * no handler is set.
	 */
	public boolean MessageToPhone(FileTransferOptionToPhone oComputerMessage)
	{
		boolean issuccess = false;
		String curentpath;
		
		curentpath = FileMgr.recent_file_dir;
		curentpath = curentpath + "/";
		
		if(mHandler == null) {
			issuccess = false;
		} else {
			switch (oComputerMessage.iOptionId) {
			// Checks the recent-file directory itself and posts a tip message to the UI when it is
			// missing or not writable.
			case CHECK_DIRECTION_AVAILABLE: {
												File currentdir = new File(curentpath);
												
												if(!currentdir.exists()) {
													System.out.println("zsw1 direction not exist");
													
													Message message = Message.obtain();
									    			message.what = FileManagerActivity.SHOW_TIP_MESSAGE;
									    			message.obj = "当前路径不存在";
									    			mHandler.sendMessage(message);
									    			
									    			issuccess = false;
												}else if(!currentdir.canWrite()) {
													Message message = Message.obtain();
													System.out.println("zsw1 direction can't write ");
									    			message.what = FileManagerActivity.SHOW_TIP_MESSAGE;
									    			message.obj = "当前路径不可写";
									    			mHandler.sendMessage(message);
									    			
									    			issuccess = false;
												} else {
													issuccess = true;
												}
										   }
										   break;
			// Starts a refresh unless one is already running, then loops until FileMgr.updating
			// clears before telling the UI to reload its list, so the calling thread is held for
			// the whole refresh.
			case REFRESH_FILELIST_ID : if(mCtx != null && mHandler != null){
										   FileMgr File_Mgr = FileMgr.getInstance(mCtx);

										   if(!File_Mgr.updating)
										   {
											   File_Mgr.updatefileManagerlist();
										   }

										   // wait until the file list refresh has finished
										   while(File_Mgr.updating == true)
										   {
										   }
										   Message message = Message.obtain();
										   message.what = FileManagerActivity.REFRESH_LISTVIEW_DATA;
										   mHandler.sendMessage(message);

										   issuccess = true;
									   }
										   break;
			// strParam is a path relative to the recent-file directory. An existing writable
			// directory counts as success, so repeating the request still succeeds, and mkdir
			// creates a single level only.
			case MAKE_DIRECTION_ID   :  if(totalDataSize != SHUT_DOWN_FILE_TRANSFER){
											curentpath = curentpath + oComputerMessage.strParam;
											
											File newdirection = new File(curentpath);
											if(!isInsideDir(FileMgr.recent_file_dir + "/", curentpath)) {
												issuccess = false;
											} else if(newdirection.exists()) {
												if(newdirection.isDirectory() && newdirection.canWrite()) {
													
													issuccess = true;
												} else {
													issuccess = false;
												}
											} else {
												issuccess = newdirection.mkdir();
											}
										}
										break;
			// An existing writable file is deleted so the appended chunks that follow start from
			// empty; a missing file succeeds without anything being created.
			case UPLOAD_NEW_FILE_ID  :  curentpath = curentpath + oComputerMessage.strParam;
										File newfile = new File(curentpath);
										if(!isInsideDir(FileMgr.recent_file_dir + "/", curentpath)) {
											issuccess = false;
										} else if(newfile.exists()) {
											if(newfile.isFile() && newfile.canWrite()) {
												newfile.delete();
												
												issuccess = true;
											} else {
												issuccess = false;
											}
										} else {
											issuccess = true;
										}
										
										break;
			case DOWNLOAD_NEW_FILE_ID:
										break;
			case DOWNLOAD_NEW_FLODER_ID:break;
			// lParam1 is the total byte size of the transfer about to start, and both counters are
			// reset before any chunk moves.
			case START_DOWNLOAD_PROGRESS_ID: {
												totalDataSize = oComputerMessage.lParam1;
												sendDataSize = 0;
												
												Message message = Message.obtain();
												message.what = FileManagerActivity.START_DOWNLOAD_PROGRESS;
												mHandler.sendMessage(message);
			
												issuccess = true;
											 }
											 break;
			case DOWNLOAD_PROGRESS_FINISHED_ID: {
													// With the total at -1 and the sent count at 0, the
													// next chunk finds sendDataSize above totalDataSize
													// and reports the transfer as over.
													totalDataSize = -1;
													sendDataSize = 0;
													
													Message message = Message.obtain();
													message.what = FileManagerActivity.CLOSE_DOWNLOAD_PROGRESS;
													mHandler.sendMessage(message);
													
													issuccess = true;
												}
												break;
			case TRANSFER_DATA_END_ID      : {
													Message message = Message.obtain();
													message.what = FileManagerActivity.CLOSE_DOWNLOAD_PROGRESS;
													mHandler.sendMessage(message);
													
													issuccess = true;
												}
			default:break;
			}
		}
		
		return issuccess;
	}
	
	/**
	 * Returns a placeholder option with id -1 and "EMPTY" strings when the queue is empty or no
	 * handler is set.
	 */
	public FileTransferOptionToComputer GetPhoneMessage()
	{
		FileTransferOptionToComputer oOption;
		
		if (mHandler == null || messageQueueToComputer.isEmpty()) {
			oOption = new FileTransferOptionToComputer(false, -1, "EMPTY","EMPTY", 0);	
		} else {
			oOption = messageQueueToComputer.poll();
		}
		
		return oOption;
		
	}
	
	public int CheckTransferState()
	{
		if (mHandler != null && totalDataSize == SHUT_DOWN_FILE_TRANSFER) {
			return TRANSFER_DATA_END_ID;
		}
		
		return 0;
	}

	/**
	 * Both paths are resolved canonically, which removes ".." segments, and then compared by
	 * prefix; any I/O error counts as outside. The trailing separator stops "/a/dir2" from
	 * matching "/a/dir". For dir "/x/recent/", the path "/x/recent/../etc" resolves to "/x/etc"
	 * and is rejected.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
