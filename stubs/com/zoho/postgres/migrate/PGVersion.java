// Stand-in for the PostgreSQL migration library's PGVersion, written from its callers.
package com.zoho.postgres.migrate;

/** A version "major.minor[.patch…]" parsed from a String; non-numeric parts count as 0. */
public class PGVersion implements Comparable<PGVersion> {

    /** How a target version differs from an installed one. */
    public enum DiffType {
        SAME, MINOR, MAJOR, DOWNGRADE
    }

    private final String text;
    private final int[] parts;

    public PGVersion(String version) {
        this.text = version;
        String[] split = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            String digits = split[i].replaceAll("\\D.*$", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    int major() {
        return part(0);
    }

    int part(int i) {
        return i < parts.length ? parts[i] : 0;
    }

    @Override
    public int compareTo(PGVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(part(i), other.part(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
