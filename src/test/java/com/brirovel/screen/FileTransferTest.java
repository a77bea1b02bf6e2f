/*
 * Robolectric tests that start the main screen and its Thrift server, then open the file manager
 * on a temporary folder. They act as the PC client through a real Thrift socket or click the
 * screen directly. setUp builds a folder holding photos/inner.txt, b.txt (1536 bytes) and c.txt (3
 * bytes), and waits until the listing shows them; every test relies on that starting state.
 * Helpers read the shared FileMgr lists, build rows through the screen's adapter and find the
 * progress or tip dialog on screen. tearDown closes the client socket before stopping the server.
 */
package com.brirovel.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovel.screen.AppServer.StreamFileHandler;
import com.brirovel.screen.AppServer.Thrift.ClipboardMessage;
import com.brirovel.screen.AppServer.Thrift.FileChunk;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToComputer;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToPhone;
import com.brirovel.screen.AppServer.Thrift.thriftService;
import com.brirovel.screen.AppServer.ThriftServer;
import com.brirovel.screen.FileManager.FileInfo;
import com.brirovel.screen.FileManager.FileMgr;
import com.brirovel.screen.Views.FileManagerActivity;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 7-12: the file manager shown, and the PC client calling the phone's Thrift server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * The chunk size the PC side uses in these tests; 150000 bytes take three chunks of 65536,
     * 65536 and 18928.
     */
    private static final int CHUNK = 64 * 1024;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private FileManagerActivity screen;
    private FileMgr mgr;
    private File root;
    private TSocket socket;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshAppConfig();
        // Granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        root = temp.newFolder("shown");
        write("photos/inner.txt", 10);
        write("b.txt", 1536);
        write("c.txt", 3);
        // Set before the main screen starts, so the file screen opens on the temporary folder
        // instead of external storage.
        FileMgr.recent_file_dir = root.getPath();
        main = TestSupport.startMainScreen();
        // The PC calls need the server listening, so setup waits on its running flag before going
        // on.
        TestSupport.waitFor(() -> ThriftServer.ThriftServerIsRunning);
        screen = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
        mgr = FileMgr.getInstance(screen);
        // Drops the intents started during setup, so entriesOpenByType sees only those its own
        // clicks start.
        shadowOf(app).clearNextStartedActivities();
        // Waits because the listing may still be loading; folders come first, then files by name.
        TestSupport.waitFor(() -> names().equals(Arrays.asList("photos", "b.txt", "c.txt")));
    }

    @After
    public void tearDown() throws Exception {
        if (socket != null) {
            socket.close();
        }
        // The server is stopped after the socket is closed, and the next test's setUp starts the
        // main screen again.
        TestSupport.stopThriftServer(main);
    }

    private byte[] write(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Each byte depends on both index and size, so files of different sizes differ and a
        // misplaced byte shows in the array comparison; size 3 gives 3, 34, 65.
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + size);
        }
        File file = new File(root, name);
        // Makes the parent folders so that nested names such as photos/inner.txt work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    private thriftService.Client pc() throws Exception {
        // Kept in the field so tearDown closes it even when an assertion fails.
        socket = TestSupport.openThriftSocket();
        return new thriftService.Client(new TBinaryProtocol(socket));
    }

    private static FileTransferOptionToPhone option(int id, String param, long size) {
        return new FileTransferOptionToPhone(id, param, size);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (FileInfo info : FileMgr.getInstance(app).fileinfo_list) {
            names.add(info.getName());
        }
        return names;
    }

    /** The list row of an entry, as the screen's adapter makes it. */
    private View row(String name) {
        ListView list = (ListView) screen.findViewById(R.id.lv_file_list);
        // Builds a fresh row for the entry's current index, so the list must already hold that
        // name when this is called.
        return list.getAdapter().getView(names().indexOf(name), null, list);
    }

    private void open(String name, String... expected) {
        row(name).performClick();
        TestSupport.waitFor(() -> names().equals(Arrays.asList(expected)));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    /** The percent that the progress dialog shows, null while it is not shown. */
    private static String progress() {
        // The progress dialog is told apart from the others because it contains progressBar1.
        Dialog dialog = shownDialogWith(R.id.progressBar1);
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.percent_progress)).getText().toString();
    }

    private static Dialog shownDialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing filters out dialogs that were already dismissed.
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static String tip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is an AlertDialog still on screen.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? shadowOf((AlertDialog) dialog).getMessage().toString() : null;
    }

    @Test
    public void pcUploadsIntoTheShownFolderOnly() throws Exception {
        thriftService.Client pc = pc();
        byte[] data = new byte[150000];
        Arrays.fill(data, (byte) 7);
        // The PC first asks whether the shown folder can take files, then announces the total
        // size, which makes the progress dialog appear.
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.CHECK_DIRECTION_AVAILABLE, "", 0)));
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.START_DOWNLOAD_PROGRESS_ID, "", data.length)));
        TestSupport.waitFor(() -> progress() != null);
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.MAKE_DIRECTION_ID, "new", 0)));
        // Names that climb out of the shown folder or need a missing parent are refused for
        // folders, new files and chunks alike; the check below confirms nothing was created next
        // to root.
        assertFalse(pc.MessageToPhone(option(StreamFileHandler.MAKE_DIRECTION_ID, "../out", 0)));
        assertFalse(pc.MessageToPhone(option(StreamFileHandler.MAKE_DIRECTION_ID, "missing/sub", 0)));
        assertFalse(pc.MessageToPhone(option(StreamFileHandler.UPLOAD_NEW_FILE_ID, "../out.bin", 0)));
        assertFalse(pc.StreamToPhone(new FileChunk(ByteBuffer.wrap(data, 0, 10), 0), "../out.bin", 0, 10));
        assertFalse(new File(root.getParentFile(), "out").exists() || new File(root.getParentFile(), "out.bin").exists());
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.UPLOAD_NEW_FILE_ID, "new/a.bin", 0)));
        // Sends the 150000 bytes as 65536, 65536 and 18928; the remaining size passed with each
        // chunk is what is left after it, such as 84464 after the first.
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            int size = Math.min(CHUNK, data.length - offset);
            assertTrue(pc.StreamToPhone(new FileChunk(ByteBuffer.wrap(data, offset, size), data.length - offset - size),
                    "new/a.bin", offset, size));
        }
        assertArrayEquals(data, Files.readAllBytes(new File(root, "new/a.bin").toPath()));
        // Every announced byte has arrived, so progress reads 100%; finishing closes the dialog
        // and a refresh lists the new folder first.
        TestSupport.waitFor(() -> "100%".equals(progress()));
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.DOWNLOAD_PROGRESS_FINISHED_ID, "", 0)));
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.REFRESH_FILELIST_ID, "", 0)));
        TestSupport.waitFor(() -> names().equals(Arrays.asList("new", "photos", "b.txt", "c.txt"))
                && progress() == null);

        // The user stops the next transfer on the phone.
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.START_DOWNLOAD_PROGRESS_ID, "", 20)));
        TestSupport.waitFor(() -> progress() != null);
        // The user presses stop on the phone; the PC then sees the transfer ended, and later
        // chunks and folder requests are refused.
        shownDialogWith(R.id.progressBar1).findViewById(R.id.shut_down_download).performClick();
        assertEquals(StreamFileHandler.TRANSFER_DATA_END_ID, pc.CheckTransferState());
        assertFalse(pc.StreamToPhone(new FileChunk(ByteBuffer.wrap(data, 0, 10), 10), "b.txt", 0, 10));
        assertFalse(pc.MessageToPhone(option(StreamFileHandler.MAKE_DIRECTION_ID, "late", 0)));
    }

    @Test
    public void pcDownloadsAFileChunkByChunk() throws Exception {
        byte[] data = write("big.bin", 150000);
        Files.write(temp.newFile("outside.txt").toPath(), new byte[] {1, 2});
        thriftService.Client pc = pc();
        // The announced total matches big.bin plus the 3 bytes of c.txt fetched below, so progress
        // reaches 100% only after both are read.
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.START_DOWNLOAD_PROGRESS_ID, "", data.length + 3)));
        // A file outside the shown folder is not sent.
        assertEquals("Transfer Error", new String(pc.StreamToComputer(root.getPath() + "/../outside.txt", 0, 2).getData(), "UTF-8"));
        // The PC asks a whole chunk each time: it gets what is left of the file, nothing at its end.
        FileChunk end = pc.StreamToComputer(new File(root, "c.txt").getPath(), 3, CHUNK);
        assertEquals(0, end.getData().length);
        assertEquals(0, end.lRemainSize);
        FileChunk small = pc.StreamToComputer(new File(root, "c.txt").getPath(), 0, CHUNK);
        assertEquals(3, small.getData().length);
        assertEquals(0, small.lRemainSize);
        byte[] got = new byte[0];
        long left = data.length;
        // Each request starts where the last one left off, and lRemainSize must shrink by one
        // chunk each time: 84464, 18928, then 0.
        while (left > 0) {
            FileChunk chunk = pc.StreamToComputer(new File(root, "big.bin").getPath(), data.length - left, CHUNK);
            got = concat(got, chunk.getData());
            assertEquals(Math.max(left - CHUNK, 0), chunk.lRemainSize);
            left = chunk.lRemainSize;
        }
        assertArrayEquals(data, got);
        TestSupport.waitFor(() -> "100%".equals(progress()));
        assertTrue(pc.MessageToPhone(option(StreamFileHandler.DOWNLOAD_PROGRESS_FINISHED_ID, "", 0)));
        TestSupport.waitFor(() -> progress() == null);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Copies a and then appends b; used to join the chunks in order.
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void sendQueuesCheckedEntriesForThePcOrClearsThemUntaken() throws Exception {
        // Checks one folder and one file; the folder's contents are expected in the queue as well.
        row("photos").findViewById(R.id.filemgr_checkbox).performClick();
        row("b.txt").findViewById(R.id.filemgr_checkbox).performClick();
        thriftService.Client pc = pc();
        click(R.id.filemgr_file_download);
        List<String> got = new ArrayList<>();
        // Drains the queue until the phone reports no message, flattening each entry to its id,
        // paths with root shown as ~, name and size.
        for (FileTransferOptionToComputer message; (message = pc.GetPhoneMessage()).bHasMessage; ) {
            got.add(message.iOptionId + " " + message.strParam1.replace(root.getPath(), "~") + " "
                    + message.strParam2 + " " + message.lParam1);
        }
        // Two entries carrying the total 1546 (10 + 1536) surround the folder, its file and the
        // top-level file, in that order.
        assertEquals(Arrays.asList("6 ~  1546", "2 ~/photos /photos " + new File(root, "photos").length(),
                "4 ~/photos/inner.txt /photos/inner.txt 10", "4 ~/b.txt /b.txt 1536", "7 ~  1546"), got);

        // Nobody takes the next batch: after a second it is dropped and the user is told.
        click(R.id.filemgr_file_download);
        // Waits until the untaken batch is dropped from the queue and a tip shows; -1 then means
        // nothing is pending.
        TestSupport.waitFor(() -> StreamFileHandler.messageQueueToComputer.isEmpty() && tip() != null);
        // Checks the tip by part of its wording, not by an id.
        assertTrue(tip().contains("电脑端"));
        assertEquals(-1, pc.GetPhoneMessage().iOptionId);
    }

    @Test
    public void clipboardSyncsBothWaysOnce() throws Exception {
        thriftService.Client pc = pc();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Text sent with 1 becomes the phone's clipboard, and that text is not echoed back: the
        // next poll with 0 answers 0.
        pc.SyncClipboardToPhone(new ClipboardMessage(1, "from the PC"));
        assertEquals("from the PC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0, pc.SyncClipboardToPhone(new ClipboardMessage(0, "")).iOptionId);
        // A change made on the phone comes back once, with 2 and its text, and the poll after that
        // answers 0 again.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "from the phone"));
        ClipboardMessage answer = pc.SyncClipboardToPhone(new ClipboardMessage(0, ""));
        assertEquals(2, answer.iOptionId);
        assertEquals("from the phone", answer.strClipboard);
        assertEquals(0, pc.SyncClipboardToPhone(new ClipboardMessage(0, "")).iOptionId);
    }

    @Test
    public void browsingFollowsFoldersCrumbsBackAndShortcuts() {
        // 1536 bytes show as 1.5 KB in the row's size view.
        assertEquals("1.5 KB", ((TextView) row("b.txt").findViewById(R.id.filemgr_file_size)).getText().toString());
        open("photos", "inner.txt");
        // Going back returns to root with its three entries.
        click(R.id.back_up_btn);
        TestSupport.waitFor(() -> FileMgr.recent_file_dir.equals(root.getPath()) && names().size() == 3);
        open("photos", "inner.txt");
        ViewGroup crumbs = (ViewGroup) screen.findViewById(R.id.direction_linearlayout);
        // One crumb per path level plus "/": getNameCount counts the levels below the root, so
        // /tmp/x/shown/photos has 4 names and 5 crumbs.
        TestSupport.waitFor(() -> crumbs.getChildCount() == new File(root, "photos").toPath().getNameCount() + 1);
        assertEquals("photos", ((TextView) ((ViewGroup) crumbs.getChildAt(crumbs.getChildCount() - 1)).getChildAt(0)).getText());
        // Clicking the second-to-last crumb opens the parent folder, which is root.
        crumbs.getChildAt(crumbs.getChildCount() - 2).performClick();
        TestSupport.waitFor(() -> names().equals(Arrays.asList("photos", "b.txt", "c.txt")));
        // The DCIM shortcut switches to /sdcard/DCIM, which is empty under the test.
        click(R.id.super_link_DCIM);
        TestSupport.waitFor(() -> FileMgr.recent_file_dir.equals("/sdcard/DCIM") && names().isEmpty());
    }

    @Test
    public void entriesOpenByType() throws Exception {
        for (String name : new String[] {"a.jpg", "b.png", "c.mp4", "d.mp3", "e.apk"}) {
            write(name, 1);
        }
        // Relisted by hand so that rows for the new files exist.
        mgr.updatefileManagerlist();
        List<String> opened = new ArrayList<>();
        for (String name : new String[] {"a.jpg", "b.png", "c.mp4", "d.mp3", "e.apk", "c.txt"}) {
            row(name).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Each click is recorded as its data URI and MIME type, or as "-" when no activity was
            // started, as happens for c.txt.
            opened.add(intent == null ? "-" : intent.getDataString().replace(root.getPath(), "~") + " " + intent.getType());
        }
        assertEquals(Arrays.asList("file://~/a.jpg image/*", "file://~/b.png image/*", "file://~/c.mp4 video/mp4",
                "file://~/d.mp3 audio/mp3", "file://~/e.apk application/vnd.android.package-archive", "-"), opened);
    }

    @Test
    public void selectDeleteCopyAndPaste() throws Exception {
        // Choose-all toggles: the first press checks every entry and the second clears them.
        click(R.id.filemgr_file_choose_all);
        for (FileInfo info : mgr.fileinfo_list) {
            assertEquals(1, info.fileCheckBoxState);
        }
        click(R.id.filemgr_file_choose_all);
        for (FileInfo info : mgr.fileinfo_list) {
            assertEquals(0, info.fileCheckBoxState);
        }

        // Copy a folder and a file, paste them into a folder whose name starts like the copied one.
        new File(root, "photos-backup").mkdir();
        mgr.updatefileManagerlist();
        row("photos").findViewById(R.id.filemgr_checkbox).performClick();
        row("b.txt").findViewById(R.id.filemgr_checkbox).performClick();
        click(R.id.filemgr_file_copy);
        open("photos-backup");
        click(R.id.filemgr_file_peste);
        // Both copied entries appear in photos-backup with their sizes intact.
        TestSupport.waitFor(() -> names().equals(Arrays.asList("photos", "b.txt")));
        assertEquals(10, new File(root, "photos-backup/photos/inner.txt").length());
        assertEquals(1536, new File(root, "photos-backup/b.txt").length());

        // A folder is not pasted into itself.
        click(R.id.back_up_btn);
        TestSupport.waitFor(() -> names().size() == 4);
        row("photos").findViewById(R.id.filemgr_checkbox).performClick();
        click(R.id.filemgr_file_copy);
        // Pasting photos into photos itself is refused with a tip, and nothing is created.
        open("photos", "inner.txt");
        click(R.id.filemgr_file_peste);
        TestSupport.waitFor(() -> tip() != null);
        assertTrue(tip().contains("子文件夹"));
        assertFalse(new File(root, "photos/photos").exists());

        click(R.id.back_up_btn);
        TestSupport.waitFor(() -> names().size() == 4);
        row("photos").findViewById(R.id.filemgr_checkbox).performClick();
        row("c.txt").findViewById(R.id.filemgr_checkbox).performClick();
        // Deleting removes the checked folder with its contents and the checked file, leaving
        // photos-backup and b.txt.
        click(R.id.filemgr_file_delete);
        TestSupport.waitFor(() -> names().equals(Arrays.asList("photos-backup", "b.txt")));
        assertFalse(new File(root, "photos").exists());
    }
}
