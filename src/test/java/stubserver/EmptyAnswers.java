package stubserver;

import java.util.Map;

/** The servers' replacement answering every request with an empty body, as a failing server may. */
public class EmptyAnswers extends AppServers {

    public EmptyAnswers(int port) throws Exception {
        super(port, null);
    }

    @Override
    synchronized String[] route(String host, String path, Map<String, String> q) {
        return new String[]{"200 OK", "application/json", ""};
    }
}
