/**
 * Mover extends Entity with a heading, a speed, a size, a sprite frame, a score, health and flags.
 * setPosition places the mover and sets its direction. advance saves the old position in prevX and
 * prevY, then steps along the direction. A straight move goes 2*speed on one axis, while a
 * diagonal moves 2*speed - speed/2 on each axis, so speed 3 gives 6 straight or 5 per axis. Movers
 * of type 1 or 101 alternate frame between 0 and 1 on each call.
 */
class Mover extends Entity {
    protected int prevX;
    protected int prevY;
    protected int direction;
    protected int speed;
    protected int width;
    protected int height;
    protected int spriteIndex;
    protected int frame;
    public int score;
    protected long startTime;
    protected int health;
    protected int flags;

    public Mover(int type) {
		super(type);
    }
    
    public void setPosition(int x, int y, int direction) {
		this.x = x;
		this.y = y;
		this.direction = direction;
    }
    
    // Directions 0..7 run clockwise starting at up; diagonals move a shorter step per axis.
    protected void advance(int speed) {
		prevX = x;
		prevY = y;
		switch (direction) {
		case 0:
			y -= speed + speed;
			break;
		case 1:
			x += speed + speed - speed / 2;
			y -= speed + speed - speed / 2;
			break;
		case 2:
			x += speed + speed;
			break;
		case 3:
			x += speed + speed - speed / 2;
			y += speed + speed - speed / 2;
			break;
		case 4:
			y += speed + speed;
			break;
		case 5:
			x -= speed + speed - speed / 2;
			y += speed + speed - speed / 2;
			break;
		case 6:
			x -= speed + speed;
			break;
		case 7:
			x -= speed + speed - speed / 2;
			y -= speed + speed - speed / 2;
			break;
		default:
			break;
		}
		// These types toggle between two animation frames while moving.
		switch (type) {
		case 1:
		case 101:
			frame++;
			frame %= 2;
			break;
		default:
			break;
		}
	}
}
