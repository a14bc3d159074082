/*
 * Forwards one plain HTTP request. It rewrites the request to carry only the path, connects to the
 * target, sends the rewritten header block and relays the response back to the client session.
 * Server bytes reach the client through a SocketReader task calling session.receive, and later
 * client bytes reach the server through the session's read callback. The two timestamps hold the
 * latest traffic in each direction for the idle checks, and every error path ends in close.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public final class PlainHttpHandler extends RequestHandler {
    private Socket socket;
    OutputStream serverOut;
    SocketReader reader;
    long lastRequestTime = System.currentTimeMillis();
    long lastResponseTime = System.currentTimeMillis();

    public PlainHttpHandler(Transport socketSession) {
        super(socketSession);
    }

    @Override
    final void handleRequest(HttpRequest request) {
        // derive the host header from the URI when it is missing or the URI carries a port
        if(request.hasHeader("host") == false) {
            request.setHeader("host", AdbLocator.extractHost(request.uri));
        } else if(AdbLocator.hasPort(request.uri)) {
            request.setHeader("host", AdbLocator.extractHost(request.uri));
        }

        // strip the scheme and the host from the URI so only the path is sent
        request.setHeader("host", request.getHeader("host").replace("http://", ""));
        request.uri = request.uri.replace("http://", "");

        if(request.uri.startsWith(request.getHeader("host"))) {
            request.uri = request.uri.substring(request.getHeader("host").length());
        }

        // proxy-connection is not passed on, and connection: close replaces whatever connection
        // value the client sent.
        request.removeHeader("proxy-connection");
        request.setHeader("connection", "close");

        String host = AdbLocator.stripPort(request.getHeader("host"));
        int port = AdbLocator.extractPort(request.getHeader("host"));

        String address = AdbLocator.resolveHostAddress(host);

        if(address == null) {
            Log.info(this, "Could not resolve host");
            close();
            return;
        }

        try
        {
            socket = SocketFactory.getInstance().connect(address, port, 1000);

            serverOut = socket.getOutputStream();

            // A 10000 ms read timeout lets SocketReader call onIdle, which closes the handler if
            // the client wrote nothing for ten seconds.
            socket.setSoTimeout(10000);

            reader = new SocketReader(socket);
            reader.callback = new SocketReader.ReadCallback() {
                @Override
                public final void onData(byte[] data, int offset, int length) {
                    session.receive(data, offset, length);
                    PlainHttpHandler.this.lastResponseTime = System.currentTimeMillis();
                }

                @Override
                public final void onClose() {
                    // Clearing reader first makes close skip stopping the very task that is
                    // reporting end of stream.
                    reader = null;
                    close();
                }

                @Override
                public final void onIdle() {
                    if(System.currentTimeMillis() - lastRequestTime > 10000L) {
                        close();
                    }
                }
            };
            AdbLocator.startTask(reader);

            // Registering this callback also starts the session's writer thread, so client bytes
            // reach serverOut only from this point on.
            session.setReadCallback(new SocketReader.ReadCallback() {
                @Override
                public final void onData(byte[] data, int offset, int length) {
                    try {
                        serverOut.write(data, offset, length);
                        lastRequestTime = System.currentTimeMillis();
                    } catch (IOException e) {
                        close();
                        return;
                    }
                }

                @Override
                public final void onClose() {
                    close();
                }

                @Override
                public final void onIdle() {
                    if(System.currentTimeMillis() - lastResponseTime > 10000L) {
                        close();
                    }
                }
            });

            // toString ends with the empty line, so the server receives a complete header block;
            // any further client bytes come through the callback above.
            serverOut.write(request.toString().getBytes());
        }
        catch (IOException e)
        {
            Log.info(this, "Could not connect to host: " + e);

            close();

            return;
        }
    }

	@Override
	public final void close()
	{
        if(reader != null)
        {
            reader.stop();
            reader = null;
        }

        try
		{
			// socket is null when close runs before a connect; that exception is caught so the
			// callback still fires.
			socket.close();
		}
		catch (Exception e) { }

        if(callback != null) {
            callback.onClose();
        }
	}
}
