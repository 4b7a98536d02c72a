// Stand-in for the message bus that feeds the forwarder: one JSON value a line of a stream.
package input;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.lanretro.lib.msg.*;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;

import java.io.InputStream;
import java.util.*;

import org.slf4j.*;

import tools.jackson.core.JacksonException;

public class InputStub implements Source<Message> {

    private static final Logger logger = LoggerFactory.getLogger(InputStub.class);

    private final Scanner lines;
    private int lineNumber;

    public InputStub(InputStream input) {
        lines = new Scanner(input, UTF_8);
    }

    public Message take() {
        while (lines.hasNextLine()) {
            String line = lines.nextLine();
            byte[] json = line.getBytes(UTF_8);
            lineNumber++;
            Object value = null;
            try {
                value = Json.read(json);
            } catch (JacksonException e) {
                // skipped below
            }
            if (value instanceof Map) {
                return new Message(value, Map.of());
            } else if (value instanceof List) {
                return new MessageBatch(json);
            } else if (!line.isBlank()) {
                logger.warn("Skipped input line {}: not a JSON object or array", lineNumber);
            }
        }
        return null;
    }
}
