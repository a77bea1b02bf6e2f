/*
 * Implements the Thrift service by forwarding each call to a file-transfer handler and a clipboard
 * handler. Both delegates sit in static fields and are created by the no-argument constructor,
 * which ThriftServer uses. The two-argument constructor only stores the context and leaves the
 * delegates as they are.
 */
package com.brirovel.screen.AppServer;

import android.content.Context;
import android.os.Handler;

import com.brirovel.screen.AppServer.Thrift.ClipboardMessage;
import com.brirovel.screen.AppServer.Thrift.FileChunk;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToComputer;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToPhone;
import com.brirovel.screen.AppServer.Thrift.thriftService;

public class ThriftHandler implements thriftService.Iface  {
	
	
	/**
	 * Replaced on each no-argument construction, which also resets the clipboard handler's record
	 * of the last synced text.
	 */
	public static StreamFileHandler mStreamFileHandler;
	public static ClipboardSyncHandler mClipboardHandler;
	
	private Context mCtx;

	public ThriftHandler() {
		mStreamFileHandler = new StreamFileHandler();
		mClipboardHandler = new ClipboardSyncHandler();
    }
	
	public ThriftHandler(Context ctx,Handler handler) {
		mCtx = ctx;
    }

	@Override
	public FileChunk StreamToComputer(String fileName, long offset, int size) 
	{
		return mStreamFileHandler.StreamToComputer(fileName, offset, size);
	}

	@Override
	public boolean StreamToPhone(FileChunk oFileData, String fileName, long offset, int size) 
	{
		return mStreamFileHandler.StreamToPhone(oFileData, fileName, offset, size);
	}

	@Override
	public boolean MessageToPhone(
			FileTransferOptionToPhone oComputerMessage) {
		return mStreamFileHandler.MessageToPhone(oComputerMessage);
	}

	@Override
	public FileTransferOptionToComputer GetPhoneMessage() {
		return mStreamFileHandler.GetPhoneMessage();
	}

	@Override
	public int CheckTransferState() {
		return mStreamFileHandler.CheckTransferState();
	}

	@Override
	public int CheckClipboardState() {
		return mClipboardHandler.CheckClipboardState();
	}

	@Override
	public ClipboardMessage SyncClipboardToPhone(
			ClipboardMessage oClipboardToPhone) {
		return mClipboardHandler.SyncClipboardToPhone(oClipboardToPhone);
	}

    
}
