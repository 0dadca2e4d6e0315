/**
 * Maps integer codes to fixed English texts: getErrorMessage indexes the error table and
 * getRdpString the protocol string table. Both accept any int and fall back to entry 0 when the
 * code is negative or past the end, so -1 or 999 give "Unknown Id" from the error table and the
 * cookie prefix from the string table. Codes are plain array positions, so inserting or removing
 * an entry shifts every later code, while appending at the end keeps existing codes stable.
 * Several error texts end with ": " or a space so that a detail can follow them.
 */
public final class RdpStrings {
    private static final String[] errorMessages = {
        "Unknown Id",
        "Information unvailable",

        "Server: Disconnect initiated",
        "Server: Logoff initiated",
        "Server: Idle timeout",
        "Server: Logon timeout",
        "Another user connected to the session",
        "Server: Out of memory",
        "Server: Connection denied",
        "Server: Connection denied for security reason",
        "Internal licensing error",
        "No license server available",
        "No valid license available",
        "Invalid licensing message",
        "Software license doesn't match hardware Id",
        "Error of client license",
        "Licensing protocol failed by network error",
        "Licensing protocol was not completed",
        "Client license enryption error",
        "Can't upgrade the license",
        "Server: Not licensed to accept RDP connections",

        "Internal protocol error",
        "Unknown reason",

        "Invalid user key",
        "User key length error",

        "Max input length exceeded",
        "Order parsing error",
        "Not end",
        "Too long",
        "Bitmap decompression error. Height: ",
        "Invalid decompression opcode",
        "Put color map error. cache_id: ",
        "Get bitmap error",
        "Put bitmap error",
        "Cursor gone",
        "Put cursor error",

        "Put font error",
        "Get font error:",
        "Get text error:",
        "Put text error:",

        "Expected CC, but: ",
        "No end mark",
        "Expected DT, but: ",
        "Expected data, but: ",
        "Transmission end",
        "MCS connect error: ",
        "Successful",
        "Merging domains",
        "Not hierarchical domains",
        "Unknown channel",
        "Unknown domain",
        "Unknown user",
        "Not admitted",
        "Other UID",
        "Unacceptable parameters",
        "Token unavailable",
        "Token not possessed",
        "Too many channels",
        "Too many tokens",
        "Too many users",
        "Unexpected failure",
        "User login was rejected",
        "Expected CJCF, but: ",
        "Expected CJRQ, but: ",
        "Expected AUCF, but: ",
        "Expected AURQ, but: ",

        "Unexpected tag: ",
        "inLen less zero",
        "Unknow type: ",
        "Memory out of range",
        "The mark great than size",
        "Invalid header",
        "Tag not supported: ",
        "Random size is invalid: ",
        "Decrypt tag unsupported ",
        "Invalid sign",
        "Invalid magic number",
        "Invalid key modulus size",
        "there is small problem with disconnection",
        "Connection terminated: ",
        "Disconnection occured while licenses negotiation",
        "It's possible that server couldn't send a licence."
    };

    public static String getErrorMessage(int code) {
        return code >= 0 && code < errorMessages.length ? errorMessages[code]
                                                        : errorMessages[0];
    }

    private static final String[] rdpStrings = {
        "Cookie: mstshash=",
        "127.0.0.1",
        "C:\\WINNT\\System32\\mstscax.dll",
        "GTB, normaltid"
    };

    public static String getRdpString(int code) {
        return code >= 0 && code < rdpStrings.length ? rdpStrings[code]
                                                     : rdpStrings[0];
    }
}
