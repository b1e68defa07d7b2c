/*
 * Stand-in for WordEater's online score server (the JAD's G4RT-Net URL), which can't be had here.
 * Run it on this machine: java -cp target/classes ScoreServer 8090
 * It reads what ScoreUploader posts (a writeUTF string of key=value lines), gives a new player
 * (ID=0) the next id, keeps each player's best score in memory, and answers in ScoreUploader's
 * format: no ad, no message, the player's id, then the table: the top rows, and the rows around
 * the player when the player is below them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
  static final int TOP = 5, AROUND = 2;
  static final List<Player> players = new ArrayList<Player>();
  static long lastId;

  static class Player {
    long id, best;
    String nick;
  }

  public static void main(String[] args) throws IOException {
    System.out.println("Score server on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
  }

  static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", ScoreServer::answer);
    server.start();
    return server;
  }

  static void answer(HttpExchange exchange) throws IOException {
    Map<String, String> fields = new HashMap<String, String>();
    for (String line : new DataInputStream(exchange.getRequestBody()).readUTF().split("\n")) {
      int eq = line.indexOf('=');
      if (eq > 0)
        fields.put(line.substring(0, eq), line.substring(eq + 1));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    synchronized (players) {
      Player player = find(Long.parseLong(fields.get("ID")));
      player.nick = fields.get("nick");
      player.best = Math.max(player.best, Long.parseLong(fields.get("score")));
      players.sort((a, b) -> Long.compare(b.best, a.best));
      int rank = players.indexOf(player);
      List<Player> rows = new ArrayList<Player>();
      int split, ownRow;
      if (rank - AROUND > TOP) {
        rows.addAll(players.subList(0, TOP));
        rows.addAll(players.subList(rank - AROUND, Math.min(players.size(), rank + AROUND + 1)));
        split = TOP;
        ownRow = TOP + AROUND;
      } else {
        rows.addAll(players.subList(0, Math.min(players.size(), Math.max(TOP, rank + AROUND + 1))));
        split = rows.size();
        ownRow = rank;
      }
      out.writeShort(0);
      out.writeUTF("");
      out.writeLong(player.id);
      out.writeLong(split);
      out.writeLong(rows.size());
      out.writeLong(rank);
      out.writeLong(ownRow);
      for (Player row : rows) {
        out.writeUTF(row.nick);
        out.writeUTF(String.valueOf(row.best));
      }
    }
    exchange.sendResponseHeaders(200, bytes.size());
    exchange.getResponseBody().write(bytes.toByteArray());
    exchange.close();
  }

  static Player find(long id) {
    for (Player player : players)
      if (player.id == id)
        return player;
    Player player = new Player();
    player.id = id == 0 ? ++lastId : id;
    lastId = Math.max(lastId, player.id);
    players.add(player);
    return player;
  }
}
