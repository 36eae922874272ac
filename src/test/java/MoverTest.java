/*
 * Checks Mover.advance on a type 5 mover in each of nine directions, clockwise from up, with 8
 * meaning no move. It steps 8 pixels along an axis and 6 on each axis diagonally, keeps the old
 * position in prevX and prevY and leaves frame at 0. A type 101 mover flips frame on each call.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MoverTest {
    @Test
    public void advanceStepsClockwiseFromUpShorterOnDiagonalsAndAnimatesOnlyThePlayers() {
        int[][] steps = {{0, -8}, {6, -6}, {8, 0}, {6, 6}, {0, 8}, {-6, 6}, {-8, 0}, {-6, -6}, {0, 0}};
        for (int direction = 0; direction < steps.length; direction++) {
            Mover mover = new Mover(5);
            mover.setPosition(100, 100, direction);
            mover.advance(4);
            assertEquals(100 + steps[direction][0], mover.x);
            assertEquals(100 + steps[direction][1], mover.y);
            assertEquals(100, mover.prevX);
            assertEquals(100, mover.prevY);
            assertEquals(0, mover.frame);
        }
        Mover player = new Mover(101);
        player.advance(2);
        assertEquals(1, player.frame);
        player.advance(2);
        assertEquals(0, player.frame);
    }
}
