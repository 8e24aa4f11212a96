package id.co.belviria.postmaterial.connection;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BinaryCommandEncoderTest {
    @Test
    public void namedCommandIsLengthPrefixedWithStringAndFlag() {
        byte[] frame = BinaryCommandEncoder.encodeNamedCommand("BBCA", 1);
        assertArrayEquals(new byte[] {9, 9, 1, 0, 4, 'B', 'B', 'C', 'A', 1}, frame);
    }
}
