/*
 * Base class for handlers that serve one parsed request for a session; the owner registers a
 * CloseCallback to learn when the handler has shut down.
 */
package unnamed;

public abstract class RequestHandler {
    protected CloseCallback callback;
    protected Transport session;

    public RequestHandler(Transport session) {
        this.session = session;
    }

    public final void setCallback(CloseCallback onClose) {
        this.callback = onClose;
    }

    abstract void handleRequest(HttpRequest request);

    abstract void close();

    interface CloseCallback
    {
        void onClose();
    }
}
