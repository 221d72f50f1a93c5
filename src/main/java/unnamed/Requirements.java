package unnamed;

/**
 * Item requirement rules of the tooltips. A requirement of 10 or more is a job (its last digit
 * names the job); 1 to 3 is a class.
 */
public class Requirements {

    /** The requirement's name, or null when it names nothing. */
    public static String describe(int requirement) {
        if (requirement >= 10) {
            // 15 gives jobNames[5], and both 21 and 11 name job 1.
            return Resources.jobNames[requirement % 10];
        }
        if (requirement >= 1 && requirement <= Resources.classNames.length) {
            // 2 gives classNames[1]; the values 4 to 9 name nothing unless classNames is longer.
            return Resources.classNames[requirement - 1];
        }
        return null;
    }

    /** A job requirement is met by a class id of the same job (last digit). */
    public static boolean meetsJob(int classId, int requirement) {
        // A requirement below 10 is not a job requirement, so it always passes here.
        return requirement < 10 || classId % 10 == requirement % 10;
    }

    /** A class requirement (1..3) is met by that class id; 0 or less means none. */
    public static boolean meetsClass(int classId, int requirement) {
        return requirement <= 0 || classId == requirement;
    }
}
