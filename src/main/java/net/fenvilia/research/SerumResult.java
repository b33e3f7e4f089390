/*
 * Injection record checked by verification: injector UUID, serum, outcome and effect snapshot;
 * three outcomes qualify.
 */
package net.fenvilia.research;

public record SerumResult(String researcher, String serum, String outcome, int effect) {
    public static final SerumResult EMPTY = new SerumResult("", "", "", 0);

    public boolean qualifies() {
        return outcome.equals("stable") || outcome.equals("defective") || outcome.equals("depowered");
    }
}
