// Stand-in for the web search service that the sketch asks for a term's result count. It listens
// on loopback and answers each "GET /search?q=TERM" line with how often TERM occurs,
// case-insensitively, in the files under a folder.
// Start: SearchServer PORT FOLDER

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SearchServer {
	
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		Path folder = Paths.get(args[1]);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> answer(socket, folder)).start();
		}
	}
	
	static void answer(Socket socket, Path folder) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.startsWith("GET /search?q=")) continue;
				String term = URLDecoder.decode(line.substring(14).split(" ")[0], UTF_8);
				long n = count(folder, term.toLowerCase());
				System.out.println(term + " " + n);
				String result = n > 0
					? String.format(Locale.ROOT, "<b>1</b> - <b>%d</b> of about <b>%,d</b> results", Math.min(10, n), n)
					: "Your search did not match any documents.";
				String page = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body><p>" + result + "</p>\n<h2 class=hd>Results</h2></body></html>\n";
				socket.getOutputStream().write(page.getBytes(UTF_8));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static long count(Path folder, String term) throws IOException {
		long n = 0;
		if (term.isEmpty()) return n;
		try (Stream<Path> paths = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				String text = new String(Files.readAllBytes(file), UTF_8).toLowerCase();
				for (int i = text.indexOf(term); i >= 0; i = text.indexOf(term, i + term.length())) n++;
			}
		}
		return n;
	}
}
