// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: reads MP3 (MPEG audio)
// only, working out a constant-bitrate duration from the first frame header.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    /**
     * Bitrates in kbit/s by bitrate index 1 to 14: MPEG-1 layers I, II and III, then MPEG-2 and
     * 2.5 layer I, then their layers II and III.
     */
    private static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    @Override
    public long readDurationMs(DataSource source, long length) throws IOException {
        byte[] buffer = new byte[4096];
        int read = fill(source, buffer, 0);
        // base is the offset of buffer[0] in the data; the search for a frame starts at from.
        long base = 0;
        int from = 0;
        if (read >= 10 && buffer[0] == 'I' && buffer[1] == 'D' && buffer[2] == '3') {
            // An ID3v2 tag: a syncsafe size after the 10-byte header, and a footer when flagged.
            long tagEnd = 10 + ((buffer[6] & 0x7f) << 21 | (buffer[7] & 0x7f) << 14
                    | (buffer[8] & 0x7f) << 7 | (buffer[9] & 0x7f)) + ((buffer[5] & 0x10) != 0 ? 10 : 0);
            if (tagEnd <= read) {
                from = (int) tagEnd;
            } else {
                for (long skip = tagEnd - read; skip > 0; skip -= read) {
                    read = source.read(buffer, 0, (int) Math.min(skip, buffer.length));
                    if (read < 0) {
                        throw new EOFException("ID3 tag longer than the data");
                    }
                }
                base = tagEnd;
                read = fill(source, buffer, 0);
            }
        }
        for (int i = from; i + 2 < read; i++) {
            int kbps = bitrate(buffer[i], buffer[i + 1], buffer[i + 2]);
            if (kbps > 0) {
                // kbit/s are bits per ms.
                return length < 0 ? -1 : (length - base - i) * 8 / kbps;
            }
        }
        throw new IOException("No MPEG audio frame in the data");
    }

    /**
     * The bitrate of an MPEG audio frame header starting with these bytes, or 0 when they are none.
     */
    private static int bitrate(byte b0, byte b1, byte b2) {
        int version = (b1 >> 3) & 3;
        int layer = (b1 >> 1) & 3;
        int index = (b2 >> 4) & 15;
        if ((b0 & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || layer == 0
                || index == 0 || index == 15 || ((b2 >> 2) & 3) == 3) {
            return 0;
        }
        return BITRATES[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][index - 1];
    }

    private static int fill(DataSource source, byte[] buffer, int offset) throws IOException {
        while (offset < buffer.length) {
            int read = source.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                break;
            }
            offset += read;
        }
        return offset;
    }
}
