// Stand-in for PBox2D, the Processing helper around JBox2D: only what the sketch calls.
// The world is in metres with y pointing up, its origin at the window's centre, 10 pixels a metre.
package pbox2d;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;

import processing.core.PApplet;

public class PBox2D {
	
	PApplet parent;
	public World world;
	float scale = 10;
	
	public PBox2D(PApplet parent) {
		this.parent = parent;
	}
	
	public void createWorld() {
		world = new World(new Vec2(0, -10));
	}
	
	public void setGravity(float x, float y) {
		world.setGravity(new Vec2(x, y));
	}
	
	// One frame of 1/60 s.
	public void step() {
		world.step(1.0f / 60, 8, 3);
	}
	
	public Body createBody(BodyDef bd) {
		return world.createBody(bd);
	}
	
	public void destroyBody(Body body) {
		world.destroyBody(body);
	}
	
	public Vec2 getScreenPos(Body body) {
		Vec2 pos = body.getPosition();
		return new Vec2(parent.width / 2f + pos.x * scale, parent.height / 2f - pos.y * scale);
	}
	
	public Vec2 screenToWorld(float x, float y) {
		return new Vec2((x - parent.width / 2f) / scale, (parent.height / 2f - y) / scale);
	}
	
	public Vec2 screenToWorld(Vec2 screen) {
		return screenToWorld(screen.x, screen.y);
	}
	
	public float scaleScreenToWorld(float length) {
		return length / scale;
	}
}
