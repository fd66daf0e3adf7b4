/**
 * One enemy path: a list of steps, each a point relative to the group anchor, a command and up to
 * four arguments. Enemy walks to each point and then runs its command.
 */
public class GameState {
    short[] xs;
    short[] ys;
    byte[] commands;
    short[][] args;

    public GameState(int steps) {
        xs = new short[steps];
        ys = new short[steps];
        commands = new byte[steps];
        args = new short[steps][];
    }

    public int xAt(int step) {
        return xs[step];
    }

    public int yAt(int step) {
        return ys[step];
    }

    public int commandAt(int step) {
        return commands[step];
    }

    public int argCountAt(int step) {
        return args[step].length;
    }

    public int argAt(int step, int index) {
        return args[step][index];
    }

    public boolean isLastStep(int step) {
        return step >= xs.length - 1;
    }
}
