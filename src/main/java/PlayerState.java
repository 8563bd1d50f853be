/**
 * The player on the city map: where it stands, which way it faces, the frame it shows and the
 * task in hand.
 */
public final class PlayerState
{
    // The kind of the current task, 1..4, picked for each new target.
    public static int itemType;

    // Milliseconds that one animation frame stays on screen.
    public static int animPeriod = 100;

    // Pixels the player moves in one step.
    public static int moveStep = 5;

    // x is the left edge and y the bottom edge of the player's 22 by 15 box.
    public int x;

    public int y;

    // 1 left, 2 down, 3 right, 4 up; 0 while driving off in a stolen car.
    public int facing;

    public int frame;

    /**
     * The HUD shows this against 4000, the sum that opens the next city.
     */
    public int score;

    public boolean armed;

    public boolean attacking;

    public long attackStart;

    // The first frame of each task kind's animation, by itemType - 1.
    public int[] attackFrames = new int[4];

    // The task hint of each kind, followed on screen by the target's name.
    public String[] hintTexts = new String[4];
}
