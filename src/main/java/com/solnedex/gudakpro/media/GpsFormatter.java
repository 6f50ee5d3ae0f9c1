/*
 * Formats a decimal coordinate as an EXIF-style degrees, minutes, seconds rational string, with
 * the hemisphere letter produced separately from the sign.
 */
package com.solnedex.gudakpro.media;

public class GpsFormatter {
    private static StringBuilder builder = new StringBuilder(20);

    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }

    /**
     * Synchronized on the class because every call rewrites the one shared static builder.
     */
    public static final synchronized String toExifRational(double coordinate) {
        coordinate = Math.abs(coordinate);
        int degrees = (int) coordinate;
        coordinate *= 60d;
        coordinate -= (degrees * 60d);
        int minutes = (int) coordinate;
        coordinate *= 60d;
        coordinate -= (minutes * 60d);
        // Parts are truncated, not rounded, and seconds are kept to thousandths; for 10.5 the
        // result is 10/1,30/1,0/1000, with its trailing comma.
        int seconds = (int) (coordinate * 1000d);

        builder.setLength(0);
        builder.append(degrees);
        builder.append("/1,");
        builder.append(minutes);
        builder.append("/1,");
        builder.append(seconds);
        builder.append("/1000,");
        return builder.toString();
    }
}
