package soundfile;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;

/**
 * An audio file decoded to 16-bit PCM, with one gain value per frame of SAMPLES_PER_FRAME samples
 * for drawing a waveform. Frames in this class and in WaveformView are those gain frames; the
 * player works on sample frames (getNumFrames).
 */
public class AudioSource {

    public static final int SAMPLES_PER_FRAME = 1024;

    public interface ProgressListener {
        /** Returns false to stop reading. */
        boolean publishFrameProgress(double fractionComplete);
    }

    public static class SoundFileException extends Exception {
        public SoundFileException(String message) {
            super(message);
        }
    }

    private final String fileType;
    private final int sampleRate;
    private final int channels;
    private final int fileSize;
    private final ShortBuffer samples;
    private final int numSamples;
    private final int[] frameGains;

    private AudioSource(String fileType, int sampleRate, int channels, int fileSize, ShortBuffer samples) {
        this.fileType = fileType;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.fileSize = fileSize;
        this.samples = samples;
        this.numSamples = samples.limit() / channels;
        int frames = (numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        frameGains = new int[frames];
        for (int f = 0; f < frames; f++) {
            int peak = 0;
            int end = Math.min(numSamples, (f + 1) * SAMPLES_PER_FRAME);
            for (int s = f * SAMPLES_PER_FRAME; s < end; s++) {
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    sum += Math.abs(samples.get(s * channels + c));
                }
                peak = Math.max(peak, sum / channels);
            }
            // Gains are kept on a 0..255 scale.
            frameGains[f] = (int) Math.sqrt(peak) * 255 / 182;
        }
    }

    /** Wraps PCM already in memory (interleaved by channel). */
    public static AudioSource fromPcm(short[] pcm, int sampleRate, int channels) {
        return new AudioSource("raw", sampleRate, channels, pcm.length * 2, ShortBuffer.wrap(pcm));
    }

    /** Decodes the whole file; stops with null when the listener returns false. */
    public static AudioSource create(String path, ProgressListener listener) throws IOException, SoundFileException {
        File file = new File(path);
        if (!file.exists()) {
            throw new java.io.FileNotFoundException(path);
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? name.substring(dot + 1) : "";
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format = null;
        int track = -1;
        int rate;
        int channelCount;
        long durationUs;
        MediaCodec codec;
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    format = f;
                    track = i;
                    break;
                }
            }
            if (format == null) {
                extractor.release();
                throw new SoundFileException("No audio track found in " + path);
            }
            extractor.selectTrack(track);
            rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }
        ByteBuffer pcm = ByteBuffer.allocate(1 << 20).order(ByteOrder.nativeOrder());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        try {
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            if (listener != null && durationUs > 0
                                    && !listener.publishFrameProgress(Math.min(1.0, extractor.getSampleTime() / (double) durationUs))) {
                                return null;
                            }
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    if (info.size > 0) {
                        ByteBuffer buffer = codec.getOutputBuffer(out);
                        if (pcm.remaining() < info.size) {
                            ByteBuffer bigger = ByteBuffer.allocate(Math.max(pcm.capacity() * 2, pcm.position() + info.size))
                                    .order(ByteOrder.nativeOrder());
                            pcm.flip();
                            bigger.put(pcm);
                            pcm = bigger;
                        }
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        pcm.put(buffer);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    rate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }
        } finally {
            codec.stop();
            codec.release();
            extractor.release();
        }
        pcm.flip();
        ShortBuffer shorts = pcm.asShortBuffer();
        short[] copy = new short[shorts.remaining()];
        shorts.get(copy);
        if (copy.length == 0) {
            throw new SoundFileException("No audio decoded from " + path);
        }
        return new AudioSource(type, rate, channelCount, (int) file.length(), ShortBuffer.wrap(copy));
    }

    public String getFileType() {
        return fileType;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** Samples per channel: the player's frames. */
    public int getNumFrames() {
        return numSamples;
    }

    public int getNumGainFrames() {
        return frameGains.length;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getAvgBitrateKbps() {
        if (numSamples == 0) {
            return 0;
        }
        double seconds = numSamples / (double) sampleRate;
        return (int) (fileSize * 8.0 / seconds / 1000);
    }

    public ShortBuffer getSamples() {
        ShortBuffer copy = samples.duplicate();
        copy.rewind();
        return copy;
    }

    private short[] slice(int startFrame, int numFrames) {
        int from = Math.max(0, Math.min(numSamples, startFrame * SAMPLES_PER_FRAME));
        int to = Math.max(from, Math.min(numSamples, (startFrame + numFrames) * SAMPLES_PER_FRAME));
        short[] out = new short[(to - from) * channels];
        ShortBuffer src = getSamples();
        src.position(from * channels);
        src.get(out);
        return out;
    }

    /** Writes the gain frames [startFrame, startFrame + numFrames) as 16-bit PCM WAV. */
    public void writeWavFile(File outFile, int startFrame, int numFrames) throws IOException {
        short[] pcm = slice(startFrame, numFrames);
        int dataSize = pcm.length * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        ByteBuffer data = ByteBuffer.allocate(dataSize).order(ByteOrder.LITTLE_ENDIAN);
        data.asShortBuffer().put(pcm);
        try (FileOutputStream out = new FileOutputStream(outFile)) {
            out.write(header.array());
            out.write(data.array());
        }
    }

    /** Encodes the gain frames [startFrame, startFrame + numFrames) as AAC in an M4A file. */
    public void writeFile(File outFile, int startFrame, int numFrames) throws IOException {
        short[] pcm = slice(startFrame, numFrames);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer muxer;
        try {
            muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            codec.stop();
            codec.release();
            throw e;
        }
        int track = -1;
        int offset = 0;
        boolean inputDone = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in).order(ByteOrder.nativeOrder());
                        buffer.clear();
                        int count = Math.min(pcm.length - offset, buffer.remaining() / 2);
                        long timeUs = (long) (offset / channels) * 1000000L / sampleRate;
                        if (count <= 0) {
                            codec.queueInputBuffer(in, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.asShortBuffer().put(pcm, offset, count);
                            offset += count;
                            codec.queueInputBuffer(in, 0, count * 2, timeUs, 0);
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    if (info.size > 0 && track >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }
}
