// Stand-in for the weather server named in api/ApiConfig (.../WeatherServer/...), for local runs and tests.
// JDK 17 only:  java stubs/server/WeatherServer.java [port=8321] [dataDir=stubs/data]
// Current weather and the 3-day outlook come from a deterministic model over the station normals in
// stations.tsv; history and birthday answers are computed from the daily records in daily.csv.
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.*;

public class WeatherServer {
  record Station(int num, String[] f, double[] tx, double[] tn, double[] rr) {}
  record Rec(LocalDate d, double tx, double tn, double rain, double ffm, double ffx, int ddx, int rh) {}

  static final List<String> FOLDERS = List.of("satellite", "radar", "bareshmaps", "aloodegi", "jadvalbaresh", "news");
  // Indexed by DayOfWeek.getValue() % 7 (Sunday = 0).
  static final String[] WEEKDAYS = {"یک شنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنج شنبه", "جمعه", "شنبه"};
  // Weather codes (indexes of the app's weatherNames/icon_Nw) the model emits, mildest to most severe.
  static final List<Integer> SEVERITY = List.of(1, 17, 20, 3, 5, 29, 31, 32, 34);
  static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");

  public static void main(String[] args) throws IOException {
    HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8321, args.length > 1 ? args[1] : "stubs/data");
    System.out.println("http://localhost:" + s.getAddress().getPort() + "/WeatherServer/");
  }

  public static HttpServer start(int port, String dataDir) throws IOException {
    Path dir = Path.of(dataDir);
    HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
    s.createContext("/WeatherServer/", ex -> {
      try { handle(ex, dir); } catch (Exception e) { send(ex, 500, "text/plain; charset=utf-8", e.toString()); }
      finally { ex.close(); }
    });
    s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
    s.start();
    return s;
  }

  static void handle(HttpExchange ex, Path dir) throws IOException {
    String[] p = Arrays.stream(ex.getRequestURI().getRawPath().substring("/WeatherServer/".length()).split("/"))
        .map(x -> URLDecoder.decode(x.replace("+", "%2B"), StandardCharsets.UTF_8)).toArray(String[]::new);
    String q = ex.getRequestURI().getQuery();   // optional ?at=2024-08-01T14:00 pins the model clock (tests)
    LocalDateTime now = q != null && q.startsWith("at=") ? LocalDateTime.parse(q.substring(3)) : LocalDateTime.now(TEHRAN);
    switch (p[0] + "/" + p.length) {
      case "GetStationList/1" -> json(ex, stations(dir).values().stream().map(WeatherServer::base).toList());
      case "GetStationData/2" -> {
        Station st = stations(dir).get(toInt(p[1]));
        if (st == null) json(ex, "NotFound", "station " + p[1] + " not found", null);
        else json(ex, List.of(observe(st, now)));
      }
      case "GetFileList/2" -> {
        if (!FOLDERS.contains(p[1])) { json(ex, "NotFound", "folder " + p[1] + " not found", null); return; }
        try (Stream<Path> files = Files.list(dir.resolve("files").resolve(p[1]))) {
          json(ex, files.map(f -> f.getFileName().toString()).filter(n -> n.lastIndexOf('.') > 0)
              .sorted(Comparator.reverseOrder()).map(n -> { int i = n.lastIndexOf('.');
                return obj("fileName", n.substring(0, i), "fileExt", n.substring(i + 1)); })
              .toList());
        }
      }
      case "GetFile/4" -> {
        Path f = dir.resolve("files").resolve(p[1]).resolve(p[2] + "." + p[3]).normalize();
        if (!FOLDERS.contains(p[1]) || (p[2] + p[3]).matches("(?s).*[/\\\\].*|\\..*") || !Files.isRegularFile(f)) {
          send(ex, 404, "text/plain", "not found");
          return;
        }
        String type = switch (p[3].toLowerCase()) {
          case "png" -> "image/png"; case "jpg" -> "image/jpeg"; case "pdf" -> "application/pdf";
          case "txt" -> "text/plain; charset=utf-8"; default -> "application/octet-stream"; };
        send(ex, 200, type, Files.readAllBytes(f));
      }
      case "GetWarningData/1" -> json(ex, tsv(dir.resolve("warnings.tsv")).stream()
          .map(r -> obj("OwnerTitle", r[1], "OwnerDate", r[0], "OwnerContent", r[2])).toList());
      case "GetAgricultureData/1" -> json(ex, tsv(dir.resolve("agriculture.tsv")).stream()
          .map(r -> obj("OwnerDate", r[0], "OwnerExpire", r[1], "OwnerContent", r[2])).toList());
      case "GetHistoricalMonth/4" -> tags(ex, "history", history(dir, toInt(p[1]), toInt(p[2]), toInt(p[3])));
      case "GetBirthday/5" -> tags(ex, "birthday", birthday(dir, toInt(p[1]), toInt(p[2]), toInt(p[3]), toInt(p[4]), now.toLocalDate()));
      default -> send(ex, 404, "text/plain", "unknown path");
    }
  }

  // ---- current weather + 3-day outlook (deterministic model) ----

  static Map<String, Object> observe(Station s, LocalDateTime now) {
    LocalDateTime obs = now.withMinute(0).withSecond(0).withNano(0);
    LocalDate d = obs.toLocalDate();
    double h = obs.getHour(), day = d.toEpochDay() + h / 24;
    double[] m = model(s, d);   // tx, tn, p(wet), mean rain, ff, dd
    double diurnal = h >= 6 && h <= 15 ? 0.5 - 0.5 * Math.cos(Math.PI * (h - 6) / 9)
        : 0.5 + 0.5 * Math.cos(Math.PI * ((h + 24 - 15) % 24) / 15);
    double t = m[1] + (m[0] - m[1]) * diurnal, wind = m[4] * (0.4 + 0.6 * diurnal);
    int code = classify(wet(s, day), m[2], t, m[0], wind);
    boolean precip = code >= 29;
    double td = Math.min(t, precip ? t - 2 - 4 * (1 - m[2]) : m[1] - 2 - 8 * (1 - m[2]) - (code == 5 || code == 3 ? -2 : 0));
    long u = Math.min(100, Math.round(100 * es(td) / es(t)));
    long ff = Math.round(wind);
    long vv = code == 34 ? 1500 : code == 32 ? 3000 : code == 20 ? 2000 : code == 31 ? 5000 : code == 29 ? 8000
        : u >= 90 ? 4000 : code == 5 ? 12000 : 15000;
    double kmh = ff * 3.6, feel = t;
    if (t <= 10 && kmh > 4.8) feel = 13.12 + 0.6215 * t - 11.37 * Math.pow(kmh, 0.16) + 0.3965 * t * Math.pow(kmh, 0.16);
    else if (t >= 27) feel = Math.max(t, t + 0.5555 * (6.11 * Math.exp(5417.753 * (1 / 273.16 - 1 / (273.15 + td))) - 10));
    Map<String, Object> o = base(s);
    put(o, "data_time", obs.toString().replace('T', ' '), "rx_time", obs.plusMinutes(7).toString().replace('T', ' '),
        "pqnh", f1(1013 + 7 * Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365) - 1.2 * anomaly(s, d.toEpochDay()) - (precip ? 4 : 0)),
        "ff", String.valueOf(ff), "dd", String.valueOf(ff == 0 ? 0 : (int) m[5]), "t", f1(t), "td", f1(td),
        "u", String.valueOf(u), "weather", String.valueOf(code), "vv", String.valueOf(vv),
        "sensation_temperature", f1(feel));
    for (int k = 1; k <= 3; k++) {
      LocalDate dk = d.plusDays(k);
      double[] mk = model(s, dk);
      int worst = 0;
      for (int qd = 1; qd <= 4; qd++) {   // four 6-hour periods: night, morning, afternoon, evening
        double tq = mk[1] + (mk[0] - mk[1]) * new double[]{0.1, 0.6, 1, 0.5}[qd - 1];
        int c = classify(wet(s, dk.toEpochDay() + qd / 4.0 - 0.125), mk[2], tq, mk[0], mk[4]);
        o.put("ws" + k + "_" + qd, String.valueOf(c));
        worst = Math.max(worst, SEVERITY.indexOf(c));
      }
      put(o, "dayph" + k, String.valueOf(SEVERITY.get(worst)), "maxtemp" + k, String.valueOf(Math.round(mk[0])),
          "mintemp" + k, String.valueOf(Math.round(mk[1])));
    }
    int[] j = toJalali(d);
    put(o, "UpdateTimeShamsi", String.format("%d/%02d/%02d %02d:00", j[0], j[1], j[2], obs.getHour()),
        "UpdateTimeEn", obs.toString().replace('T', ' '));
    return o;
  }

  /** {tmax, tmin, chance of a wet spell, monthly normal rain, day's max mean wind m/s, wind direction}. */
  static double[] model(Station s, LocalDate d) {
    long e = d.toEpochDay();
    double a = anomaly(s, e), rr = normal(s.rr, d);
    return new double[]{normal(s.tx, d) + a, normal(s.tn, d) + 0.7 * a, Math.pow(rr / (rr + 150), 1.5), rr,
        2 + 3 * (0.5 + 0.5 * wave(s, e, 4.1, 4)), Math.round((180 + 170 * wave(s, e, 9.7, 5)) / 10) * 10 % 360};
  }

  static int classify(double wet, double p, double t, double tx, double ff) {
    if (wet > 1 - p) return t < 1.5 ? 34 : t < 4 ? 32 : wet - (1 - p) > p / 2 ? 31 : 29;
    if (wet > 1 - 1.4 * p - 0.05) return 5;
    if (wet > 1 - 1.8 * p - 0.12) return 3;
    return tx >= 38 && ff >= 4.5 ? 20 : ff >= 4.6 ? 17 : 1;
  }

  static double wave(Station s, double day, double period, int k) {
    return Math.sin(2 * Math.PI * day / period + (s.num * 7919L * k % 1000) / 1000.0 * 2 * Math.PI);
  }
  static double anomaly(Station s, double day) { return 2.5 * wave(s, day, 7.3, 1) + 1.5 * wave(s, day, 3.1, 2); }
  /** Triangle wave, uniform on 0..1, so the share of time above 1-p is exactly p. */
  static double wet(Station s, double day) { double x = day / 5.3 + s.num % 97 / 97.0; return 1 - Math.abs(2 * (x - Math.floor(x)) - 1); }
  static double es(double t) { return 6.112 * Math.exp(17.62 * t / (243.12 + t)); }

  /** Monthly normals placed at mid-month, linearly interpolated for the day. */
  static double normal(double[] a, LocalDate d) {
    double x = d.getMonthValue() - 1.5 + (d.getDayOfMonth() - 0.5) / d.lengthOfMonth();
    int i = (int) Math.floor(x);
    double f = x - i;
    return a[(i + 12) % 12] * (1 - f) + a[(i + 1) % 12] * f;
  }

  // ---- history (Gregorian year/month) and birthday (Jalali date) from daily.csv ----

  static String[] history(Path dir, int num, int year, int month) throws IOException {
    if (!stations(dir).containsKey(num)) return err("DAL_01");
    if (month < 1 || month > 12) return err("DAL_02");
    List<Rec> rs = daily(dir, num).stream().filter(r -> r.d.getYear() == year && r.d.getMonthValue() == month).toList();
    if (rs.isEmpty()) return err("DAL_99");
    Rec hi = rs.get(0), lo = hi, gust = hi;
    for (Rec r : rs) { if (r.tx > hi.tx) hi = r; if (r.tn < lo.tn) lo = r; if (r.ffx > gust.ffx) gust = r; }
    return new String[]{"station", "" + num, "year", "" + year, "month", "" + month, "days", "" + rs.size(),
        "tm_m", f1(rs.stream().mapToDouble(r -> (r.tx + r.tn) / 2).average().orElse(0)),
        "tmax_max", f1(hi.tx), "tmax_max_day", "" + hi.d.getDayOfMonth(),
        "tmin_min", f1(lo.tn), "tmin_min_day", "" + lo.d.getDayOfMonth(),
        "ffm_m", f1(rs.stream().mapToDouble(Rec::ffm).average().orElse(0)),
        "ff_max_max", f1(gust.ffx), "ff_max_max_day", "" + gust.d.getDayOfMonth(), "dd_max_max", "" + gust.ddx,
        "rrr24", f1(rs.stream().mapToDouble(Rec::rain).sum())};
  }

  static String[] birthday(Path dir, int num, int jy, int jm, int jd, LocalDate today) throws IOException {
    if (!stations(dir).containsKey(num)) return err("DAL_01");
    LocalDate g = jy > 1000 && jy < 1700 && jm >= 1 && jm <= 12 && jd >= 1 && jd <= (jm <= 6 ? 31 : jm <= 11 ? 30 : leap(jy) ? 30 : 29)
        ? fromJalali(jy, jm, jd) : null;
    if (g == null || g.isAfter(today)) return err("DAL_02");
    Rec r = daily(dir, num).stream().filter(x -> x.d.equals(g)).findFirst().orElse(null);
    if (r == null) return err("DAL_99");
    int ww = r.rain > 0 ? (r.tx < 3 ? 34 : r.tn <= 0 ? 32 : r.rain >= 5 ? 31 : 29)
        : r.rh >= 75 ? 5 : r.rh >= 55 ? 3 : r.ffx >= 12 ? 17 : 1;
    return new String[]{"station", "" + num, "date", g.toString(), "day_name", WEEKDAYS[g.getDayOfWeek().getValue() % 7],
        "ww", "" + ww, "t_max", f1(r.tx), "t_min", f1(r.tn), "u", "" + r.rh, "ff", f1(r.ffm), "rrr24", f1(r.rain)};
  }

  /** Status codes Forecast.parse turns into toasts: 01 bad station, 02 bad date, 99 no data. */
  static String[] err(String code) { return new String[]{"code", code}; }

  // Jalali calendar (33-year arithmetic rule); 1 Farvardin 1300 = 1921-03-21.
  static boolean leap(int jy) { return Math.floorMod(25 * jy + 11, 33) < 8; }
  static LocalDate fromJalali(int jy, int jm, int jd) {
    long e = LocalDate.of(1921, 3, 21).toEpochDay();
    for (int y = 1300; y < jy; y++) e += leap(y) ? 366 : 365;
    for (int y = jy; y < 1300; y++) e -= leap(y) ? 366 : 365;
    return LocalDate.ofEpochDay(e + (jm <= 6 ? (jm - 1) * 31 : 186 + (jm - 7) * 30) + jd - 1);
  }
  static int[] toJalali(LocalDate g) {
    int jy = g.getYear() - 621;
    if (g.isBefore(fromJalali(jy, 1, 1))) jy--;
    int n = (int) (g.toEpochDay() - fromJalali(jy, 1, 1).toEpochDay());
    return n < 186 ? new int[]{jy, n / 31 + 1, n % 31 + 1} : new int[]{jy, (n - 186) / 30 + 7, (n - 186) % 30 + 1};
  }

  // ---- data files ----

  static List<String[]> tsv(Path f) throws IOException {
    return Files.readAllLines(f).stream().filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\t"))
        .sorted(Comparator.comparing((String[] r) -> r[0]).reversed()).toList();   // newest first
  }

  static Map<Integer, Station> stations(Path dir) throws IOException {
    Map<Integer, Station> m = new LinkedHashMap<>();
    for (String l : Files.readAllLines(dir.resolve("stations.tsv"))) {
      if (l.isBlank() || l.startsWith("#")) continue;
      String[] f = l.split("\t");
      m.put(Integer.parseInt(f[0]), new Station(Integer.parseInt(f[0]), f, nums(f[8]), nums(f[9]), nums(f[10])));
    }
    return m;
  }

  static List<Rec> daily(Path dir, int num) throws IOException {
    return Files.readAllLines(dir.resolve("daily.csv")).stream().filter(l -> l.startsWith(num + ",")).map(l -> l.split(","))
        .map(f -> new Rec(LocalDate.parse(f[1]), d(f[2]), d(f[3]), d(f[4]), d(f[5]), d(f[6]), toInt(f[7]), toInt(f[8])))
        .toList();
  }

  static Map<String, Object> base(Station s) {
    String[] f = s.f;
    return obj("Province", f[2], "StationFa", f[3], "StationEn", f[4], "StationNumber", s.num, "ICAO", f[1],
        "lat", f[5], "lng", f[6], "elevation", f[7]);
  }

  // ---- output ----

  static void json(HttpExchange ex, List<Map<String, Object>> items) throws IOException { json(ex, "OK", null, items); }
  static void json(HttpExchange ex, String result, String message, List<Map<String, Object>> items) throws IOException {
    Map<String, Object> o = obj("Result", result);
    if (message != null) o.put("Message", message);
    if (items != null) o.put("Items", items);
    send(ex, 200, "application/json; charset=utf-8", toJson(o));
  }

  /** Body of tag pairs such as {@code <t_max>31.2</t_max>}, the form Forecast/WindInfo cut values from. */
  static void tags(HttpExchange ex, String root, String[] kv) throws IOException {
    StringBuilder b = new StringBuilder("<" + root + ">");
    for (int i = 0; i < kv.length; i += 2) b.append('<').append(kv[i]).append('>').append(kv[i + 1]).append("</").append(kv[i]).append('>');
    send(ex, 200, "text/xml; charset=utf-8", b.append("</").append(root).append(">\n"));
  }

  static String toJson(Object v) {
    if (v instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> toJson(e.getKey()) + ":" + toJson(e.getValue()))
        .collect(Collectors.joining(",", "{", "}"));
    if (v instanceof List<?> l) return l.stream().map(WeatherServer::toJson).collect(Collectors.joining(",", "[", "]"));
    if (v instanceof Number) return v.toString();
    StringBuilder b = new StringBuilder("\"");
    for (char c : String.valueOf(v).toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return b.append('"').toString();
  }

  static void send(HttpExchange ex, int code, String type, Object body) throws IOException {
    byte[] b = body instanceof byte[] a ? a : body.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, b.length);
    ex.getResponseBody().write(b);
  }

  static Map<String, Object> obj(Object... kv) { return put(new LinkedHashMap<>(), kv); }
  static Map<String, Object> put(Map<String, Object> m, Object... kv) {
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }
  static double[] nums(String s) { return Arrays.stream(s.split(",")).mapToDouble(Double::parseDouble).toArray(); }
  static double d(String s) { return Double.parseDouble(s.trim()); }
  static int toInt(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; } }
  static String f1(double v) { String s = String.format(Locale.ROOT, "%.1f", v); return s.equals("-0.0") ? "0.0" : s; }
}
