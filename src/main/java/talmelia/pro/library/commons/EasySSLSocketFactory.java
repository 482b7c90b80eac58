package talmelia.pro.library.commons;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of FetchHttpData's client. It hands every call to the library's
 * SSLSocketFactory.getSocketFactory(), so the platform's certificate and host name checks apply.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		return factory.connectSocket(sock, host, port, localAddress, localPort, params);
	}

	public boolean isSecure(Socket sock) {
		return factory.isSecure(sock);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(socket, host, port, autoClose);
	}
}
