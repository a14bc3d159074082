/*
 * Parses a request start line of exactly three space-separated parts, upper-casing method and
 * protocol. It counts as set once method is non-null, so a failed parse leaves it unset.
 */
package unnamed;

public final class HttpRequest extends HttpMessage {
    public String method;
    public String uri;

    @Override
    final boolean isStartLineSet() {
        return method != null;
    }

    @Override
    final boolean parseStartLine(String startLine) {
        String[] parts = startLine.split(" ");

        if(parts.length != 3) {
            return false;
        }

        method = parts[0].toUpperCase();
        uri = parts[1];
        protocol = parts[2].toUpperCase();

        return true;
    }

    @Override
    final String buildStartLine() {
        return method + " " + uri + " " + protocol;
    }
}
