package mp3;

/**
 * One MPEG audio frame: its header and its bytes, header included.
 */
public class Mp3Frame {

    private final FrameHeader header;
    private final byte[] bytes;

    public Mp3Frame(FrameHeader header, byte[] bytes) {
        this.header = header;
        this.bytes = bytes;
    }

    public FrameHeader getHeader() {
        return header;
    }

    public int getSize() {
        return bytes.length;
    }

    /** A frame is corrupt when it holds fewer bytes than its header announces. */
    public boolean isCorrupt() {
        return bytes.length != header.getFrameSize();
    }

    /**
     * The frame count of a Xing/Info (or VBRI) header carried by this frame, or -1 when it
     * carries none.
     */
    public int getNumberOfFrames() {
        int xing = 4 + header.getSideInfoSize();
        if (matches(xing, "Xing") || matches(xing, "Info")) {
            int flags = readInt(xing + 4);
            if ((flags & 1) != 0 && xing + 12 <= bytes.length) {
                return readInt(xing + 8);
            }
            return -1;
        }
        if (matches(36, "VBRI") && 36 + 18 <= bytes.length) {
            return readInt(36 + 14);
        }
        return -1;
    }

    private boolean matches(int offset, String id) {
        if (offset + 8 > bytes.length) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (bytes[offset + i] != id.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private int readInt(int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * The three header bytes after the 0xff sync byte.
     */
    public static class FrameHeader {
        public static final int MPEG1 = 3;
        public static final int MPEG2 = 2;
        public static final int MPEG25 = 0;

        private static final int[][] BITRATES = {
                // MPEG 1: layer I, II, III
                {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                // MPEG 2 and 2.5: layer I, then II and III
                {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
        };
        private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

        private final int version;
        private final int layer;
        private final int bitrate;
        private final int sampleRate;
        private final int padding;
        private final int channelMode;

        public FrameHeader(int b1, int b2, int b3) throws Mp3FormatException {
            if ((b1 & 0xe0) != 0xe0) {
                throw new Mp3FormatException("No frame sync");
            }
            version = (b1 >> 3) & 3;
            int layerBits = (b1 >> 1) & 3;
            if (version == 1) {
                throw new Mp3FormatException("Reserved MPEG version");
            }
            if (layerBits == 0) {
                throw new Mp3FormatException("Reserved layer");
            }
            layer = 4 - layerBits;
            int bitrateIndex = b2 >> 4;
            if (bitrateIndex == 0 || bitrateIndex == 15) {
                throw new Mp3FormatException("Free or bad bitrate");
            }
            int rateIndex = (b2 >> 2) & 3;
            if (rateIndex == 3) {
                throw new Mp3FormatException("Reserved sample rate");
            }
            int table = version == MPEG1 ? layer - 1 : (layer == 1 ? 3 : 4);
            bitrate = BITRATES[table][bitrateIndex] * 1000;
            sampleRate = SAMPLE_RATES[rateIndex] >> (version == MPEG1 ? 0 : version == MPEG2 ? 1 : 2);
            padding = (b2 >> 1) & 1;
            channelMode = (b3 >> 6) & 3;
        }

        /** Bits per second. */
        public int getBitrate() {
            return bitrate;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getLayer() {
            return layer;
        }

        public int getVersion() {
            return version;
        }

        public int getSamplesPerFrame() {
            if (layer == 1) {
                return 384;
            }
            return layer == 3 && version != MPEG1 ? 576 : 1152;
        }

        /** Frame length in bytes, header included. */
        public int getFrameSize() {
            if (layer == 1) {
                return (12 * bitrate / sampleRate + padding) * 4;
            }
            return getSamplesPerFrame() / 8 * bitrate / sampleRate + padding;
        }

        /** Playing time of one frame in milliseconds. */
        public int getDuration() {
            return Math.max(1, getSamplesPerFrame() * 1000 / sampleRate);
        }

        /** Playing time in milliseconds of length bytes of frames like this one. */
        public long getTotalDuration(long length) {
            return length * 8L * 1000L / bitrate;
        }

        int getSideInfoSize() {
            boolean mono = channelMode == 3;
            if (version == MPEG1) {
                return mono ? 17 : 32;
            }
            return mono ? 9 : 17;
        }

        /** Frames of one stream share version, layer and sample rate. */
        public boolean isCompatible(FrameHeader other) {
            return other != null && version == other.version && layer == other.layer && sampleRate == other.sampleRate;
        }
    }
}
