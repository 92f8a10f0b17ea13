// Stand-in for the game's reward server, which can't be had here: no part of the app. It answers
// POST /ExampleGameData/GameReward.aspx with the step that rewards.txt (beside this file, one
// "gameid idx step" a line) holds for the form's gameid and idx, or 0 where it holds none.
// Start: java stubs/reward/RewardServer.java [port]   (port 33364 when none, 0 for a free one)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class RewardServer
{
    public static void main(String[] args) throws Exception
    {
        Path table = Path.of(RewardServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("rewards.txt");
        Map<String, String> steps = new HashMap<>();
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] row = line.trim().split("\\s+");
            if (row.length == 3) steps.put(row[0] + " " + row[1], row[2]);
        }

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 33364;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ExampleGameData/GameReward.aspx", exchange -> answer(exchange, steps));
        server.start();
        System.out.println("reward server listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, Map<String, String> steps) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String step = steps.getOrDefault(form.get("gameid") + " " + form.get("idx"), "0");
        System.out.println("gameid " + form.get("gameid") + ", idx " + form.get("idx") + ": step " + step);

        byte[] body = (step + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
