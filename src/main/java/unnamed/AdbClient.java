/*
 * Wraps an adb-style executable at a configured path. The command methods build an argument array
 * from that path, an optional -s serial selector and strings rebuilt at run time by decode. They
 * run it as a child process and read at most the first line of its output or error stream.
 * forward, removeForward and runShell turn that result into a boolean. listDevices instead reads
 * all standard output, throws on any error output and parses each line after the first into
 * devices. The first such listing also sets the daemonStarted flag.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public final class AdbClient
{
    /**
     * Rebuilds text from an int array, one char per element, using the per-position shift in
     * decodeChar; the result is as long as the input, and an empty array gives an empty string.
     */
    public static String decode(int[] data)
    {
        char[] dec = new char[data.length];

        for (int i = 0; i < data.length; i++)
        {
            dec[i] = (char)decodeChar(data[i], i);
        }

        for (int i = 2; i < data.length+1; i+=2)
        {
            dec[i-1] = (char)decodeChar(data[i-1], i-1);
        }

        return new String(dec);
    }
    /**
     * Subtracts 20 minus the index modulo 34, so the shift is 20 at index 0, 17 at index 3,
     * negative from index 21 on, and 20 again at index 34; the char cast keeps only the low 16
     * bits.
     */
    private static int decodeChar(int data, int index)
    {
        return (char)(data - (20 - index % 34));
    }

    /**
     * Starts the command and returns the first line of standard output if returnOut is set and
     * such a line exists, otherwise the first line of standard error if returnErr is set,
     * otherwise null; a returned line is logged when its prefix is non-null.
     */
    private String execute(String[] command,
                           boolean returnOut,
                           boolean returnErr,
                           String logPrefixOut,
                           String logPrefixErr,
                           boolean waitFor,
                           boolean cleanup) throws IOException, InterruptedException
    {
        Process process = Runtime.getRuntime().exec(command);

        // When waitFor is set, the child must finish before either stream is read.
        if(waitFor)
            process.waitFor();

        if(returnOut)
        {
            String processOutRaw;
            Scanner procInLog = new Scanner(process.getInputStream());
            procInLog.useDelimiter(OsUtil.getLineSeparator());
            if ((processOutRaw = (procInLog.hasNext() ? procInLog.next() : null)) != null)
            {
                if (logPrefixOut != null)
                    Log.info(this, logPrefixOut + processOutRaw);
                // cleanup only governs closing the output scanner; the error scanner below is
                // closed on every path.
                if(cleanup)
                    procInLog.close();
                return processOutRaw;
            }
            if(cleanup)
                procInLog.close();
        }

        if(returnErr)
        {
            String procErrorRaw;
            Scanner procErrorLog = new Scanner(process.getErrorStream());
            procErrorLog.useDelimiter(OsUtil.getLineSeparator());
            if ((procErrorRaw = (procErrorLog.hasNext() ? procErrorLog.next() : null)) != null)
            {
                if (logPrefixErr != null)
                    Log.info(this, logPrefixErr + procErrorRaw);
                procErrorLog.close();
                return procErrorRaw;
            }
            procErrorLog.close();
        }

        // Reached when neither stream was requested or the requested ones had no line, which
        // callers treat as success.
        return null;
    }

    private String adbPath;
    public AdbClient(String adbPath)
    {
        this.adbPath = adbPath;
    }

    /**
     * Cleared by the first listDevices call that gets past the error check.
     */
    private boolean firstCheck = true;
    public boolean daemonStarted = false;

    public final boolean forward(AdbDevice device, String local, String remote)
    {
        try
        {
            // Only standard error is read, so a null result means the command wrote nothing there
            // and counts as success; any error line is logged with the decoded prefix and yields
            // false.
            if (execute(new String[]{adbPath, "-s", device.getSerial(), decode(new int[]{122, 130, 132, 136, 113, 129, 114}), local, remote}, false, true,
                    null, decode(new int[]{89, 133, 132, 128, 130, 47, 129, 129, 109, 125, 126, 114, 118, 110, 38, 107, 115, 117, 121, 98, 114, 99, 103, 107, 99, 53, 26}), false, true) == null)
                return true;
        }
        catch (Exception e)
        {
            // Exceptions from starting or reading the process are logged and also give false.
            Log.info(this, decode(new int[]{89, 133, 132, 128, 130, 47, 129, 129, 109, 125, 126, 114, 118, 110, 38, 107, 115, 117, 121, 98, 114, 99, 103, 107, 99, 53, 26})
                    + e);
        }

        return false;
    }
    /**
     * Same success rule as forward: an empty stderr means true.
     */
    public final boolean removeForward(AdbDevice device, String local)
    {
        try
        {
            if (execute(new String[]{adbPath, "-s", device.getSerial(), decode(new int[]{122, 130, 132, 136, 113, 129, 114}), decode(new int[]{65, 64, 132, 118, 125, 126, 132, 114}), local}, false, true,
                    null, decode(new int[]{89, 133, 132, 128, 130, 47, 129, 129, 123, 123, 122, 114, 118, 110, 38, 107, 115, 117, 121, 98, 114, 99, 103, 107, 99, 53, 26}), false, true) == null)
                return true;
        }
        catch (Exception e)
        {
            Log.info(this, decode(new int[]{89, 133, 132, 128, 130, 47, 129, 129, 123, 123, 122, 114, 118, 110, 38, 107, 115, 117, 121, 98, 114, 99, 103, 107, 99, 53, 26})
                    + e);
        }

        return false;
    }
    // The flag parameters are ignored; only the first command element is passed on.
    private String execOnDevice(AdbDevice device, String[] command,
                                boolean returnErr,
                                boolean returnOut,
                                boolean logErr,
                                boolean logOut,
                                boolean waitFor,
                                boolean cleanup) throws IOException, InterruptedException
    {
        String[] exec = new String[5];
        exec[0] = adbPath;
        exec[1] = "-s";
        exec[2] = device.getSerial();
        exec[3] = decode(new int[]{135, 123, 119, 125, 124});
        // Copies just command[0], so the whole shell command has to arrive as one element.
        System.arraycopy(command, 0, exec, 4, 1);

        // With neither stream requested, execute returns null here, so the outcome depends only on
        // whether starting the process throws.
        return execute(exec, false, false, null, null, false, true);
    }
    private boolean execShell(AdbDevice device, String command, String logPrefix)
    {
        try
        {
            // Joins the decoded prefix, the command, a decoded separator and logPrefix into one
            // argument, so execShell returns true unless an exception is caught.
            if (execOnDevice(device, new String[]{decode(new int[]{132, 128, 50, 120, 130, 112, 124, 129, 44}) + command
                    + decode(new int[]{52}) + logPrefix}, false, false, false, false, false, true) == null)

                return true;
        }
        catch (Exception e)
        {
            Log.info(this, decode(new int[]{89, 133, 132, 128, 130, 47, 126, 114, 126, 120, 68, 41}) + e);
        }

        return false;
    }

    /**
     * Runs a command on supplied device's shell
     * @param device The device to execute on
     * @param command The command to run
     * @return true if successful, false if not
     */
    public final boolean runShell(AdbDevice device, String command)
    {
        // Passes a fixed decoded string through the logPrefix slot, so it is appended after the
        // caller's command.
        return execShell(device, command, decode(new int[]{117, 129, 118, 131, 127, 120, 114, 59, 124, 112, 124, 118, 113, 122, 121, 110, 115, 113, 48, 88, 82, 72, 82, 66, 91, 78, 63, 60, 77, 73, 59, 84, 71, 56, 104, 103, 91, 95, 87, 98}));
    }

    public final List<AdbDevice> listDevices() throws IOException // @NotNull
    {
        try
        {
            // Unlike the other commands, this one names no device serial.
            Process process = Runtime.getRuntime().exec(new String[]{adbPath, decode(new int[]{120, 120, 136, 122, 115, 116, 129}), decode(new int[]{65, 127})});
            Scanner procInLog = new Scanner(process.getInputStream());
            procInLog.useDelimiter(OsUtil.getLineSeparator());

            String processOutRaw = "";

            // Reads standard output to its end and rejoins the lines with the platform separator.
            while (procInLog.hasNext())
                processOutRaw += (processOutRaw.length() > 0 ? OsUtil.getLineSeparator() : "") + procInLog.next();

            procInLog.close();

            Scanner procErrorLog = new Scanner(process.getErrorStream());
            procErrorLog.useDelimiter(OsUtil.getLineSeparator());
            String procErrorRaw;
            // Any error line aborts the listing with an IOException carrying that line; the catch
            // below wraps it again, so callers see it as the cause.
            if ((procErrorRaw = (procErrorLog.hasNext() ? procErrorLog.next() : null)) != null)
            {
                Log.info(this, decode(new int[]{89, 133, 132, 128, 130, 47, 117, 114, 128, 127, 115, 119, 111, 39, 106, 106, 122, 108, 101, 102, 115, 57, 30})
                        + procErrorRaw);
                procErrorLog.close();
                throw new IOException(procErrorRaw);
            }
            procErrorLog.close();

            // The daemonStarted flag is decided from the first successful listing only. Later calls
            // never change it.
            if (firstCheck)
            {
                firstCheck = false;
                daemonStarted = processOutRaw.contains(decode(new int[]{120, 116, 119, 126, 127, 125, 46, 123, 123, 127, 42, 123, 125, 117, 116, 110, 114, 106}));
            }

            // The first line is skipped as a header, and lines for which parseDevice returns null
            // are dropped; empty output splits into one empty element, giving capacity 0 and an
            // empty list.
            String[] out = processOutRaw.split(OsUtil.getLineSeparator());
            List<AdbDevice> devices = new ArrayList<AdbDevice>(out.length - 1);
            AdbDevice parsed;
            for (int i = 1; i < out.length; i++)
                if ((parsed = AdbDevice.parseDevice(this, out[i])) != null)
                    devices.add(parsed);
            return devices;
        }
        catch (Exception e)
        {
            // Every failure, including the one thrown above, leaves as an IOException wrapping the
            // original.
            throw new IOException(e);
        }
    }
}
