/*
 * Holds the name string of one custom permission as a compile-time constant.
 */
package jp.co.mitenex.pripri;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.example.sampleapp.permission.C2D_MESSAGE";
    }
}
