/*
 * Holds an HTTP start line plus headers and serializes them back to text. Subclasses parse and
 * build the start line. addHeaderLine sends lines to parseStartLine until isStartLineSet is true,
 * and treats later lines as name: value pairs. Each lower-cased name maps to a list, so repeated
 * headers keep every value, while setHeader replaces them with a single value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Representation of an HTTP message.<br>
 * <br>
 *
 * Headers are stored by their lower-case name; the serialized form ends
 * each line with CRLF and the header block with an empty line.
 */
public abstract class HttpMessage {
    protected String protocol;
    /**
     * A HashMap, so toString writes the header lines in no fixed order.
     */
    private HashMap<String, List<String>> headers = new HashMap<String, List<String>>();

    abstract boolean isStartLineSet();

    abstract boolean parseStartLine(String startLine);

    abstract String buildStartLine();

    private List<String> getHeaderValues(String headerName) {
        return headers.get(headerName.toLowerCase());
    }


    public final String getHeader(String headerName) {
        if(!hasHeader(headerName)) {
            return null;
        }

        // Only the first value is returned when a header was added several times.
        return getHeaderValues(headerName).get(0);
    }

    public final void setHeader(String headerName, String headerValue) {
        String key = headerName.toLowerCase();
        List<String> values = headers.get(key);

        if(values == null) {
            values = new ArrayList<String>();
            headers.put(key, values);
        }

        values.clear();
        values.add(headerValue);
    }

    public final boolean hasHeader(String headerName) {
        return getHeaderValues(headerName) != null;
    }

    public final void removeHeader(String headerName) {
        headers.remove(headerName.toLowerCase());
    }

    public final boolean addHeaderLine(String headerLine) {
        if(isStartLineSet() == false) {
            // Until isStartLineSet is true, each line goes here; the subclasses here set nothing
            // on a failed parse, so the next line is also tried as the start line.
            return parseStartLine(headerLine);
        } else {
            int separatorPos = headerLine.indexOf(":");

            if(separatorPos == -1) {
                return false; // invalid header line
            }

            String name = headerLine.substring(0, separatorPos);
            // Apart from lower-casing, the name is kept exactly as written; for example, "Host :
            // a" is stored under "host " with a trailing space.
            String value = headerLine.substring(separatorPos + 1).trim();

            List<String> values = headers.get(name.toLowerCase());

            if(values == null) {
                values = new ArrayList<String>();
                headers.put(name.toLowerCase(), values);
            }

            values.add(value);

            return true;
        }
    }

    public final void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        StringBuilder serialized = new StringBuilder();

        serialized.append(buildStartLine() + "\r\n");

        Iterator<Map.Entry<String, List<String>>> it = headers.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry<String, List<String>> pairs = it.next();

            for(String nextValue : pairs.getValue()) {
                serialized.append(pairs.getKey() + ": " + nextValue + "\r\n");
            }
        }

        serialized.append("\r\n");

        return serialized.toString();
    }
}
