/*
 * Stand-in for the cloud management client's tunnel (com.ibm.ws.cloudoe.management.client): a real
 * socket listening on 127.0.0.1 that accepts connections and holds them open; the application's far
 * end of the tunnel can't be had here.
 */
package com.ibm.ws.cloudoe.management.client.tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientProxy {

	private final ServerSocket serverSocket;
	private final List<Socket> connections = new CopyOnWriteArrayList<>();

	public ClientProxy(int localPort) throws IOException {
		serverSocket = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "tunnel-" + serverSocket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept() {
		try {
			while (true) {
				connections.add(serverSocket.accept());
			}
		} catch (IOException e) {
			// the listening socket is closed
		}
	}

	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}
}
