// Stand-in for the PC client (the desktop program the phone app serves, not part of this project): it does the PC's side of each job over the app's own protocols.
package pcclient;

import com.brirovel.screen.AppServer.Thrift.ClipboardMessage;
import com.brirovel.screen.AppServer.Thrift.FileChunk;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToComputer;
import com.brirovel.screen.AppServer.Thrift.FileTransferOptionToPhone;
import com.brirovel.screen.AppServer.Thrift.thriftService;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PcClient {
    static final String HOST = System.getProperty("phone.host", "localhost");
    static final int CHUNK = 64 * 1024;

    public static void main(String[] args) {
        String cmd = args.length > 0 ? args[0] : "";
        int rc;
        try {
            if (cmd.equals("put") && args.length == 2) {
                rc = put(open(), new File(args[1]));
            } else if (cmd.equals("get") && args.length == 2) {
                rc = get(open(), new File(args[1]));
            } else if (cmd.equals("clip")) {
                rc = clip(open(), args);
            } else if (cmd.equals("hello") && args.length == 1) {
                rc = hello();
            } else if (cmd.equals("audio") && args.length == 3) {
                rc = audio(new File(args[1]), Integer.parseInt(args[2]));
            } else if (cmd.equals("notes") && args.length == 2) {
                rc = notes(Integer.parseInt(args[1]));
            } else {
                System.out.println("usage: PcClient put <file or folder> | get <local folder> | clip [text...]"
                        + " | hello | audio <file.aac> <seconds> | notes <seconds>"
                        + "  (-Dphone.host=HOST, -Dwait.seconds=N for get)");
                rc = 1;
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
            rc = 1;
        }
        System.exit(rc);
    }

    static thriftService.Client open() throws Exception {
        TSocket socket = new TSocket(HOST, 19098);
        socket.open();
        return new thriftService.Client(new TBinaryProtocol(socket));
    }

    static FileTransferOptionToPhone msg(int id, String str, long num) {
        return new FileTransferOptionToPhone(id, str, num);
    }

    // Sends a file or a folder into the folder the phone is showing.
    static int put(thriftService.Client c, File src) throws Exception {
        if (!c.MessageToPhone(msg(9, "", 0))) {
            System.out.println("phone refused: its current folder is missing or not writable");
            return 1;
        }
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        long total = collect(src, dirs, files);
        Path base = src.getAbsoluteFile().toPath().getParent();
        c.MessageToPhone(msg(6, "", total));
        for (File d : dirs) {
            if (!c.MessageToPhone(msg(2, rel(base, d), 0))) {
                System.out.println("phone refused folder " + rel(base, d));
                return finish(c, 7);
            }
        }
        byte[] buf = new byte[CHUNK];
        for (File f : files) {
            String rel = rel(base, f);
            if (!c.MessageToPhone(msg(1, rel, 0))) {
                System.out.println("phone refused " + rel);
                return finish(c, 7);
            }
            long len = f.length();
            long off = 0;
            int n;
            try (InputStream in = new FileInputStream(f)) {
                do {
                    n = in.readNBytes(buf, 0, CHUNK);
                    FileChunk chunk = new FileChunk(ByteBuffer.wrap(Arrays.copyOf(buf, n)), Math.max(len - off - n, 0));
                    if (!c.StreamToPhone(chunk, rel, off, n)) {
                        if (c.CheckTransferState() == 8) {
                            System.out.println("stopped on the phone");
                            return finish(c, 8);
                        }
                        System.out.println("sending " + rel + " failed");
                        return finish(c, 7);
                    }
                    off += n;
                } while (n > 0 && off < len);
            }
            System.out.println("sent " + rel + " (" + off + " bytes)");
        }
        finish(c, 7);
        return 0;
    }

    // Ends a put: 7 (done) or 8 (stopped) closes the phone's progress dialog, 3 refreshes its list.
    static int finish(thriftService.Client c, int id) throws Exception {
        c.MessageToPhone(msg(id, "", 0));
        c.MessageToPhone(msg(3, "", 0));
        return 1;
    }

    static long collect(File f, List<File> dirs, List<File> files) {
        if (!f.isDirectory()) {
            files.add(f);
            return f.length();
        }
        dirs.add(f);
        File[] children = f.listFiles();
        long size = 0;
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                size += collect(child, dirs, files);
            }
        }
        return size;
    }

    static String rel(Path base, File f) {
        return base.relativize(f.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
    }

    // Waits for the files the user sends from the phone and saves them under dest.
    static int get(thriftService.Client c, File dest) throws Exception {
        long end = System.currentTimeMillis() + Long.getLong("wait.seconds", 60) * 1000;
        FileTransferOptionToComputer m;
        while ((m = c.GetPhoneMessage()).iOptionId != 6) {
            if (System.currentTimeMillis() > end) {
                System.out.println("nothing was sent from the phone");
                return 1;
            }
            Thread.sleep(200);
        }
        dest.mkdirs();
        while (m.iOptionId != 7) {
            if (!m.bHasMessage) {
                System.out.println("the phone's messages ended before the finish message");
                c.MessageToPhone(msg(7, "", 0));
                return 1;
            }
            if (m.iOptionId == 6) {
                c.MessageToPhone(msg(6, "", m.lParam1));
            } else if (m.iOptionId == 2) {
                new File(dest, m.strParam2).mkdirs();
            } else if (m.iOptionId == 4 && !receive(c, m, new File(dest, m.strParam2))) {
                System.out.println("stopped on the phone");
                c.MessageToPhone(msg(8, "", 0));
                return 1;
            }
            m = c.GetPhoneMessage();
        }
        c.MessageToPhone(msg(7, "", 0));
        return 0;
    }

    // Fetches one file chunk by chunk, asking each time for at most what is left of it;
    // false if the user pressed stop on the phone.
    static boolean receive(thriftService.Client c, FileTransferOptionToComputer m, File out) throws Exception {
        long left = m.lParam1;
        try (OutputStream os = new FileOutputStream(out)) {
            do {
                if (c.CheckTransferState() == 8) {
                    return false;
                }
                int size = (int) Math.min(CHUNK, left);
                FileChunk chunk = c.StreamToComputer(m.strParam1, m.lParam1 - left, size);
                if (chunk.getData().length != size) {
                    // the phone answers "Transfer Error" when it cannot read the file
                    System.out.println("phone could not read " + m.strParam1);
                    return true;
                }
                os.write(chunk.getData());
                left = chunk.lRemainSize;
            } while (left > 0);
        }
        if (c.CheckTransferState() == 8) {
            return false;
        }
        System.out.println("received " + m.strParam2 + " (" + m.lParam1 + " bytes)");
        return true;
    }

    static int clip(thriftService.Client c, String[] args) throws Exception {
        if (args.length > 1) {
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            c.SyncClipboardToPhone(new ClipboardMessage(1, text));
            System.out.println("sent");
            return 0;
        }
        ClipboardMessage answer = c.SyncClipboardToPhone(new ClipboardMessage(0, ""));
        System.out.println(answer.iOptionId == 2 ? answer.strClipboard : "(phone clipboard unchanged)");
        return 0;
    }

    // Hand-shake: the phone stores this PC's address and answers with its model name.
    static int hello() throws Exception {
        try (Socket s = new Socket(HOST, 9092)) {
            s.setSoTimeout(10000);
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            System.out.println(r.readLine());
        }
        return 0;
    }

    // Records the phone's ADTS AAC stream for some seconds.
    static int audio(File out, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        long count = 0;
        byte[] buf = new byte[8192];
        try (Socket s = new Socket(HOST, 9095); OutputStream os = new FileOutputStream(out)) {
            InputStream in = s.getInputStream();
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                s.setSoTimeout((int) left);
                int n;
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (n < 0) {
                    break;
                }
                os.write(buf, 0, n);
                count += n;
            }
        }
        System.out.println(count + " bytes");
        return 0;
    }

    // Prints the notification lines the phone sends to this PC.
    static int notes(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        try (ServerSocket server = new ServerSocket(12393)) {
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                server.setSoTimeout((int) left);
                try (Socket s = server.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((left = end - System.currentTimeMillis()) > 0) {
                        s.setSoTimeout((int) left);
                        if ((line = r.readLine()) == null) {
                            break;
                        }
                        System.out.println(line);
                    }
                } catch (SocketTimeoutException e) {
                    break;
                }
            }
        }
        return 0;
    }
}
