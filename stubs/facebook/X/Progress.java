/* Stand-in of the Facebook app (not to be had here): progress bucketing for the player's marks. */
package X;

import java.util.List;

public final class Progress {
    public static int bucket(List<Integer> marks, int positionMs) {
        int bucket = 0;
        for (int mark : marks) if (positionMs >= mark) bucket++;
        return bucket;
    }
}
