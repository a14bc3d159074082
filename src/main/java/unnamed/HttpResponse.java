/*
 * Handles a response start line with a numeric status and a reason phrase that may contain spaces.
 * It counts as set once reason is non-null.
 */
package unnamed;

public final class HttpResponse extends HttpMessage {
    int statusCode;
    String reason;

    @Override
    final boolean isStartLineSet() {
        return reason != null;
    }

    @Override
    final boolean parseStartLine(String startLine) {
        String[] parts = startLine.split(" ");

        if(parts.length < 3) {
            return false;
        }

        // The reason is everything after the second space; for example, "HTTP/1.1 200 Connection
        // established" yields status 200 and reason "Connection established".
        int firstSpacePos = startLine.indexOf(" ");

        protocol = startLine.substring(0, firstSpacePos).toUpperCase();

        int secondSpacePos = startLine.indexOf(" ", firstSpacePos + 1);

        statusCode = Integer.parseInt(startLine.substring(firstSpacePos + 1, secondSpacePos));
        reason = startLine.substring(secondSpacePos + 1);

        return true;
    }

    @Override
    final String buildStartLine() {
        return protocol + " " + statusCode + " " + reason;
    }
}
