/*
 * A stand-in for the game's zone server, which can't be had here: the routing that
 * ../shared/zone-protocol.md's last section describes, on loopback. Start: java stubs/ZoneServer.java <port>
 */
package stubs;

import java.io.*;
import java.net.*;
import java.util.*;

/**
 * Accepts chat clients on the loopback address, one thread each, and records every line they send
 * in received. A client must LOGIN with a name no logged-in player holds before GO puts it in an
 * arena, where it is told of the other players there and announced to them. SEND lines then reach
 * the arena, a frequency, one named player or chat channel members, and a lost client is announced
 * to its arena as LEAVING.
 */
public class ZoneServer {
	/** Every line the players sent, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final List<Client> clients = new ArrayList<>();
	private final ServerSocket server;

	public ZoneServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while(true)
					new Client(server.accept()).start();
			} catch(IOException e) {
				// closed
			}
		}).start();
	}

	public static void main(String[] args) throws IOException {
		new ZoneServer(Integer.parseInt(args[0]));
	}

	public void close() throws IOException {
		server.close();
		for(Client c : players())
			c.socket.close();
	}

	private synchronized List<Client> players() {
		return new ArrayList<>(clients);
	}

	/** Splits off the first field: {field, rest}. */
	private static String[] head(String s) {
		int i = s.indexOf(':');
		return i < 0 ? new String[] {s, ""} : new String[] {s.substring(0, i), s.substring(i + 1)};
	}

	private class Client extends Thread {
		final Socket socket;
		PrintWriter out;
		String name = "";
		String arena = "";
		int freq;
		List<String> channels = new ArrayList<>();

		Client(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try(Socket s = socket) {
				out = new PrintWriter(s.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				for(String line; (line = in.readLine()) != null; ) {
					received.add(line);
					handle(head(line), head(head(line)[1]));
				}
			} catch(IOException e) {
				// the player went away
			}
			synchronized(ZoneServer.this) {
				clients.remove(this);
			}
			toArena("LEAVING:" + name);
		}

		private void toArena(String line) {
			for(Client c : players())
				if(c != this && !arena.isEmpty() && arena.equals(c.arena))
					c.out.println(line);
		}

		/* type:rest, rest as kind:text, text as to:words */
		private void handle(String[] line, String[] f) throws IOException {
			String type = line[0], text = f[1];
			String[] p = head(text);

			if(type.equals("LOGIN") && name.isEmpty()) {
				synchronized(ZoneServer.this) {
					boolean taken = clients.stream().anyMatch(c -> c.name.equalsIgnoreCase(p[0]));
					if(p[0].isEmpty() || taken) {
						out.println("LOGINBAD:" + (taken ? "Name is already in use" : "No name given"));
						socket.close();
						return;
					}
					name = p[0];
					clients.add(this);
				}
				out.println("LOGINOK:" + name);
			} else if(type.equals("GO") && !name.isEmpty()) {
				arena = line[1].isEmpty() ? "0" : line[1];
				freq = 8025;
				out.println("INARENA:" + arena + ":" + freq);
				for(Client c : players())
					if(c != this && arena.equals(c.arena))
						out.println("PLAYER:" + c.name + ":8:" + c.freq);
				toArena("ENTERING:" + name + ":8:" + freq);
			} else if(!type.equals("SEND") || name.isEmpty()) {
				return;
			} else if(f[0].equals("CMD")) {
				if(text.toLowerCase().startsWith("chat="))
					channels = Arrays.asList(text.substring(5).toLowerCase().split(","));
				else
					out.println("MSG:ARENA:Unknown command: " + text);
			} else {
				String[] n = text.split(";", 2);
				boolean numbered = n.length > 1 && n[0].matches("\\d+");
				int i = numbered ? Integer.parseInt(n[0]) : 1;
				String channel = i > 0 && i <= channels.size() ? channels.get(i - 1) : null;
				for(Client c : players()) {
					boolean here = c != this && !arena.isEmpty() && arena.equals(c.arena);
					if(f[0].equals("PUB") && here)
						c.out.println("MSG:PUB:" + name + ":" + text);
					else if(f[0].equals("FREQ") && here && p[0].equals("" + c.freq))
						c.out.println("MSG:FREQ:" + name + ":" + p[1]);
					else if(f[0].equals("PRIV") && c != this && c.name.equalsIgnoreCase(p[0]))
						c.out.println("MSG:PRIV:" + name + ":" + p[1]);
					else if(f[0].equals("CHAT") && c != this && c.channels.contains(channel))
						c.out.println("MSG:CHAT:" + (c.channels.indexOf(channel) + 1) + ":" + name + "> " + (numbered ? n[1] : text));
				}
			}
		}
	}
}
