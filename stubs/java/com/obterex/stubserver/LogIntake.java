// Stand-in for the SDK's log intake servers (RUM, BI): it takes newline-joined events posted with
// tag, timestamp, num and signature (md5 of "tag:timestamp:key"), answers 200 when they hold and
// an error status when not, and keeps the lines it accepted.
package com.obterex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogIntake implements HttpHandler {
    private final String tag;
    private final String key;
    public final List<String> lines = new CopyOnWriteArrayList<String>();

    public LogIntake(String tag, String key) {
        this.tag = tag;
        this.key = key;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServer.params(exchange.getRequestURI().getRawQuery());
        String body = StubServer.body(exchange);
        String[] events = body.isEmpty() ? new String[0] : body.split("\n");
        if (!tag.equals(query.get("tag"))) {
            StubServer.answer(exchange, 403, "unknown tag");
        } else if (!StubServer.md5(tag + ":" + query.get("timestamp") + ":" + key).equals(query.get("signature"))) {
            StubServer.answer(exchange, 403, "bad signature");
        } else if (!String.valueOf(events.length).equals(query.get("num"))) {
            StubServer.answer(exchange, 400, "num does not match the body");
        } else {
            Collections.addAll(lines, events);
            StubServer.answer(exchange, 200, "ok");
        }
    }
}
