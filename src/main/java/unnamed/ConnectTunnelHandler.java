/*
 * Opens a raw TCP tunnel for a CONNECT request. It resolves the target in the host header,
 * connects, sends the client a 200 reply, then relays bytes both ways without parsing them. A
 * SocketReader task hands server bytes to session.receive, and the session's read callback writes
 * client bytes to serverOut. The two timestamps record the latest traffic in each direction for
 * the idle checks, and every failure path ends in close.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public final class ConnectTunnelHandler extends RequestHandler {
    private Socket socket;
    OutputStream serverOut;
    private SocketReader serverReader;
    long lastRequestTime = System.currentTimeMillis();
    long lastResponseTime = System.currentTimeMillis();

    public ConnectTunnelHandler(Transport connection) {
        super(connection);
    }

    @Override
    final void handleRequest(HttpRequest request) {
        // The host header comes from the URI when it is absent, and is overwritten when the URI
        // carries a port, so the port used below comes from the URI.
        if(request.hasHeader("host") == false) {
            request.setHeader("host", AdbLocator.extractHost(request.uri));
        } else if(AdbLocator.hasPort(request.uri)) {
            request.setHeader("host", AdbLocator.extractHost(request.uri));
        }

        String host = AdbLocator.stripPort(request.getHeader("host"));
        int port = AdbLocator.extractPort(request.getHeader("host"));

        String address = AdbLocator.resolveHostAddress(host);

        if(address == null) {
            close();
            return;
        }

        try {
            // The connect timeout is 1000 ms; a failed connect reaches the catch below and closes.
            socket = SocketFactory.getInstance().connect(address, port, 1000);

            serverOut = socket.getOutputStream();

            HttpResponse response = new HttpResponse();
            response.setProtocol("HTTP/1.1");
            response.statusCode = 200;
            response.reason = "Connection established";
            response.setHeader("connection", "keep-alive");
            response.setHeader("proxy-connection", "keep-alive");
            response.setHeader("via", "ReverseTethering");

            // The 200 reply goes out through session.receive before the reader starts, so it
            // reaches the client ahead of any server bytes.
            session.receive(response.toString().getBytes(), 0, response.toString().getBytes().length);

            // With a 10000 ms read timeout, a silent server triggers onIdle every ten seconds,
            // which closes the tunnel if no client bytes were written in the last ten seconds.
            socket.setSoTimeout(10000);

            serverReader = new SocketReader(socket);
            serverReader.callback = new SocketReader.ReadCallback() {
                @Override
                public final void onData(byte[] data, int offset, int length) {
                    session.receive(data, offset, length);
                    ConnectTunnelHandler.this.lastResponseTime = System.currentTimeMillis();
                }

                @Override
                public final void onClose() {
                    close();
                }

                @Override
                public final void onIdle() {
                    if(System.currentTimeMillis() - lastRequestTime > 10000L) {
                        close();
                    }
                }
            };
            AdbLocator.startTask(serverReader);

            // Registering this callback also starts the session's writer thread, so client bytes
            // are written only once serverOut exists.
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
        } catch(IOException e) {
            close();
        }
    }

    @Override
    public final void close() {
        if(serverReader != null) {
            serverReader.stop();
        }

        try
        {
            // Before any connect the socket is null; the resulting exception is caught so the
            // callback below still fires.
            socket.close();
        }
        catch (Exception e) { }

        if(callback != null) {
            callback.onClose();
        }
    }
}
