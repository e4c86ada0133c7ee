// Stand-in for the ZX vendor SDK (gamepad.core internals), written from the project's callers; not the maker's code.
package gamepad.core.device.model;

import java.util.Arrays;

/**
 * Collects the payload of one reply that arrives in several packets. The first packet announces
 * the total length; DeviceDataParser appends each fragment at the count received so far and treats
 * the reply as complete once receivedLength reaches totalLength.
 */
public class ResponseBuffer {
    /** The reply bytes (0..255), sized to totalLength. */
    public int[] data = new int[0];
    /** Bytes received so far, counting every appended fragment in full. */
    public int receivedLength;
    /** Bytes the reply announced. */
    public int totalLength;

    public ResponseBuffer() {
    }

    /**
     * Sets the announced length and sizes data to it, keeping bytes already stored that still fit.
     * A negative length counts as 0.
     */
    public void setTotalLength(int length) {
        totalLength = Math.max(0, length);
        data = Arrays.copyOf(data, totalLength);
    }

    /**
     * Stores fragment at offset and counts it as received. Bytes beyond totalLength are not stored,
     * so a first fragment longer than the announced length completes the buffer without overflow.
     */
    public void append(int offset, int[] fragment) {
        if (fragment == null) {
            return;
        }
        if (offset < 0) {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
        int fit = Math.max(0, Math.min(fragment.length, totalLength - offset));
        if (fit > 0) {
            System.arraycopy(fragment, 0, data, offset, fit);
        }
        receivedLength = offset + fragment.length;
    }
}
