/*
 * An Android service that opens a TCP server on a background thread when it is created and serves
 * one PC at a time. Each accepted client gets a fresh AAC encoder and microphone recording until
 * encoding fails or mRunning is cleared. onDestroy clears mRunning and closes the server socket,
 * which ends both the capture loop and the blocked accept().
 */
package com.brirovel.screen.Audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;

import com.brirovel.screen.AppPort;
import com.brirovel.screen.Tools.MyLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Non-root audio: a PC that connects gets the microphone as ADTS AAC packets until it goes away
 * or the service stops.
 */
public class AudioService extends Service {

    private static final int SAMPLE_RATE = 44100;
    // One AAC frame: 1024 samples of 16-bit mono PCM.
    private static final int FRAME_BYTES = 1024 * 2;

    /**
     * Volatile because onDestroy writes it on the main thread while the server thread reads it in
     * both loops.
     */
    private volatile boolean mRunning;
    private ServerSocket mServerSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        mRunning = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    mServerSocket = new ServerSocket(AppPort.SERVER_PORT_AUDIO);
                    while (mRunning) {
                        Socket client = mServerSocket.accept();
                        // Blocks this thread for the whole stream, so a second PC waits in the
                        // accept backlog until this one finishes.
                        streamTo(client);
                        client.close();
                    }
                } catch (IOException e) {
                    MyLog.debug("Audio server ended: " + e.getMessage());
                }
            }
        }.start();
    }

    private void streamTo(Socket client) throws IOException {
        AACEncoder encoder = new AACEncoder(SAMPLE_RATE);
        // If the encoder cannot be created, the caller closes the client with nothing sent.
        if (!encoder.createEncoder()) {
            return;
        }
        // The record buffer must hold at least one frame: a device minimum of 3584 bytes is used
        // as is, but a minimum of 1024 gives way to the 2048-byte frame.
        int bufferSize = Math.max(FRAME_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        OutputStream os = client.getOutputStream();
        byte[] buffer = new byte[FRAME_BYTES];
        encoder.start();
        record.startRecording();
        while (mRunning) {
            int read = record.read(buffer, 0, buffer.length);
            // Reads that return zero or an error code are skipped without ending the loop; only an
            // encoder failure or mRunning going false stops streaming.
            if (read > 0 && encoder.encode(buffer, read, os) == encoder.ENCODER_FAILED) {
                break;
            }
        }
        record.stop();
        record.release();
        encoder.stop();
    }

    @Override
    public void onDestroy() {
        // Cleared first so the capture loop in streamTo exits at its next read.
        mRunning = false;
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
            MyLog.debug(e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
