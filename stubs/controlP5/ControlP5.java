// Stand-in for the controlP5 library: only the text field that the sketch calls.
package controlP5;

import processing.core.PApplet;

public class ControlP5 {
	
	PApplet parent;
	
	public ControlP5(PApplet parent) {
		this.parent = parent;
	}
	
	public Textfield addTextfield(String name, int x, int y, int w, int h) {
		return new Textfield(parent, name, x, y, w, h);
	}
}
