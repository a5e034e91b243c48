package com.calnera.bookmap.pipper.review;

/**
 * Trade grades — the fixed ladder from best to worst, <code>"A+"</code> down to
 * <code>"F"</code>.
 */
public final class LetterGrade {

    /** The grades, best first. */
    private static final String[] GRADES = {"A+", "A", "B", "C", "F"};

    private LetterGrade() {
    }

    /** A copy of the grades, best first. */
    public static String[] getGrades() {
        // A copy, so callers cannot reorder or change the ladder.
        return GRADES.clone();
    }

    /**
     * The number of grades ranked at or below <code>grade</code>: A+ is
     * <code>GRADES.length</code> and F is <code>1</code>. Zero means the text is not a grade.
     */
    public static int gradePoints(final String grade) {
        if (grade == null) {
            return 0;
        }
        for (int i = 0; i < GRADES.length; i++) {
            // The input is trimmed but matched case-sensitively, so " B " scores 3 and "b" scores
            // 0.
            if (GRADES[i].equals(grade.trim())) {
                return GRADES.length - i;
            }
        }
        return 0;
    }

    /** Whether the text is one of the grades. */
    public static boolean isGrade(final String grade) {
        return gradePoints(grade) > 0;
    }
}
