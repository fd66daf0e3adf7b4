/**
 * Creates and drives a group of Enemy objects of one kind, placed from a list of x,y offset pairs.
 * The first pair is the group's absolute start and each later pair is relative to it, so
 * {40,20,10,0} puts members at (40,20) and (50,20). tickAll updates members whose layer is not 99,
 * and once none remain, unload clears the group and sets state to 99; after that, tickAll, render
 * and hitBy do nothing. hitBy lets one missile damage at most one member.
 */
public class SpriteGroup {
    Enemy[] sprites;
    int count;
    int startX;
    int startY;
    int state;
    boolean allDone;

    public SpriteGroup(int kind, short[] offsets, GameState path) {
        load(kind, offsets, path);
    }

    public void load(int kind, short[] offsets, GameState path) {
        // An odd trailing value is ignored; with no pairs, sprites stays null.
        this.count = offsets.length >> 1;
        if (this.count == 0) {
            return;
        }
        this.sprites = new Enemy[this.count];
        for (int index = 0; index < this.count; index++) {
            int x;
            int y;
            if (index == 0) {
                this.startX = offsets[0];
                this.startY = offsets[1];
                x = this.startX;
                y = this.startY;
            } else {
                x = this.startX + offsets[index * 2];
                y = this.startY + offsets[index * 2 + 1];
            }
            this.sprites[index] = new Enemy(kind, 0, x, y);
            if (this.sprites[index].sheetIndex == 16 && GameUtil.screen.tutorialOn) {
                GameUtil.screen.tutorialTarget = this.sprites[index];
            }
            // A random starting frame keeps members out of step with each other.
            this.sprites[index].frameNo = GameUtil.randomInt(this.sprites[index].frameTotal);
            this.sprites[index].setPath(path);
            this.sprites[index].setOffset(this.startX, this.startY);
        }
    }

    public void unload() {
        for (int i = 0; i < this.count; i++) {
            this.sprites[i].clearPath();
            this.sprites[i] = null;
        }
        this.sprites = null;
        this.count = 0;
        this.state = 99;
        System.out.println("Remove En");
    }

    public void tickAll() {
        if (this.state == 99) {
            return;
        }
        this.allDone = true;
        for (int i = 0; i < this.count; i++) {
            if (this.sprites[i].layer != 99) {
                GameUtil.screen.updateCount++;
                this.sprites[i].update();
                // layer 99 marks a member as gone; the check after update catches members that
                // leave during this tick.
                if (this.sprites[i].layer != 99) {
                    this.allDone = false;
                }
            }
        }
        if (this.allDone) {
            unload();
        }
    }

    public void render() {
        if (this.state == 99) {
            return;
        }
        for (int i = 0; i < this.count; i++) {
            if (this.sprites[i].layer != 99) {
                this.sprites[i].render();
            }
        }
    }

    public boolean hitBy(Missile missile) {
        if (this.state == 99) {
            return false;
        }
        for (int i = 0; i < this.count; i++) {
            // Only members whose base point lies in the 208 by 176 area at the origin can be hit,
            // and the first hit stops the search.
            if (this.sprites[i].layer != 99
                    && GameUtil.inRect(this.sprites[i].baseX, this.sprites[i].baseY, 0, 0,
                              208, 176)
                    && this.sprites[i].checkCollision(missile, 0)) {
                this.sprites[i].takeDamage(missile.damage);
                return true;
            }
        }
        return false;
    }
}
