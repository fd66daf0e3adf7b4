import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite sheet. Each frame is drawn from one or more parts, a part being a region of one of
 * GameUtil.images placed at an offset from the sprite's base point, and carries its collision
 * boxes (four shorts a box: x offset, y offset, width, height). Each animation is a sequence of
 * frame ids with a delay in draws for each.
 */
public class AnimationData {
    /** Per animation, its frame ids; delays holds each frame's length in draws. */
    short[][] sequences;
    byte[][] delays;
    short[][] hitboxes;
    short[][] hurtboxes;
    short[][] bodies;
    /** Per frame: image, source x, source y, width, height, x offset, y offset for each part. */
    short[][] parts;

    public int frameAt(int anim, int n) {
        return sequences[anim][n];
    }

    public int delayAt(int anim, int n) {
        return delays[anim][n];
    }

    /**
     * Mirroring reflects each part about x, the way Animation reflects the boxes: a part at offset
     * dx with width w is drawn flipped at x - (dx + w).
     */
    public void drawFrame(int x, int y, int frame, boolean mirrored) {
        Graphics g = GameScreen.currentGraphics;
        g.setClip(0, 0, GameUtil.params[4], GameUtil.params[5]);
        short[] p = parts[frame];
        for (int i = 0; i + 6 < p.length; i += 7) {
            Image image = GameUtil.images[p[i]];
            int dx = mirrored ? x - (p[i + 5] + p[i + 3]) : x + p[i + 5];
            g.drawRegion(image, p[i + 1], p[i + 2], p[i + 3], p[i + 4],
                    mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dx, y + p[i + 6], 20);
        }
    }
}
