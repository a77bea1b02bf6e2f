/*
 * Syncs text between the phone clipboard and a remote computer through SyncClipboardToPhone, which
 * either writes pushed text to the phone clipboard or, for any other request, returns phone text
 * that has changed. The static clipboard manager must be set by InitClipboardHandler or the
 * one-argument constructor before any sync does anything. clipboardRecord holds the last text
 * synced in either direction, so the same text is not sent back.
 */
package com.brirovel.screen.AppServer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.brirovel.screen.AppServer.Thrift.ClipboardMessage;
import com.brirovel.screen.MyApplication;

public class ClipboardSyncHandler {
	
	/**
	 * Longest text, in characters, that is sent to the computer.
	 */
	private final int CLIPBOARD_SIZE = 30000;
	
	/**
	 * Option ids carried in ClipboardMessage.iOptionId: a reply with nothing new, a push from the
	 * computer, and a reply carrying phone text.
	 */
	private final int NONE = 0;
	private final int CLIPBOARD_TO_PHONE = 1;
	private final int CLIPBOARD_TO_COMPUTER = 2;
	
	/**
	 * Static, so a manager set through InitClipboardHandler is also seen by instances built with
	 * the no-argument constructor.
	 */
	private static ClipboardManager mclipboardManager;
	
	private String clipboardRecord;
	
    private Context mCtx;
    
    public ClipboardSyncHandler() {
    	mCtx = MyApplication.getAppContext();
    	
    	System.out.println("zsw1 ClipboardSyncHandler");
	}
    
    public ClipboardSyncHandler(ClipboardManager clipboardManager) {
    	mCtx = MyApplication.getAppContext();
    	
    	mclipboardManager = clipboardManager;
    	
    	// The listener only logs copied text and changes no sync state.
    	mclipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener ()  
        {  
            public void onPrimaryClipChanged()  
            {  
                if (mclipboardManager.hasPrimaryClip()
                    && mclipboardManager.getPrimaryClip().getItemCount() > 0)
                {
                	CharSequence addedText =
                        mclipboardManager.getPrimaryClip().getItemAt(0).getText();
                	if (addedText != null) {
                		System.out.println("zsw1 copied text: " + addedText);
					}
                }
            }  
        });  
	}
	
	public static void InitClipboardHandler(ClipboardManager clipboardManager) {
		System.out.println("zsw1 InitClipboardHandler");
		mclipboardManager = clipboardManager;
	}
	
	public static void UnitClipboardHandler() {
		
	}
	
	public int CheckClipboardState() {
		System.out.println("zsw1 check clipboard state");
		
		return CLIPBOARD_TO_PHONE;
	}
	
    public ClipboardMessage SyncClipboardToPhone(ClipboardMessage oClipboardToPhone) {
    	// Default reply, returned as is when no manager is set, after a push, or when the phone
    	// has nothing new.
    	ClipboardMessage oClipboardToComputer = new ClipboardMessage(NONE, "Clipboard not changed");
    	
    	if (mclipboardManager != null) {
    		if (oClipboardToPhone.iOptionId == CLIPBOARD_TO_PHONE) {
    			System.out.println("zsw1 get clipboard message " + oClipboardToPhone.strClipboard);
    			
    			mclipboardManager.setPrimaryClip(ClipData
                        .newPlainText(null, oClipboardToPhone.strClipboard));
    			// Recording the pushed text makes the next pull see it as unchanged, so it is not
    			// echoed back.
    			clipboardRecord = oClipboardToPhone.strClipboard;
			} else {
				// Any option id other than CLIPBOARD_TO_PHONE counts as a pull, and the helper
				// fills the default reply in place.
				GetClipboardMessage(oClipboardToComputer);
			}
		}
    	
    	return oClipboardToComputer;
    }
    
    private Boolean GetClipboardMessage(ClipboardMessage oClipboardToComputer) {
    	boolean bRet = false;
    	
		if (mclipboardManager != null
				&& mclipboardManager.hasPrimaryClip()) {

			// Non-text clips (images, URIs) have no text
			CharSequence cliptext = mclipboardManager.getPrimaryClip()
					.getItemAt(0).getText();
			String clipboardtext = cliptext != null ? cliptext.toString() : null;

			System.out.println("zsw1 clipboard in phone is " + clipboardtext);

			// Only the first clip item is read; text of 30,001 characters leaves the reply as NONE
			// and the record unchanged, so it is checked again on the next pull.
			if (clipboardtext != null && !clipboardtext.equals(clipboardRecord)
					&& clipboardtext.length() <= CLIPBOARD_SIZE) {
				System.out.println("zsw1 clipboard in phone changed "
						+ clipboardtext);
				oClipboardToComputer.iOptionId = CLIPBOARD_TO_COMPUTER;
				oClipboardToComputer.strClipboard = clipboardtext;

				clipboardRecord = clipboardtext;
				bRet = true;
			} 
		} 
		
		return bRet;
    }
}
