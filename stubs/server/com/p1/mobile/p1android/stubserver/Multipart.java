/*
 * Splits a multipart/form-data body into named parts by scanning the raw bytes. parse takes the
 * boundary from the content type and finds each delimiter with indexOf. It reads the header lines
 * between a delimiter and the next blank line as text, then copies the bytes up to the following
 * delimiter into a Part. Parsing stops at the first part it cannot frame and returns the parts
 * found so far.
 */
package com.p1.mobile.p1android.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A small multipart/form-data reader for the signup bodies of the stand-in server. */
final class Multipart {
    static final class Part {
        /**
         * Each field stays null when its header or attribute is missing.
         */
        String name, filename, contentType;
        byte[] data;

        /**
         * Always decodes as UTF-8, whatever contentType says.
         */
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * The \b keeps this from matching the "name" inside "filename=".
     */
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Parts by name, in body order; null when the content type names no boundary. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        // Skips the 9 characters of "boundary=". For example, boundary="abc"; charset=x gives abc.
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            // The 2 skips the CRLF that ends the delimiter line.
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            // The closing "--boundary--" counts as the next delimiter for the last part; after it
            // no delimiter follows, so the loop ends.
            if (next < 0 || headerStart > body.length) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            // A part whose blank line comes after the next delimiter has no body, so parsing stops
            // there.
            if (headerEnd < 0 || headerEnd > next) break;
            Part part = new Part();
            for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher m = NAME.matcher(line);
                    if (m.find()) part.name = m.group(1);
                    m = FILENAME.matcher(line);
                    if (m.find()) part.filename = m.group(1);
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            int dataEnd = next - 2; // the CRLF before the delimiter
            // An empty part has dataEnd before its start, and the max turns that into an empty
            // array.
            part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            // Parts without a name are dropped. A repeated name replaces the earlier data but
            // keeps the first position in the map.
            if (part.name != null) parts.put(part.name, part);
            start = next;
        }
        return parts;
    }

    /**
     * Naive search that returns the first match at or after from, or -1 when the pattern cannot
     * fit.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
