/*
 * Holds the position, angle and scale of a short pop animation that update steps forward.
 */
package ar.com.syvalix.teddybearmachine;

import org.jbox2d.common.Vec2;

public class CatchEffect {

	Vec2 position;
	float rotation;
	float scale;
	float speed;
	float bodySize;
	String bodyName;
	public boolean remove=false;

	
	public CatchEffect(float x, float y, float angle, float bSize, String name) {
		position= new Vec2(x, y);
		rotation=angle;
		scale=0.5f;
		speed=0.2f;
		bodySize=bSize;
		bodyName=name;
	}
	
	/**
	 * Scale goes 0.7, 0.9, 1.1, then drops 0.15 per call while rotation adds 0.5; once it falls
	 * below 0.01, remove is set.
	 */
	public void update() {
		scale+=speed;
		if (scale>1) {
			speed= -.15f;
		}
		if (speed<0) {
			rotation+=0.5;
		}
		if (scale<.01) {
			remove= true;
		}
	}
}
