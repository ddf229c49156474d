// Stand-in for the web hosts the app fetches by name: the knowledge-base feed (academy.example) and the connectivity check (pingcheck.example); plain HTTP on 127.0.0.1.
package com.ixderia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.io.Streams;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every GET (or HEAD) is answered with 200: a path that is the link of a feed item gets that
 * item's page, any other path the RSS 2.0 feed shipped beside this class (feed.xml). The client
 * reaches it by name when the JVM is started with -Djdk.net.hosts.file=stubs/hosts.
 */
public class FeedServer extends LoopbackHttpServer {
    public static final int DEFAULT_PORT = 80;

    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    private final int requestedPort;
    private final byte[] feed;
    private final Map<String, byte[]> pages = new HashMap<>();

    public FeedServer() throws IOException {
        this(DEFAULT_PORT);
    }

    /**
     * Port 0 takes a free one (the client itself always dials 80).
     */
    public FeedServer(int port) throws IOException {
        this.requestedPort = port;
        InputStream in = FeedServer.class.getResourceAsStream("feed.xml");
        if (in == null) {
            throw new IOException("feed.xml is not on the class path beside " + FeedServer.class.getName());
        }
        try {
            feed = Streams.readAll(in);
        } finally {
            in.close();
        }
        readItems();
    }

    public static void main(String[] args) throws Exception {
        FeedServer server = new FeedServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Feed stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    public synchronized void start() throws IOException {
        serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0), this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = pages.get(normalize(exchange.getRequestURI().getPath()));
            if (body != null) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else {
                body = feed;
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
            }
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** One page per item, keyed by the path of its link, made of its title and content:encoded. */
    private void readItems() throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList items = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(feed)).getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String link = text(item, "", "link");
                if (link == null) {
                    continue;
                }
                String content = text(item, CONTENT_NS, "encoded");
                String body = content != null ? content : escape(String.valueOf(text(item, "", "description")));
                String title = escape(String.valueOf(text(item, "", "title")));
                String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
                pages.put(normalize(URI.create(link.trim()).getPath()), page.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IOException("feed.xml cannot be read: " + e.getMessage(), e);
        }
    }

    private static String text(Element item, String namespace, String name) {
        NodeList nodes = item.getElementsByTagNameNS(namespace.isEmpty() ? null : namespace, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String normalize(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
