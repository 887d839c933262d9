package com.Valravia.SoundsRingtones;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * What is known of a track or a live stream's server.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /**
     * The one shared "nothing known" instance. Callers compare against it by identity, so every
     * failed lookup returns this very object.
     */
    public static TrackMetadata empty() { return EMPTY; }

    String songTitle = "";
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    public String getSongTitle() { return songTitle; }
    public int getServerStatus() { return serverStatus; }
    public int getCurrentListeners() { return currentListeners; }
    public int getUniqueListeners() { return uniqueListeners; }
    public int getPeakListeners() { return peakListeners; }
    public int getMaxListeners() { return maxListeners; }
    public int getBitrate() { return bitrate; }

    /**
     * Reads a RIFF WAVE file's own metadata: the song title from the INAM entry of its LIST/INFO
     * chunk, and the bitrate from its fmt chunk's byte rate. A file has no server, so the status
     * stays 0. Reading stops at the INFO list, which keeps a download from fetching the audio
     * data that follows it. A file with no song title gives empty(), so the dialog shows only
     * the playlist's title and description.
     */
    static TrackMetadata readWave(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        byte[] id = new byte[4];
        in.readFully(id);
        if (!"RIFF".equals(ascii(id, 0)))
            return EMPTY;
        in.readFully(id);
        in.readFully(id);
        if (!"WAVE".equals(ascii(id, 0)))
            return EMPTY;
        TrackMetadata metadata = new TrackMetadata();
        while (metadata.songTitle.length() == 0) {
            try {
                in.readFully(id);
            } catch (EOFException e) {
                break;
            }
            String chunk = ascii(id, 0);
            int size = Integer.reverseBytes(in.readInt());
            // Chunks are padded to an even length.
            int padded = size + (size & 1);
            if ("fmt ".equals(chunk) || "LIST".equals(chunk)) {
                byte[] body = new byte[padded];
                in.readFully(body);
                if ("fmt ".equals(chunk) && size >= 12) {
                    metadata.bitrate = littleEndian(body, 8) * 8 / 1000;
                } else if (size >= 4 && "INFO".equals(ascii(body, 0))) {
                    int p = 4;
                    while (p + 8 <= size) {
                        int length = Math.min(littleEndian(body, p + 4) & 0x7fffffff, size - p - 8);
                        if ("INAM".equals(ascii(body, p)))
                            metadata.songTitle = new String(body, p + 8, length, StandardCharsets.UTF_8)
                                    .replace("\u0000", "").trim();
                        p += 8 + length + (length & 1);
                    }
                }
            } else {
                // skipBytes may stop short of the chunk's end; a byte read then moves on, or
                // ends the file with an EOFException.
                while (padded > 0) {
                    int skipped = in.skipBytes(padded);
                    if (skipped <= 0) {
                        in.readByte();
                        skipped = 1;
                    }
                    padded -= skipped;
                }
            }
        }
        return metadata.songTitle.length() > 0 ? metadata : EMPTY;
    }

    private static String ascii(byte[] b, int p) {
        return new String(b, p, 4, StandardCharsets.US_ASCII);
    }

    private static int littleEndian(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }
}
