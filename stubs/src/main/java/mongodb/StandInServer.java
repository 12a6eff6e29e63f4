/*
 * Stand-in for a MongoDB server (none can be had here): starts mongo-java-server with its
 * memory backend on 127.0.0.1, on the port given as the first argument or else a free one,
 * then the tenants service (006_multitenant) with spring.data.mongodb.uri pointing at it.
 */
package mongodb;

import java.net.InetSocketAddress;

import com.norverio.sms.multitenant.MultitenantApplication;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class StandInServer {

	private StandInServer() {
	}

	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0);
		InetSocketAddress address = server.getLocalAddress();
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + address.getPort());
		MultitenantApplication.main(new String[] {
				"--spring.data.mongodb.uri=mongodb://127.0.0.1:" + address.getPort() + "/multitenant" });
	}
}
