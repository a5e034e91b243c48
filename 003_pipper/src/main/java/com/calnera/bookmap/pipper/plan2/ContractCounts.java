/*
 * Holds three contract counts and treats two instances with the same counts as equal. It converts
 * a single count to and from text, where only values from 1 to MAX_COUNT are kept. choose picks
 * between two count sets.
 */
package com.calnera.bookmap.pipper.plan2;

public final class ContractCounts {

    public static final ContractCounts UNIT = new ContractCounts(1, 1, 1);
    public static final int MAX_COUNT = 1000;

    public final int firstCount;
    public final int secondCount;
    public final int thirdCount;

    private ContractCounts(int first, int second, int third) {
        // Zero or negative inputs become 1, so of(0, -3, 5) holds 1, 1, 5.
        this.firstCount = Math.max(1, first);
        this.secondCount = Math.max(1, second);
        this.thirdCount = Math.max(1, third);
    }

    public static ContractCounts of(int first, int second, int third) {
        return new ContractCounts(first, second, third);
    }

    public static int parse(String value) {
        if (value == null || "null".equals(value.trim())) return 0;
        try {
            int parsed = Integer.parseInt(value.trim());
            // Surrounding spaces are trimmed, so " 7 " gives 7, while "1001" or "0" gives 0.
            return parsed >= 1 && parsed <= MAX_COUNT ? parsed : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static String format(int value) {
        return value >= 1 && value <= MAX_COUNT ? String.valueOf(value) : "null";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContractCounts)) return false;
        ContractCounts counts = (ContractCounts) other;
        return counts.firstCount == this.firstCount
            && counts.secondCount == this.secondCount
            && counts.thirdCount == this.thirdCount;
    }

    @Override
    public int hashCode() {
        // UNIT hashes to (1*31+1)*31+1 = 993.
        return (this.firstCount * 31 + this.secondCount) * 31 + this.thirdCount;
    }

    public static ContractCounts choose(boolean risk, ContractCounts rn, ContractCounts equal) {
        // When rn is null, equal is returned even if risk is true.
        return risk && rn != null ? rn : equal;
    }
}
