/*
 * Stand-in for a vendor's obfuscated class of the Toph kassa library (served by no registry):
 * only the members TophClient calls, its hasher object and its log tag.
 */
package a.a.a.a.a;

public class a_2 {
    public static final String a = "TophClient";
}
