// Stand-in for the ExoPlayer 1.x API: builds and reads PSSH ('protection system specific header') boxes.
package com.google.android.exoplayer.extractor.mp4;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A PSSH box is: size (4), type "pssh" (4), version (1) and flags (3), the system id (16), for
 * version 1 a key id count (4) and the key ids (16 each), then the data size (4) and the data.
 */
public final class PsshAtomUtil {

    private static final int TYPE_PSSH = 0x70737368;

    private PsshAtomUtil() {
    }

    /**
     * Wraps scheme specific data into a version 0 PSSH box for the given system id.
     */
    public static byte[] buildPsshAtom(UUID uuid, byte[] data) {
        int size = 32 + data.length;
        ByteBuffer box = ByteBuffer.allocate(size);
        box.putInt(size);
        box.putInt(TYPE_PSSH);
        box.putInt(0);
        box.putLong(uuid.getMostSignificantBits());
        box.putLong(uuid.getLeastSignificantBits());
        box.putInt(data.length);
        box.put(data);
        return box.array();
    }

    /**
     * Returns the system id of a PSSH box, or null when the data is no valid PSSH box.
     */
    public static UUID parseUuid(byte[] atom) {
        ByteBuffer box = parse(atom);
        return box == null ? null : new UUID(box.getLong(12), box.getLong(20));
    }

    /**
     * Returns the data of a PSSH box, or null when it is no valid PSSH box or is for another system.
     */
    public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
        ByteBuffer box = parse(atom);
        if (box == null || !uuid.equals(new UUID(box.getLong(12), box.getLong(20)))) {
            return null;
        }
        int position = 28;
        if (box.get(8) > 0) {
            position += 4 + 16 * box.getInt(28);
        }
        byte[] data = new byte[box.getInt(position)];
        box.position(position + 4);
        box.get(data);
        return data;
    }

    /**
     * Checks the box header, version and lengths; returns the box or null.
     */
    private static ByteBuffer parse(byte[] atom) {
        if (atom == null || atom.length < 32) {
            return null;
        }
        ByteBuffer box = ByteBuffer.wrap(atom);
        int version = box.get(8);
        if (box.getInt(0) != atom.length || box.getInt(4) != TYPE_PSSH || version > 1) {
            return null;
        }
        int position = 28;
        if (version == 1) {
            long keyIds = box.getInt(28) & 0xFFFFFFFFL;
            if (keyIds > atom.length) {
                return null;
            }
            position += 4 + 16 * (int) keyIds;
            if (position + 4 > atom.length) {
                return null;
            }
        }
        long dataSize = box.getInt(position) & 0xFFFFFFFFL;
        return position + 4 + dataSize == atom.length ? box : null;
    }
}
