/*
 * Stand-in for the two servers WeatherTV calls and that can't be had here: the weather service
 * (api.openweathermap.org, XML answers) and the backgrounds host (backgrounds.example).
 * The app's URLs stay as they are: the JVM's http.proxyHost/http.proxyPort point them at this server,
 * which gets each request with its absolute URI. It answers from stubs/cities.tsv and stubs/weathertv/.
 */
package com.wellania.weathertv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    // the paths asked for, in order
    public static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(System.getProperty("http.proxyHost"),
                Integer.getInteger("http.proxyPort")), 0);
        server.createContext("/", StubServer::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        asked.add(path);
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
        }
        byte[] body = null;
        String type = "text/xml; charset=utf-8";
        if (path.startsWith("/weathertv/")) {
            File image = new File("stubs", path);
            if (image.isFile()) body = Files.readAllBytes(image.toPath());
            type = "image/jpeg";
        } else if (path.equals("/data/2.5/find")) {
            // Only q is read for a search, and only q and cnt for a forecast; the stub ignores
            // units and every other parameter, unlike the real OpenWeatherMap API, whose units
            // setting changes the temperatures it sends.
            body = find(cities(query.get("q"))).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/data/2.5/forecast/daily")) {
            List<String[]> cities = cities(query.get("q"));
            if (!cities.isEmpty())
                body = forecast(cities.get(0), Integer.parseInt(query.get("cnt"))).getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    // the cities whose name, country code or country names hold every word of q
    private static List<String[]> cities(String q) throws IOException {
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/cities.tsv").toPath())) {
            if (line.startsWith("#")) continue;
            String[] city = line.split("\t");
            String names = (city[0] + " " + city[1] + " " + city[2]).toLowerCase();
            boolean all = true;
            for (String word : q.toLowerCase().trim().split("\\s+")) all &= names.contains(word);
            if (all) found.add(city);
        }
        return found;
    }

    private static String find(List<String[]> cities) {
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        StringBuilder xml = new StringBuilder("<cities><count>" + cities.size() + "</count><list>");
        for (String[] c : cities) {
            xml.append("<item><city name=\"").append(c[0]).append("\"><country>").append(c[1])
                    .append("</country><sun rise=\"").append(today).append("T").append(c[12])
                    .append("\" set=\"").append(today).append("T").append(c[13]).append("\"/></city>")
                    .append("<temperature value=\"").append(c[3]).append("\" unit=\"kelvin\"/>")
                    .append("<humidity value=\"").append(c[4]).append("\"/>")
                    .append("<pressure value=\"").append(c[5]).append("\"/>")
                    .append("<wind><speed value=\"").append(c[6]).append("\" name=\"").append(c[7])
                    .append("\"/><direction value=\"").append(c[8]).append("\" code=\"").append(c[9])
                    .append("\"/></wind><clouds value=\"").append(c[10]).append("\" name=\"").append(c[11])
                    .append("\"/></item>");
        }
        return xml.append("</list></cities>").toString();
    }

    private static String forecast(String[] city, int cnt) {
        String[] days = city[14].split(",");
        LocalDate day = LocalDate.now(ZoneOffset.UTC);
        StringBuilder xml = new StringBuilder("<weatherdata><forecast>");
        for (int i = 0; i < cnt; i++, day = day.plusDays(1)) {
            String[] iconAndTemp = days[i % days.length].split(" ");
            xml.append("<time day=\"").append(day).append("\"><symbol var=\"").append(iconAndTemp[0])
                    .append("\"/><temperature day=\"").append(iconAndTemp[1]).append("\"/></time>");
        }
        return xml.append("</forecast></weatherdata>").toString();
    }
}
