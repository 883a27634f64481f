/*
 * A few calls from Java into .NET, then the part a .NET host plays when it drives a Java object
 * through Gateway. Run from the project's root: mvn -B -q package -DskipTests exec:exec@example
 */
import com.melritia.Melritia;
import com.melritia.api.NException;
import com.melritia.api.NObject;
import com.melritia.api.keywords.NOut;
import com.melritia.internal.Commands;
import com.melritia.internal.Gateway;
import com.melritia.internal.KnownTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

public class Example {

    public static void main(String[] args) throws Exception {
        NObject builder = Melritia.New("System.Text.StringBuilder");
        builder.invoke("Append", "Hello from ");
        builder.invoke("Append", ".NET");
        System.out.println("StringBuilder.ToString(): " + builder.invoke("ToString"));
        // A static .NET method is reached through the NType that getType returns; the line prints
        // 7.
        System.out.println("Math.Max(3, 7): " + Melritia.getType("System.Math").invoke("Max", 3, 7));
        AtomicReference<Integer> parsed = new AtomicReference<>(0);
        // NOut wraps parsed so TryParse's out value can be read back with parsed.get(); done holds
        // the method's own boolean result.
        Object done = Melritia.getType("System.Int32").invoke("TryParse", "42", new NOut(parsed));
        System.out.println("Int32.TryParse(\"42\", out value): " + done + ", value " + parsed.get());
        try {
            // Parse cannot read this text, and the .NET failure reaches Java as an NException
            // carrying the .NET exception type name.
            Melritia.getType("System.Int32").invoke("Parse", "forty-two");
        } catch (NException e) {
            System.out.println(".NET exception: " + e.getExceptionTypeName() + ": " + e.getMessage());
        }

        // the .NET host's part: load a Java class, create an instance, call a method on it
        Gateway gateway = new Gateway();
        // The reply's first value comes back as an Integer that stands for the loaded class in the
        // createInstance request below.
        int type = (Integer) reply(gateway, Commands.loadClass, text(""), text("java.lang.StringBuilder"));
        // The class number plus one string builds the instance; the reply is the oid string that
        // the later requests use to name it.
        String oid = (String) reply(gateway, Commands.createInstance, number(type), text("Hello from Java"));
        // reverse changes the Java object kept under oid, so the toString call below sees the
        // reversed text; this reply is discarded.
        reply(gateway, Commands.invokeMethod, text(oid), text("reverse"));
        System.out.println("Host called StringBuilder.reverse(): " + reply(gateway, Commands.invokeMethod, text(oid), text("toString")));
    }

    // Sends one request in the host's layout and reads the first value of the reply.
    private static Object reply(Gateway gateway, Commands command, byte[]... entries) {
        // Request layout: one command byte, a big-endian four-byte count of entries, then each
        // entry's bytes back to back.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(command.getValue());
        request.write(ByteBuffer.allocate(4).putInt(entries.length).array(), 0, 4);
        for (byte[] entry : entries) {
            request.write(entry, 0, entry.length);
        }
        ByteBuffer reply = ByteBuffer.wrap((byte[]) gateway.processCommandBinary(request.toByteArray()));
        // Skips the reply's first byte and its value count, because only the first value is read.
        reply.get();
        reply.getInt();
        int length = reply.getInt();
        // A length of -8 marks a known type: the type byte and the four-byte length are skipped
        // and the value is read as an int.
        if (length == -8) {
            reply.get();
            reply.getInt();
            return reply.getInt();
        }
        // Otherwise length is the size of a type name, which is skipped; a four-byte length then
        // precedes the UTF-8 value.
        reply.position(reply.position() + length);
        byte[] value = new byte[reply.getInt()];
        reply.get(value);
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * String entry: the -8 marker, the systemString type byte, a four-byte byte count and the
     * UTF-8 bytes, so 9 header bytes; "reverse" takes 16 in all.
     */
    private static byte[] text(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(9 + bytes.length).putInt(-8).put(KnownTypes.systemString.getValue())
                .putInt(bytes.length).put(bytes).array();
    }

    /**
     * Int32 entry: -8, the systemInt32 type byte, length 4 and the value, 4 + 1 + 4 + 4 = 13
     * bytes.
     */
    private static byte[] number(int value) {
        return ByteBuffer.allocate(13).putInt(-8).put(KnownTypes.systemInt32.getValue()).putInt(4).putInt(value).array();
    }
}
