// Stand-in for Facebook's REST API, which is gone and cannot be reached here: it answers
// links.getStats from a small data file. Run with the JDK alone: java stubs/RestServer.java [port] [data file]
// (defaults 8081 and stubs/links.txt). The tag reaches it through its proxyHost/proxyPort attributes,
// so the request arrives as http://api.facebook.com/restserver.php?method=links.getStats&urls=...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class RestServer
{
    /** Page URL to its share, like, comment and click counts. */
    private static final Map<String, String[]> counts = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/links.txt")))
        {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 5 && !fields[0].startsWith("#"))
            {
                counts.put(fields[0], new String[] { fields[1], fields[2], fields[3], fields[4] });
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/restserver.php", RestServer::answer);
        server.start();
        System.out.println("REST API stand-in on port " + port + ", " + counts.size() + " page URLs");
    }

    private static void answer(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        readParams(exchange.getRequestURI().getRawQuery(), params);
        readParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        int status = 200;
        if ("links.getStats".equals(params.get("method")) && params.containsKey("urls"))
        {
            xml.append("<links_getStats_response>\n");
            for (String url : params.get("urls").split(","))
            {
                // Unlike the real service, which returned actual counts, this stub gives four
                // zeros for any URL absent from the data file.
                String[] c = counts.getOrDefault(url.trim(), new String[] { "0", "0", "0", "0" });
                xml.append("  <link_stat>\n    <url>").append(escape(url.trim())).append("</url>\n")
                   .append("    <share_count>").append(c[0]).append("</share_count>\n")
                   .append("    <like_count>").append(c[1]).append("</like_count>\n")
                   .append("    <comment_count>").append(c[2]).append("</comment_count>\n")
                   .append("    <click_count>").append(c[3]).append("</click_count>\n  </link_stat>\n");
            }
            xml.append("</links_getStats_response>\n");
        }
        else
        {
            status = 400;
            xml.append("<error_response><error_msg>Unknown method or missing urls: ")
               .append(escape(String.valueOf(params.get("method")))).append("</error_msg></error_response>\n");
        }

        byte[] out = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static void readParams(String form, Map<String, String> params) throws IOException
    {
        if (form == null) return;
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
