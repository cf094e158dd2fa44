package oracle.rat.tfa.receiver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import oracle.rat.tfa.util.Output;

/**
 * Data a collector streams after its transferdata line: a header line "source:byteCount", then
 * exactly byteCount bytes of UTF-8 text. The constructor takes the whole block off the connection,
 * so the handler reads the next command only after it; the thread then hands the text to the
 * consumer.
 */
public class TransferData extends Thread {

    private final String source;
    private final String text;

    public TransferData(InputStream is) throws IOException
    {
        super("TransferDataThread");
        String header = readLine(is);
        int cut = header.lastIndexOf(':');
        int length = Integer.parseInt(header.substring(cut + 1).trim());
        this.source = header.substring(0, Math.max(cut, 0));
        byte[] data = is.readNBytes(length);
        if (data.length < length)
            throw new EOFException("transferdata: " + data.length + " of " + length + " bytes");
        this.text = new String(data, StandardCharsets.UTF_8);
    }

    public void run()
    {
        Output.printTrace("TransferData : " + text.length() + " characters from " + source, 3);
        ManageReceiver.submit(source, "data", text);
    }

    /** One line of the raw stream, read a byte at a time so no byte after it is taken. */
    static String readLine(InputStream is) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != '\n')
        {
            if (b < 0)
                throw new EOFException("end of stream in a header line");
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8).trim();
    }
}
