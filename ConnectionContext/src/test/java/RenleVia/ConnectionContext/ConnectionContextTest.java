/*
 * Checks that a ConnectionContext comes back from a Thrift binary round trip, a Thrift compact
 * round trip and a Java serialization round trip with equal fields and all four fields set. In
 * each case rawBody comes back null.
 */
package RenleVia.ConnectionContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.junit.Test;

public class ConnectionContextTest {

    /**
     * The large positive long and the negative long make the round trips cover values wider than
     * 32 bits and signed values. rawBody gets content so that losing it is visible.
     */
    private static ConnectionContext sample() {
        ConnectionContext context = new ConnectionContext(true, 1234567890123L, -42L, true);
        context.setRawBody(new byte[] {1, 2, 3});
        return context;
    }

    /**
     * The same factory serializes and deserializes. The copy starts as an empty instance, so every
     * field set on it must have come from the bytes.
     */
    private static ConnectionContext roundTrip(ConnectionContext context, TProtocolFactory factory) throws Exception {
        byte[] bytes = new TSerializer(factory).serialize(context);
        ConnectionContext copy = new ConnectionContext();
        new TDeserializer(factory).deserialize(copy, bytes);
        return copy;
    }

    private static void assertSameFieldsWithoutRawBody(ConnectionContext expected, ConnectionContext copy) {
        // This passes even though expected still holds rawBody {1, 2, 3} and copy holds null, so
        // ConnectionContext.equals must leave rawBody out.
        assertEquals(expected, copy);
        // The isSet flags must come back as well as the values, so a field is not only correct by
        // default.
        assertTrue(copy.isSetReliable() && copy.isSetConnectionID() && copy.isSetInvokeID() && copy.isSetIsConnected());
        // rawBody is never put on the wire
        assertNull(copy.getRawBody());
    }

    @Test
    public void binaryRoundTrip() throws Exception {
        ConnectionContext context = sample();
        assertSameFieldsWithoutRawBody(context, roundTrip(context, new TBinaryProtocol.Factory()));
    }

    @Test
    public void compactRoundTrip() throws Exception {
        ConnectionContext context = sample();
        assertSameFieldsWithoutRawBody(context, roundTrip(context, new TCompactProtocol.Factory()));
    }

    @Test
    public void javaSerializationRoundTrip() throws Exception {
        ConnectionContext context = sample();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(context);
        // Closing flushes the object stream's buffered block data, so toByteArray then holds the
        // whole object.
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertSameFieldsWithoutRawBody(context, (ConnectionContext) in.readObject());
    }
}
