// Stand-in for Tauri's Android plugin API, which is not served: only what this app's plug-ins use.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Invoke {
    public final JsonMapper jsonMapper = new JsonMapper();
    public final String argsJson;
    // The host reads which of the two happened: the data resolved, or the rejection message.
    public volatile JSObject resolved;
    public volatile String rejected;

    public Invoke(String argsJson) {
        this.argsJson = argsJson;
    }

    public void resolve(JSObject data) {
        resolved = data;
    }

    /**
     * The code argument is dropped here; Tauri's Invoke passes it back to the caller with the
     * message.
     */
    public void reject(String message, String code) {
        rejected = String.valueOf(message);
    }

    public static final class JsonMapper {
        private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        public <T> T readValue(Class<T> type, String json) {
            try {
                return mapper.readValue(json, type);
            } catch (Exception error) {
                throw new IllegalArgumentException(error);
            }
        }
    }
}
