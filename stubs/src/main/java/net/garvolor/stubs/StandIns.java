/*
 * Runs a Kafka broker on port 9092 with topic y9logTopic and an HTTP server on 8081 answering CAS
 * login and ticket validation.
 */
package net.garvolor.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Stand-ins, not the real servers: a Kafka broker (spring-kafka-test's embedded one, localhost:9092) and a
 * plain CAS sign-in server (localhost:8081, no passwords) whose login issues a single-use ticket.
 */
public class StandIns {

    private static final Map<String, Map<String, String>> TICKETS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        new EmbeddedKafkaBroker(1, false, "y9logTopic").kafkaPorts(9092).afterPropertiesSet();
        HttpServer cas = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
        cas.createContext("/cas/login", exchange -> {
            Map<String, String> parameters = parameters(exchange);
            String service = parameters.remove("service");
            String ticket = "ST-" + UUID.randomUUID();
            TICKETS.put(ticket, parameters);
            exchange.getResponseHeaders().add("Location",
                service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        cas.createContext("/cas/p3/serviceValidate", exchange -> {
            // Unlike a CAS server, validation ignores the service parameter, and login checks no
            // credentials, taking the user and attributes from its query string.
            Map<String, String> attributes = TICKETS.remove(String.valueOf(parameters(exchange).get("ticket")));
            StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">");
            if (attributes == null) {
                xml.append("<cas:authenticationFailure code=\"INVALID_TICKET\">unknown ticket</cas:authenticationFailure>");
            } else {
                xml.append("<cas:authenticationSuccess><cas:user>").append(escape(attributes.remove("user")))
                    .append("</cas:user><cas:attributes>");
                attributes.forEach((name, value) -> xml.append("<cas:").append(name).append('>')
                    .append(escape(value)).append("</cas:").append(name).append('>'));
                xml.append("</cas:attributes></cas:authenticationSuccess>");
            }
            byte[] body = xml.append("</cas:serviceResponse>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cas.start();
    }

    private static Map<String, String> parameters(HttpExchange exchange) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
