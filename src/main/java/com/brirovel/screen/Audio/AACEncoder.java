package com.brirovel.screen.Audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * An AAC encoder that writes ADTS framed packets.
 */
public class AACEncoder {
    /**
     * Status codes returned by encode(). ENCODER_FORMAT_CHANGE means that call wrote no packet to
     * the stream.
     */
    public final int ENCODER_SUCCESS = 0;
    public final int ENCODER_FORMAT_CHANGE = 1;
    public final int ENCODER_FAILED = -1;

    MediaCodec mCodec;
    MediaFormat mFormat;

    private int mSampleRate;
    private final int mChannelCount = 1;
    private final int mBitRate = 192*1000;
    private final int ADTS_HEADER_LEN = 7;
    private long prevOutputPTSUs = 0;

    /**
     * These ADTS header fields keep their defaults until the codec-config buffer is parsed,
     * whatever sample rate the constructor was given.
     */
    int mProfile = 2;   //AAClc
    int mFreqIdx = 4;   //44.1kHz
    int mChanCfg = 1;   //MPEG - 1 channel: front-center

    public AACEncoder(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * Must succeed, and start() must be called, before encode(). It returns false only when the
     * codec cannot be created.
     */
    public boolean createEncoder() {
        try {
            mCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

            mFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mSampleRate, mChannelCount);
            mFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannelCount);

            mCodec.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void start() {
        mCodec.start();
    }

    /**
     * Releases the codec. createEncoder() is needed again before another start().
     */
    public void stop() {
        mCodec.stop();
        mCodec.release();
        mCodec = null;
        mFormat = null;
    }

    /**
     * Returns null before createEncoder() or after stop(). After an INFO_OUTPUT_FORMAT_CHANGED it
     * reads the codec's output format.
     */
    public ByteBuffer getSpecBuffer() {
        return (mFormat == null ? null : mFormat.getByteBuffer("csd-0"));
    }

    /*
    * Encode audio data and write the resulting ADTS framed aac packets to os.
    * @param audioBuffer   Audio data to encode.
    * @param buffersize    Audio buffer size in bytes.
    * @param os            Stream that receives the aac packets.
    * @return Encode status: ENCODER_SUCCESS, ENCODER_FORMAT_CHANGE or ENCODER_FAILED.
    * */
    public int encode(byte[] audioBuffer, int buffersize, OutputStream os) {
        ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
        // Waits with no timeout for a free input buffer.
        int inputBufferIndex = mCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // Only the first buffersize bytes of the array are copied and queued to the codec.
            inputBuffer.put(audioBuffer, 0, buffersize);

            long ts = getPTSUs();
            mCodec.queueInputBuffer(inputBufferIndex, 0, buffersize, ts, 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // A timeout of 0 polls without waiting. A negative index means no output is ready, so the
        // drain loop is skipped.
        int outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);

        if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            mFormat = mCodec.getOutputFormat();
            return ENCODER_FORMAT_CHANGE;
        } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            /**
            a) AAC frame look like: [data], a ADTS header is added at every frames in demultiplexing procedure.
            b) in AAC-LC (low complexity) spec, XXX_Specific_Configs is empty.
                   Audio_Object_Type 5 bits
                   SamplingFrequencyIndex 4 bits
                   ChannelConfiguration  4 bits
                   rest bits is ignored.

            This is sample frequency index. The returned config byte-array is the same as the csd-0 buffer of the format to mux the encoded data into an MP4 container.
            values	Sample frequency in Hz
                   0x0 	96000
                   0x1 	88200
                   0x2 	64000
                   0x3 	48000
                   0x4 	44100
                   0x5 	32000
                   0x6 	24000
                   0x7 	22050
                   0x8 	16000
                   0x9 	12000
                   0xa 	11025
                   0xb 	8000
                   0xc	7350
                     */
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            // This buffer holds the AudioSpecificConfig, not audio. It is parsed for the ADTS
            // fields and released without being written.
            updateADTSParam(outputBuffer, bufferInfo);
            mCodec.releaseOutputBuffer(outputBufferIndex, false);
            return ENCODER_FORMAT_CHANGE;
        }

        while (outputBufferIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            // Leaves room for the 7-byte ADTS header in front of the raw frame. For example, a
            // 371-byte frame gives a 378-byte packet.
            byte[] outData = new byte[bufferInfo.size + ADTS_HEADER_LEN];

            // Limits the buffer to this frame's bytes before copying.
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

            addADTStoPacket(outData, outData.length);

            outputBuffer.get(outData, ADTS_HEADER_LEN, bufferInfo.size);
            outputBuffer.position(bufferInfo.offset);

            try {
                os.write(outData);
            } catch (IOException e) {
                e.printStackTrace();
                return ENCODER_FAILED;
            }

            mCodec.releaseOutputBuffer(outputBufferIndex, false);
            // Fetches the next ready frame without waiting. The loop ends when none is ready.
            outputBufferIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);
        }

        return ENCODER_SUCCESS;
    }

    private long getPTSUs() {
        long result = System.nanoTime() / 1000;
        // Keeps the timestamp from dropping below prevOutputPTSUs.
        if (result < prevOutputPTSUs)
            result += (prevOutputPTSUs - result);
        return result;
    }

    private void updateADTSParam(ByteBuffer encconfig, MediaCodec.BufferInfo bifferinfo) {
        // Reads the first two config bytes big-endian: a 5-bit object type, a 4-bit frequency
        // index and a 4-bit channel config. For example, 0x12 0x08 gives profile 2, index 4 and 1
        // channel.
        int config = ((encconfig.get(bifferinfo.offset) & 0xFF) << 8) | (encconfig.get(bifferinfo.offset + 1) & 0xFF);
        mProfile = (config >> 11) & 0x1F;
        mFreqIdx = (config >> 7) & 0x0F;
        mChanCfg = (config >> 3) & 0x0F;
    }

    /**
     * Add ADTS header at the beginning of each and every AAC packet.
     * This is needed as MediaCodec encoder generates a packet of raw
     * AAC data.
     *
     * Note the packetLen must count in the ADTS header itself.
     */
    private void addADTStoPacket(byte[] packet, int packetLen) {
        // fill in ADTS data
        packet[0] = (byte) 0xFF;
        // 0xFF then 0xF9 give the 12-bit sync word, MPEG-2 ID, layer 0 and no CRC, which is why
        // the header is a fixed 7 bytes.
        packet[1] = (byte) 0xF9;
        // ADTS stores the object type minus 1 in two bits. The channel config is split between
        // this byte and the next.
        packet[2] = (byte) (((mProfile-1)<<6) + (mFreqIdx<<2) +(mChanCfg>>2));
        // packetLen is a 13-bit field spread over bytes 3 to 5, so packets longer than 8191 bytes
        // do not fit. For 378 bytes with profile 2, index 4 and 1 channel, bytes 2 to 5 are 0x50,
        // 0x40, 0x2F and 0x5F.
        packet[3] = (byte) (((mChanCfg&3)<<6) + (packetLen>>11));
        packet[4] = (byte) ((packetLen&0x7FF) >> 3);
        // This 0x1F and the 0xFC below set buffer fullness to 0x7FF and mark one raw data block
        // per frame.
        packet[5] = (byte) (((packetLen&7)<<5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }
}
