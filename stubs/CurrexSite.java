/*
 * Stand-in for Currex's rates and update site (the JAD's MIDlet-Info-URL), which can't be had here.
 * GET /cur.php serves the rates in stubs/rates.txt, GET /upd.php answers from stubs/update.txt;
 * both files are read anew for each request, so editing them changes what Currex shows.
 * Run from the project's root: java stubs/CurrexSite.java [port]   (default 8080, as in Currex.jad)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CurrexSite {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cur.php", exchange -> answer(exchange, rates(read("rates.txt"))));
        server.createContext("/upd.php", exchange -> answer(exchange, update(exchange.getRequestURI().getQuery(), read("update.txt"))));
        server.start();
        System.out.println("Currex site stand-in on http://localhost:" + port + "/");
    }

    static List<String> read(String name) throws IOException {
        return Files.readAllLines(Paths.get("stubs", name));
    }

    /** The date line, then a line per currency: its code and its rate per 1 EUR times 1000, in hex. */
    static String rates(List<String> data) {
        StringBuilder out = new StringBuilder(data.get(0).trim()).append('\n');
        for (String line : data.subList(1, data.size())) {
            String[] field = line.trim().split("\\s+");
            if (field.length == 2) {
                out.append(field[0]).append(Long.toHexString(Math.round(Double.parseDouble(field[1]) * 1000))).append('\n');
            }
        }
        return out.toString();
    }

    /** "ok*" when asked about the newest version; else the newest, "*", the download URL, and the release notes. */
    static String update(String query, List<String> data) {
        String newest = data.get(0).trim();
        if (query != null && query.matches("(.*&)?v=v?" + newest.replace(".", "\\.") + "(&.*)?")) {
            return "ok*\n";
        }
        return newest + "*" + data.get(1).trim() + "\n" + String.join("\n", data.subList(2, data.size())) + "\n";
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        System.out.println(exchange.getRequestURI());
        byte[] bytes = body.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
