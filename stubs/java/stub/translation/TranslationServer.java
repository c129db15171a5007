/*
 * Stand-in for the translation server, an outside server that can't be had here. It translates
 * word by word from a small glossary of everyday Chinese-Uyghur pairs: Chinese by greedy longest
 * match (it has no spaces), Uyghur by space-separated words; what it does not know it keeps.
 * It answers POST /translate (src_word, source_language_type, target_language_type, form-encoded)
 * with <response><code/><message/><dest_word/></response>.
 * Start it on its own: java -cp target/classes stub.translation.TranslationServer [port]
 */
package stub.translation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TranslationServer {
	/** Chinese and Uyghur, pair by pair */
	private static final String[] GLOSSARY = { "你好", "ياخشىمۇسىز", "谢谢", "رەھمەت", "再见", "خەير-خوش", "朋友", "دوست",
			"我", "مەن", "你", "سىز", "好", "ياخشى", "学生", "ئوقۇغۇچى", "老师", "ئوقۇتقۇچى", "学校", "مەكتەپ", "家", "ئۆي",
			"医院", "دوختۇرخانا", "名字", "ئىسىم", "妈妈", "ئانا", "爸爸", "دادا", "水", "سۇ", "书", "كىتاب", "苹果", "ئالما",
			"今天", "بۈگۈن", "明天", "ئەتە", "中国", "جۇڭگو", "一", "بىر", "二", "ئىككى", "三", "ئۈچ" };

	private static final Map<String, String> CHINESE_TO_UYGHUR = new HashMap<String, String>();
	private static final Map<String, String> UYGHUR_TO_CHINESE = new HashMap<String, String>();
	private static int longestChinese;

	static {
		for (int i = 0; i < GLOSSARY.length; i += 2) {
			CHINESE_TO_UYGHUR.put(GLOSSARY[i], GLOSSARY[i + 1]);
			UYGHUR_TO_CHINESE.put(GLOSSARY[i + 1], GLOSSARY[i]);
			longestChinese = Math.max(longestChinese, GLOSSARY[i].length());
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("Translation server on http://127.0.0.1:" + port + "/translate");
	}

	/**
	 * Starts the server on 127.0.0.1; stop it with stop(0).
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/translate", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = new HashMap<String, String>();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : body.split("&")) {
					String[] keyValue = pair.split("=", 2);
					if (keyValue.length == 2) {
						params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
					}
				}
				reply(exchange, params.get("src_word"),
						params.get("source_language_type") + ">" + params.get("target_language_type"));
			}
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, String srcWord, String languagePair) throws IOException {
		String xml;
		if (srcWord == null || srcWord.trim().isEmpty()) {
			xml = "<code>1</code><message>empty text</message>";
		} else if (languagePair.equals("chinese>uyghur")) {
			xml = "<code>0</code><message>ok</message><dest_word>" + escape(chineseToUyghur(srcWord)) + "</dest_word>";
		} else if (languagePair.equals("uyghur>chinese")) {
			xml = "<code>0</code><message>ok</message><dest_word>" + escape(uyghurToChinese(srcWord)) + "</dest_word>";
		} else {
			xml = "<code>2</code><message>language pair not served: " + escape(languagePair) + "</message>";
		}
		byte[] bytes = ("<response>" + xml + "</response>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Greedy longest match; a run of unknown characters stays as one word. */
	static String chineseToUyghur(String text) {
		StringBuilder out = new StringBuilder();
		int unknownStart = 0;
		int i = 0;
		while (i < text.length()) {
			String word = null;
			for (int end = Math.min(text.length(), i + longestChinese); end > i && word == null; end--) {
				if (CHINESE_TO_UYGHUR.containsKey(text.substring(i, end))) {
					word = text.substring(i, end);
				}
			}
			if (word == null) {
				i++;
			} else {
				out.append(' ').append(text, unknownStart, i).append(' ').append(CHINESE_TO_UYGHUR.get(word));
				i += word.length();
				unknownStart = i;
			}
		}
		out.append(' ').append(text.substring(unknownStart));
		return out.toString().trim().replaceAll("\\s+", " ");
	}

	static String uyghurToChinese(String text) {
		StringBuilder out = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			String chinese = UYGHUR_TO_CHINESE.get(word);
			out.append(chinese != null ? chinese : " " + word + " ");
		}
		return out.toString().trim().replaceAll("\\s+", " ");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
