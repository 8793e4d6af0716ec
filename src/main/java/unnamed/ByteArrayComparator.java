/*
 * Compares two byte arrays; both arguments must be byte[] or the casts throw ClassCastException.
 */
package unnamed;

import java.util.Comparator;

public final class ByteArrayComparator implements Comparator {
    // Orders by length first, then byte by byte.
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        byte[] bArr = (byte[]) obj;
        byte[] bArr2 = (byte[]) obj2;
        // A shorter array always sorts first whatever its contents, so {9} comes before {0, 0}.
        if (bArr.length != bArr2.length) {
            return bArr.length - bArr2.length;
        }
        for (int i = 0; i < bArr.length; i++) {
            byte b = bArr[i];
            byte b2 = bArr2[i];
            // Bytes compare as signed values, so 0x80 (-128) sorts before 0x01.
            if (b != b2) {
                return b - b2;
            }
        }
        return 0;
    }
}
