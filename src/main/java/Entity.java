/**
 * Base record holding a type code, a position, state, timer and counter fields, and three links to
 * other entities.
 */
class Entity {
    protected int type;
    protected Entity parent;
    protected Entity sibling;
    protected Entity next;
    protected int x;
    protected int y;
    protected int state;
    protected int timer;
    protected int counter;

    Entity(int type) {
		this.type = type;
		state = 0;
		timer = 0;
    }
}
